/*
 * List counterpart of JsonAdapter, backed by a list of items. Subclasses supply newView to create
 * a row and bindView to fill it; setItem appends one item and refreshes the list.
 */
package com.dorrara.iquizmobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ArrayAdapter<T> extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<T> mData = new ArrayList<T>();

    public ArrayAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItem(T item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public abstract View newView(LayoutInflater inflater, T data, ViewGroup parent);

    public abstract void bindView(View view, T data);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = getItem(position);
        View view = convertView;
        if (view == null) {
            view = newView(mInflater, data, parent);
        }
        bindView(view, data);
        return view;
    }
}
