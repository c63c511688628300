/*
 * Posts a share to the user's Facebook feed and then closes. onCreate builds an IquizFacebook
 * wrapper and calls feed, which reads the share type, quiz title, query and result from the
 * launching Intent, builds a link and a description, and opens the library's "feed" dialog. Every
 * dialog outcome finishes the activity, and errors are first shown as a toast, so the activity
 * lasts only as long as the dialog.
 */
package com.dorrara.iquizmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.ShareDialog;

public class FacebookFeedActivity extends Activity {
    private static final String TAG = "FacebookFeedActivity";

    private IquizFacebook mIquizFacebook;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wrapper restores any saved access token and expiry from preferences before the
        // dialog is opened.
        mIquizFacebook = new IquizFacebook(this);

        feed();
    }

    private void feed() {
        Intent intent = getIntent();

        // A missing "type" extra falls back to the default share text, so a bare Intent still
        // produces a valid post.
        int type = intent.getIntExtra("type", ShareDialog.SHARE_TYPE_DEFAULT);
        String quizTitle = intent.getStringExtra("quiz_title");
        String link = getString(R.string.share_url);
        String query = intent.getStringExtra("query");
        String result = intent.getStringExtra("result");

        // When a query is present it becomes the URL query string; for example, query "id=5" gives
        // the share_url value followed by "?id=5".
        if (query != null) {
            link = link + "?" + query;
        }

        String text;
        switch (type) {
            case ShareDialog.SHARE_TYPE_DEFAULT:
                text = getString(R.string.share_text_default);
                break;
            // The quiz format string takes only the title, while the result format takes the title
            // and then the result, in that order.
            case ShareDialog.SHARE_TYPE_QUIZ:
                text = String.format(getString(R.string.share_text_quiz), quizTitle);
                break;
            case ShareDialog.SHARE_TYPE_RESULT:
                text = String.format(getString(R.string.share_text_result), quizTitle, result);
                break;
            // Any other type value throws out of onCreate, so no post is made with empty text.
            default:
                throw new IllegalArgumentException("分享类型错误");
        }

        Bundle parameters = new Bundle();
        parameters.putString("link", link);
        parameters.putString("description", text);
        // The dialog runs asynchronously, and the four callbacks below are the only places where
        // this activity finishes.
        mIquizFacebook.getFacebook().dialog(FacebookFeedActivity.this, "feed", parameters,
                new Facebook.DialogListener() {

                    @Override
                    public void onFacebookError(FacebookError e) {
                        mIquizFacebook.displayToast(e.getMessage());
                        finish();
                    }

                    @Override
                    public void onError(DialogError e) {
                        mIquizFacebook.displayToast(e.getMessage());
                        finish();
                    }

                    @Override
                    public void onComplete(Bundle values) {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        Log.v(TAG, "onCancel : ");
                        finish();
                    }
                });
    }
}
