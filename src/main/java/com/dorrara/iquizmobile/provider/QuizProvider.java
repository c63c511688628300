/*
 * Serves a single SQLite table of quizzes through a content provider that answers only the "quizs"
 * path under its authority. onCreate builds the open helper. query and insert check the URI
 * against the matcher and reject anything else, while delete does not look at the URI. The helper
 * creates the table with an index on category, and on any version change drops the table and
 * rebuilds it, so stored rows are lost.
 */
package com.dorrara.iquizmobile.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dorrara.iquizmobile.Util;

public class QuizProvider extends ContentProvider {
	
	private static final String TAG = "QuizProvider";
	
	private static final String DATABASE_NAME = "quiz.db";

	/**
	 * Raising this number makes onUpgrade run on existing installs, which discards every stored
	 * quiz.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final int QUIZS = 1;
	
	private static final UriMatcher mUriMatcher;
	
	private DatabaseHelper mOpenHelper;

	static {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI("com.dorrara.iquizmobile.provider", "quizs", QUIZS);
	}

	@Override
	public boolean onCreate() {
		Util.logd(TAG, "on create");
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Util.logd(TAG, "on query");
		if(mUriMatcher.match(uri)!=QUIZS){
			throw new IllegalArgumentException("Unknown URI: "+uri.toString());
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query("quizs", projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request URI so its observers are told when a change is reported
		// for that URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if(mUriMatcher.match(uri)!=QUIZS){
			throw new IllegalArgumentException("Unknown URI: "+uri.toString());
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// db.insert returns -1 on failure, so only a positive row id yields a URI such as
		// .../quizs/5; otherwise null goes back. "name" is the column SQLite sets to NULL if
		// values is empty.
		long rowId = db.insert("quizs", "name", values);
		if(rowId>0){
			return ContentUris.withAppendedId(uri, rowId);
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes by selection alone and returns the number of rows removed; a null selection
		// removes every row.
		return mOpenHelper.getWritableDatabase().delete("quizs", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Util.logd(TAG, "on create database");
			db.execSQL("CREATE TABLE quizs("
					+"_id INTEGER PRIMARY KEY,"
					+"canvas VARCHAR(64) NOT NULL,"
					+"name VARCHAR(128) NOT NULL,"
					+"category VARCHAR(24) NOT NULL,"
					+"icon VARCHAR(255) NOT NULL)");
			db.execSQL("CREATE INDEX category_index ON quizs(category)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Util.logd(TAG, "on update database");
			db.execSQL("DROP TABLE IF EXISTS quizs");
			onCreate(db);
		}
	}
}
