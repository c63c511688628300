/*
 * Runs one QuizDatabase query in the background and delivers the cursor, closing the cursor it
 * replaces.
 */
package com.dorrara.iquizmobile.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

public class CursorLoader extends AsyncTaskLoader<Cursor> {
	private QuizDatabase mDatabase;
	private String[] mProjection;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;
	private Cursor mCursor;

	public CursorLoader(Context context, QuizDatabase database, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context);
		mDatabase = database;
		mProjection = projection;
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = mDatabase.query(mProjection, mSelection, mSelectionArgs, mSortOrder);
		if (cursor != null) {
			// Fills the cursor window here, off the main thread.
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor old = mCursor;
		mCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (old != null && old != cursor && !old.isClosed()) {
			old.close();
		}
	}

	@Override
	protected void onStartLoading() {
		// Nothing observes the provider (it never notifies), so only a missing cursor is loaded.
		if (mCursor != null) {
			deliverResult(mCursor);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
		mCursor = null;
	}
}
