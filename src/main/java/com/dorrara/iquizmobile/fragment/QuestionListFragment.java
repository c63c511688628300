/*
 * Shows the quiz entries of one category from a local database and fetches them from the server
 * when the local copy is empty or stale. onActivityCreated starts a cursor loader filtered by
 * category, and onLoadFinished either shows the rows or calls loadDataFromServer. The server
 * response is parsed on a worker thread that replaces the category's rows and then signals a
 * handler on the main thread. That handler restarts the loader and stores a new expiry time in
 * preferences under the category key. isLoadingData and mRefresh together drive the refresh
 * spinner in the action bar.
 */
package com.dorrara.iquizmobile.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dorrara.iquizmobile.AsyncRequest;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.Util;
import com.dorrara.iquizmobile.adapter.QuizListAdapter;
import com.dorrara.iquizmobile.app.QuizActivity;
import com.dorrara.iquizmobile.app.QuizListActivity;
import com.dorrara.iquizmobile.sqlite.CursorLoader;
import com.dorrara.iquizmobile.sqlite.QuizDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * list of quiz question
 */
public class QuestionListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "QuestionListFragment";
	private static final int expire = 1000 * 60 * 60; // if didn't get data from server for a long time , might be not updated.
	private static final int LOADER_ID_LIST = 1;

	private QuizDatabase mDatabase;
	private QuizListAdapter mAdapter;
	
	private String mCategory;
	private String mTitle;
	
	/**
	 * Worker that parses the latest response; onLoadFinished checks whether it is alive so a
	 * reload during parsing does not start a second request.
	 */
	private Thread mGetDataThread;
	/**
	 * Set by loadDataFromServer and cleared in onLoadFinished's display branch or on a failed
	 * request; read by updateRefreshProgressBar and onLoadFinished.
	 */
	private boolean isLoadingData = false;
	private MenuItem mRefresh;
	
	private AsyncRequest mAsyncRequest;
	
	private SharedPreferences mPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		mCategory = bundle.getString("category");
		mTitle = bundle.getString("title");
		Util.logd(TAG, "category : " + mCategory);
		// If either argument is missing the category falls back to "0", which getParams then sends
		// as cat_id "0".
		if(mCategory == null || mTitle == null) {
			mCategory = "0";
		}

		// The database belongs to the hosting activity, so this fragment must be attached to a
		// QuizListActivity.
		mDatabase = ((QuizListActivity)getActivity()).getDatabase();
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mPrefs = getActivity().getPreferences(Context.MODE_WORLD_READABLE);
		
		getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_red)));
        getListView().setDividerHeight(1);
        
		mAdapter = new QuizListAdapter(getActivity());
		setListAdapter(mAdapter);
		// The list stays hidden behind the progress view until onLoadFinished decides the rows are
		// current.
		setListShown(false);
		
		setHasOptionsMenu(true);
		
		// The same loader id is reused by restartLoader after a download; onCreateLoader ignores
		// the args and filters by mCategory.
		getLoaderManager().initLoader(LOADER_ID_LIST, getParams(), this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), mDatabase, null, "category=?", new String[]{mCategory}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Util.logd(TAG, "count:" + cursor.getCount());
		
		mAdapter.swapCursor(cursor);
		// The preference holds this category's expiry time in milliseconds; a missing key reads as
		// 0, so the first visit always fetches. Example: a download at 10:00 stores 11:00, so a
		// load at 11:01 fetches again. An empty category is fetched again unless it is the reload
		// after a download, which shows the empty list.
		if((cursor.getCount() < 1 && !isLoadingData) || mPrefs.getLong(mCategory, 0) < System.currentTimeMillis()) {
			if(mGetDataThread == null || !mGetDataThread.isAlive()) {
				loadDataFromServer();				
			}
		} else {
			setListShown(true);
			getListView().setSelectionAfterHeaderView();
			
			// After a server reload, the spinner stops here once the restarted loader returns
			// unexpired rows.
			isLoadingData = false;
			updateRefreshProgressBar();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	@Override
	public void onDestroyView() {
		if(mAsyncRequest != null) {
			mAsyncRequest.cancel();
		}
		super.onDestroyView();
	}
	
	private void loadDataFromServer() {
		Util.logd(TAG, "get data from server");
		isLoadingData = true;
		updateRefreshProgressBar();
		String url = getString(R.string.data_url);
		
		// Created on the main thread, so handleMessage runs there and can touch the loader manager
		// and preferences.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				Activity a = getActivity();
				// Skips the update when the fragment is no longer attached to an activity.
				if(a == null) return;
				
				getLoaderManager().restartLoader(LOADER_ID_LIST, getParams(), QuestionListFragment.this);
				SharedPreferences.Editor editor = mPrefs.edit();
				// Expiry is one hour after the download, which the check in onLoadFinished
				// compares against.
				editor.putLong(mCategory, System.currentTimeMillis() + expire);
				editor.commit();
			}
		};
		
		mAsyncRequest = new AsyncRequest(getActivity());
		mAsyncRequest.request(url, getParams(), new AsyncRequest.RequestListener() {
			
			@Override
			public void onError() {
				Util.logd(TAG, "get data error");
				isLoadingData = false;
				updateRefreshProgressBar();
				setListShown(true);
				Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onComplate(final String data) {
				// Parsing and database writes run off the main thread; their result reaches the UI
				// only through the handler message.
				mGetDataThread = new Thread() {
					public void run() {
						try {
							JSONArray list = new JSONArray(data);
							int count = list.length();
							Util.logd(TAG, mCategory +": "+ isVisible());
							
							Activity a = getActivity();
							
							// When the fragment is hidden or detached, the response is dropped and
							// no expiry is stored, so the next load fetches again.
							if(isVisible() && a != null) {
								List<ContentValues> values = new ArrayList<ContentValues>();
								for(int i = 0; i < count; i++) {
									JSONObject item = list.getJSONObject(i);
									ContentValues d = new ContentValues();
									d.put("category", mCategory);
									// The server keys title and img map to the columns name and
									// icon.
									d.put("name", item.getString("title"));
									d.put("icon", item.getString("img"));
									d.put("canvas", item.getString("canvas"));
									values.add(d);
								}
								
								// Old rows are deleted once the whole list has parsed, so the
								// category holds exactly the server's list.
								mDatabase.delete("category=?", new String[]{mCategory});
								mDatabase.insert(values);
								handler.sendEmptyMessage(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// The rows stay as they were and are shown; no fetch follows within the hour.
							handler.sendEmptyMessage(0);
						}
					};
				};
				
				mGetDataThread.start();
			}
			
			@Override
			public void onCencel() {
				Util.logd(TAG, "on cancel");
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent i = new Intent(getActivity(), QuizActivity.class);
		i.putExtra("title", mTitle);
		// The row view's tag is read as the canvas string passed to the quiz screen.
		i.putExtra("canvas", (String)v.getTag());
		startActivity(i);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Menu.FIRST is the id that onOptionsItemSelected matches.
		mRefresh = menu.add(0, Menu.FIRST, 0, R.string.refresh);
		mRefresh.setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// The menu can be built after a load has begun, so the current loading state is applied
		// right away.
		updateRefreshProgressBar();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == Menu.FIRST) {
			// A manual refresh fetches regardless of expiry or of a running worker thread.
			loadDataFromServer();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * get list param
	 */
	private Bundle getParams() {
		// pop, latest and daily are sent as the type itself, and any other category is sent as
		// type "cat" with cat_id. Example: "12" gives data=list, type=cat, cat_id=12, while "pop"
		// gives data=list, type=pop.
		Bundle params = new Bundle();
		params.putString("data", "list");
		if(mCategory.equals("pop") || mCategory.equals("latest") || mCategory.equals("daily")) {
			params.putString("type", mCategory);
		} else {
			params.putString("type", "cat");
			params.putString("cat_id", mCategory);
		}
		
		return params;
	}
	
	private void updateRefreshProgressBar() {
		if(mRefresh != null && mRefresh.isVisible()) {
			if(isLoadingData) {
				// While loading, the refresh icon is replaced by the progress layout.
				mRefresh.setActionView(R.layout.refresh_menuitem);
			} else {
				mRefresh.setActionView(null);
			}
		}
	}
}
