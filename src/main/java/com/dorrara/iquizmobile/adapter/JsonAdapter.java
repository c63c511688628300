/*
 * Base list adapter backed by a JSONArray. Subclasses supply newView to create a row and bindView
 * to fill it with one object. getView recycles rows, and setData swaps the array and refreshes the
 * list.
 */
package com.dorrara.iquizmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private JSONArray mData;

    public JsonAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        // The count is 0 until setData is called, so getItem is never reached while there is no
        // array.
        return mData == null ? 0 : mData.length();
    }

    @Override
    public JSONObject getItem(int position) {
        JSONObject obj = null;
        try {
            obj = mData.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
            // An element that is not a JSON object is passed to bindView as null.
            obj = null;
        }
        return obj;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Context getContext() {
        return mContext;
    }

    public void setData(JSONArray data) {
        mData = data;
        notifyDataSetChanged();
    }

    public abstract View newView(LayoutInflater inflater, JSONObject data,
            ViewGroup parent);

    public abstract void bindView(View view, JSONObject data);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject data = getItem(position);
        View view = convertView;
        // Only a fresh row is created through newView; recycled rows skip that step but are always
        // rebound.
        if (view == null) {
            view = newView(mInflater, data, parent);
        }
        bindView(view, data);
        return view;
    }
}
