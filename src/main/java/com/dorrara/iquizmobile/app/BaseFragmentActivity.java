/*
 * Common base for the app's fragment activities. It places subclass layouts inside a shared frame,
 * builds the main options menu, and reports pause and resume to Umeng analytics. Subclasses
 * respond to the share item by overriding share(MenuItem), which does nothing here.
 */
package com.dorrara.iquizmobile.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorrara.iquizmobile.IquizBaseApplication;
import com.dorrara.iquizmobile.IquizPreferenceActivity;
import com.dorrara.iquizmobile.R;
import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends SherlockFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly because the override below adds views into this base
        // layout's content frame. This must run before any subclass sets its content.
        super.setContentView(R.layout.base);
    }
    
    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated without a parent and added to the content frame, filling it in
        // both directions, so repeated calls stack layouts instead of replacing them.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        FrameLayout content = (FrameLayout) findViewById(R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        
        MenuItem item = menu.findItem(R.id.menu_item_setting);
        item.setIntent(new Intent(this, IquizPreferenceActivity.class));
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_share) {
            share(item);
        } else if(item.getItemId()==R.id.menuitemAbout){
            startActivity(new Intent(this, AboutActivity.class));
        } else if (item.getItemId() == R.id.action_bar_invite) {
        	((IquizBaseApplication) getApplication()).invite(this);
        }
        // Items are still passed on to the superclass after being handled here.
        return super.onOptionsItemSelected(item);
    }
    
    public void share(MenuItem item) {
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
}
