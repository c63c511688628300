/*
 * Sends a Facebook app request ("apprequests" dialog) about a quiz. onCreate builds the
 * IquizFacebook wrapper and then either goes straight to afterAuthorize when the stored session is
 * valid, or runs auth first. onActivityResult must forward login results so that the auth flow can
 * complete. afterAuthorize gets the user's name from the preference cache or fetches it, then
 * request builds a message from that name and the quiz title, shortens it to fit a 255-byte limit,
 * and opens the dialog. If the user cancels the login, the same extras are handed to
 * FacebookFeedActivity instead.
 */
package com.dorrara.iquizmobile.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.ShareDialog;
import com.dorrara.iquizmobile.Util;

public class FacebookRequestActivity extends Activity {

    private static final String TAG = "FacebookRequestActivity";
    private IquizFacebook mIquizFacebook;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIquizFacebook = new IquizFacebook(FacebookRequestActivity.this);

        if (mIquizFacebook.isSessionValid()) {
            afterAuthorize();
        } else {
            auth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This hands the login result back to the Facebook object so that a pending authorize call
        // can report to the listener passed in auth.
        mIquizFacebook.getFacebook().authorizeCallback(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void auth() {
        mIquizFacebook.auth(new Facebook.DialogListener() {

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
                Util.logd(TAG, "on complate");
                afterAuthorize();
            }

            // A declined login falls back to a feed post, which FacebookFeedActivity opens without
            // calling auth, and it reuses all of this activity's extras.
            @Override
            public void onCancel() {
                Util.logd(TAG, "on cancel");

                Intent intent = new Intent(FacebookRequestActivity.this,
                        FacebookFeedActivity.class);
                intent.putExtras(getIntent().getExtras());
                startActivity(intent);

                finish();
            }
        });
    }

    private void afterAuthorize() {
        // getMe reads only the cached name, which is null until a fetch has stored one, so the
        // empty check below also covers the first run.
        Bundle me = mIquizFacebook.getMe();
        String name = me.getString("name");
        if (TextUtils.isEmpty(name)) {
            mIquizFacebook.fetchMe(new IquizFacebook.FetchCallback() {

                // Nothing is sent when the fetch fails or is cancelled.
                @Override
                public void onError() {
                }

                @Override
                public void onComplate(Bundle params) {
                    request(params.getString("name"));
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            request(name);
        }
    }

    private void request(String name) {
        Bundle parameters = new Bundle();
        String quizTitle = getIntent().getStringExtra("quiz_title");
        Intent intent = getIntent();
        // As in the feed activity, a missing "type" extra means the default share text.
        int type = intent.getIntExtra("type", ShareDialog.SHARE_TYPE_DEFAULT);
        String query = intent.getStringExtra("query");

        String text;
        switch (type) {
            case ShareDialog.SHARE_TYPE_DEFAULT:
                text = getString(R.string.share_text_default);
                break;
            // Quiz and result shares use the same message, built from the user's name and the quiz
            // title; the "result" extra is not read here.
            case ShareDialog.SHARE_TYPE_QUIZ:
            case ShareDialog.SHARE_TYPE_RESULT:
                int l;
                text = String.format(getString(R.string.facebook_request), name, quizTitle);

                // justName is the message with an empty title, so its byte length is the fixed
                // cost of the text around the title.
                String justName = String.format(getString(R.string.facebook_request), name, "");
                // request 的字节长度限制为255,汉字会占3个字节， 汉字，数字和字符均计算为3
                if (text.getBytes().length > 255) {
                    // l is the byte budget left for the title, and l / 3 turns it into a character
                    // count at 3 bytes per character. For example, if justName is 60 bytes, then l
                    // = 195 and the title keeps its first 65 characters.
                    l = 255 - justName.getBytes().length;
                    String subTitle = new String(quizTitle.toCharArray(), 0, l / 3);
                    text = String.format(getString(R.string.facebook_request), name, subTitle);
                }

                break;
            default:
                throw new IllegalArgumentException("分享类型错误");
        }

        parameters.putString("message", text);
        // Unlike the feed post, the query travels in the request's data field rather than in a
        // link.
        if (query != null) {
            parameters.putString("data", query);
        }

        Util.logd(TAG, parameters.toString());
        // Each outcome of the request dialog finishes the activity, and errors are shown as a
        // toast first.
        mIquizFacebook.getFacebook().dialog(FacebookRequestActivity.this, "apprequests", parameters,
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
                        Util.logd(TAG, "on complate");
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        Util.logd(TAG, "on cancel");
                        finish();
                    }
                });
    }

}
