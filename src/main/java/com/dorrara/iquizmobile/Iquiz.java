package com.dorrara.iquizmobile;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for the quiz provider
 */
public final class Iquiz {
	
	public static final String BASEDIR = "iquiz";
	public static final String AUTHORITY = "com.dorrara.iquizmobile.provider";
	
	public static final String EXTRA_INVERT = "invert";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_SCORE = "score";
	public static final String ATTR_QUIZ_TITLE = "quiz_title";
	public static final String ATTR_QUIZ_ID = "quiz_id";
	public static final String ATTR_CAT = "cat";

	
    
    /**
     * This class cannot be instantiated
     */
    private Iquiz() {}

    /**
     * Quizs table
     */
    public static final class Quizs implements BaseColumns {
        // This class cannot be instantiated
        private Quizs() {}
        public static final String SCHEME = "content://";
        private static final String PATH_QUIZS = "/quizs";
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URL = Uri.parse(SCHEME + AUTHORITY + PATH_QUIZS);
        /**
         * The name of the table
         */
        public static final String TABLE_NAME = "quizs";
        /**
         * The name of the name column
         */
        public static final String COLUMN_NAME_NAME = "name";
        /**
         * The name of the category column
         */
        public static final String COLUMN_NAME_CATEGORY = "category";
        /**
         * The name of the icon column
         */
        public static final String COLUMN_NAME_ICON = "icon";
        /**
         * The name of the canvas column
         */
        public static final String COLUMN_NAME_CANVAS = "canvas";
    }
}
