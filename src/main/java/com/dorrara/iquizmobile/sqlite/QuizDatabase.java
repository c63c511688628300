/*
 * Reads and writes the cached quiz rows through the ContentResolver, so QuizProvider's quizs table
 * is the one schema.
 */
package com.dorrara.iquizmobile.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorrara.iquizmobile.Iquiz;

import java.util.List;

public class QuizDatabase {
	/**
	 * Every call goes through this resolver to Iquiz.Quizs.CONTENT_URL; there is no direct SQLite
	 * handle here.
	 */
	private ContentResolver mResolver;

	public QuizDatabase(Context context) {
		mResolver = context.getContentResolver();
	}

	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Returns the provider's cursor, which the caller must close; CursorLoader does this for
		// the cursors it holds.
		return mResolver.query(Iquiz.Quizs.CONTENT_URL, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Returns the number of rows the provider reports deleted for the selection.
	 */
	public int delete(String selection, String[] selectionArgs) {
		return mResolver.delete(Iquiz.Quizs.CONTENT_URL, selection, selectionArgs);
	}

	public int insert(List<ContentValues> values) {
		// The list is copied into an array of its exact size for bulkInsert; an empty list sends
		// zero rows, and the count returned is what the provider reports.
		return mResolver.bulkInsert(Iquiz.Quizs.CONTENT_URL, values.toArray(new ContentValues[values.size()]));
	}
}
