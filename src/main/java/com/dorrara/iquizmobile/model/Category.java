/*
 * Builds the list of quiz categories from three parallel resource arrays (ids, names, icons) and
 * caches it in a static field the first time it is asked for. Later calls return that same list
 * whatever context they pass.
 */
package com.dorrara.iquizmobile.model;

import android.content.Context;
import android.content.res.TypedArray;

import com.dorrara.iquizmobile.R;

import java.util.ArrayList;

public class Category {
	
	private String id;
	private int drawable;
	private String name;
	
	private static ArrayList<Category> categorys;
	
	public Category(String id, int drawable, String name){
		this.id = id;
		this.drawable = drawable;
		this.name = name;
	}
	
	public static ArrayList<Category> getCategorys(Context context){
		if(categorys==null){
			categorys = new ArrayList<Category>();
			String[] ids = context.getResources().getStringArray(R.array.category_ids);
			String[] names = context.getResources().getStringArray(R.array.category_names);
			TypedArray icons = context.getResources().obtainTypedArray(R.array.category_icons);
			// The id array sets the count, so the names array must be at least as long or indexing
			// throws. An icon entry that is not a resource reference yields 0.
			int length = ids.length;
			for(int i=0; i<length; i++){
				categorys.add(new Category(ids[i], icons.getResourceId(i, 0), names[i]));
			}
			icons.recycle();
		}
		return categorys;
	}
	
	public String getId(){
		return this.id;
	}
	
	public int getDrawable(){
		return this.drawable;
	}
	
	public String getName(){
		return this.name;
	}

}
