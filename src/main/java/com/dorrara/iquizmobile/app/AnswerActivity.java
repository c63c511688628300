/*
 * Hosts the AnswerFragment, tells the caller to exit, shares a quiz result and sometimes asks the
 * user to rate the app. Values set through the setters are read by share, together with the
 * canvas, score and type extras of the launching intent. Flurry sessions run from onStart to
 * onStop. likeDialog runs on every creation and keeps its counter in this activity's private
 * preferences.
 */
package com.dorrara.iquizmobile.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.ShareDialog;
import com.dorrara.iquizmobile.Util;
import com.dorrara.iquizmobile.fragment.AnswerFragment;

public class AnswerActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Number of creations after which the rating dialog appears.
     */
    private static final int LIKE_DIALOG_COUNT = 10;
    
    private String quizTitle;
    private String resultTitle;
    private String cat;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fm = getSupportFragmentManager();
        // Adds the fragment only when the content frame has none, so a recreated activity reuses
        // the restored fragment instead of stacking a second one.
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction().add(R.id.content, new AnswerFragment())
                    .commit();
        }       
        likeDialog();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Both the back key and the home button return RESULT_OK with exit=true, so the
            // calling activity receives the same signal either way.
            Intent intent = new Intent();
            intent.putExtra("exit", true);
            setResult(Activity.RESULT_OK, intent);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("exit", true);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onClick(View v) {

    }

    public void setQuizTitle(String title) {
        quizTitle = title;
    }
    
    public void setCat(String cat) {
        this.cat = cat;
    }
    
    public void setResultTitle(String title) {
    	this.resultTitle = title;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
       FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
       FlurryAgent.onEndSession(this);
    }
    
    public void share() {
        Bundle queries = new Bundle();
        Intent intent = getIntent();
        // The int extras default to 0 and are sent as strings. cat may still be null if setCat was
        // never called.
        queries.putString("quiz_id", intent.getStringExtra("canvas"));
        queries.putString("score", String.valueOf(intent.getIntExtra("score", 0)));
        queries.putString("type", String.valueOf(intent.getIntExtra("type", 0)));
        queries.putString("cat", cat);
        
        Bundle s = new Bundle();
        // Unlike the two-argument Util.share, this also passes the result title.
        s.putInt("type", ShareDialog.SHARE_TYPE_RESULT);
        s.putString("quiz_title", quizTitle);
        s.putString("result", resultTitle);
        Util.share(this, s, queries);
    }
    
    @Override
    public void share(MenuItem item) {
        share();
    }
    
    /**
     * Counts creations while "active" is true. With a stored count of 8, the next run stores 9.
     * From 9, the increment reaches 10, the dialog shows, and nothing is stored, so the dialog
     * reappears on every later creation until a button is pressed. The negative button resets the
     * count to 0. The positive button turns the prompt off for good and opens this package's store
     * page.
     */
    private void likeDialog() {
        final SharedPreferences countPref = this.getPreferences(Context.MODE_PRIVATE);
        
        if(countPref.getBoolean("active", true)) {
            int count = countPref.getInt("count", 0);
            count++;
            if(count>=LIKE_DIALOG_COUNT) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Iquiz_Dialog));
                builder.setTitle(R.string.like_dialog_title);
                builder.setMessage(R.string.like_dialog_message);
                builder.setIcon(R.drawable.ic_dialog_like);
                builder.setNegativeButton(R.string.like_dialog_no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final SharedPreferences.Editor edit = countPref.edit();
				        edit.putInt("count", 0);
				        edit.commit();
					}
				});
                builder.setPositiveButton(R.string.like_dialog_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final SharedPreferences.Editor edit = countPref.edit();
						edit.putBoolean("active", false);
						edit.commit();
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id="+AnswerActivity.this.getPackageName()));
						AnswerActivity.this.startActivity(intent);
					}
				});
                builder.show();
            } else {
                final SharedPreferences.Editor edit = countPref.edit();
                edit.putInt("count", count);
                edit.commit();
            }
        }
    }
}
