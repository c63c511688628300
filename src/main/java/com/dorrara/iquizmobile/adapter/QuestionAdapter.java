/*
 * Shows one quiz per row from JSON objects with title, img and canvas fields, using the
 * question_item layout.
 */
package com.dorrara.iquizmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.view.AsyncImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAdapter extends JsonAdapter {

    public QuestionAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(LayoutInflater inflater, JSONObject data,
            ViewGroup parent) {
        return inflater.inflate(R.layout.question_item, null);
    }

    @Override
    public void bindView(View view, JSONObject data) {
        AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.imageView);
        // The placeholder is reset on every bind, so a recycled row never keeps its previous image
        // while the new one loads.
        imageView.setDefault(R.drawable.loading_pic);
        TextView titleView = (TextView) view.findViewById(R.id.titleView);
        try {
            titleView.setText(data.getString("title"));
            // The image URL is "http:" followed by the img field, and the canvas value becomes the
            // row's tag. A missing key stops every step after it.
            imageView.setUrl("http:" + data.getString("img"));
            view.setTag(data.getString("canvas"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
