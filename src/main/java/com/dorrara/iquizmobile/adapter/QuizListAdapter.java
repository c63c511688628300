/*
 * Cursor-backed counterpart of QuestionAdapter. Each row uses the same question_item layout and
 * takes its icon, name and canvas columns from the cursor's current position.
 */
package com.dorrara.iquizmobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.view.AsyncImageView;

public class QuizListAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    
    public QuizListAdapter(Context context) {
        // Starts with no cursor and no auto-requery, so rows appear only after a cursor is
        // supplied through the CursorAdapter API.
        super(context, null, false);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.imageView);
        imageView.setDefault(R.drawable.loading_pic);
        imageView.setUrl("http:"+cursor.getString(cursor.getColumnIndex("icon")));
        TextView titleView = (TextView) view.findViewById(R.id.titleView);
        titleView.setText(cursor.getString(cursor.getColumnIndex("name")));
        // As in QuestionAdapter, the canvas value is stored as the row's tag.
        view.setTag(cursor.getString(cursor.getColumnIndex("canvas")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.question_item, null);
    }

}
