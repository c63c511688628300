/*
 * Shows a two-step share chooser as soon as it is constructed. The first list holds this app's own
 * activities that answer ACTION_SEND in a custom share category, followed by an "other" entry with
 * no package name. Picking that entry builds and shows a second list of the text/plain ACTION_SEND
 * handlers, and switches currentType so later clicks index into that list. Picking a real entry
 * sends the share text to that exact activity. Only entries from the first list also get extras:
 * the query string, type, title, result, URL and a summary without the URL.
 */
package com.dorrara.iquizmobile;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrara.iquizmobile.adapter.ArrayAdapter;

import java.util.Iterator;
import java.util.List;

public class ShareDialog implements OnClickListener {

	public static final int TYPE_CUSTOM = 0;
	public static final int TYPE_OTHER = 1;
	public static final int SHARE_TYPE_DEFAULT = 1;
	public static final int SHARE_TYPE_QUIZ = 2;
	public static final int SHARE_TYPE_RESULT = 3;
	private Context mContext;
	private Bundle mParams;
	private ActivityAdapter mAdapterOther;
	/**
	 * Tells onClick which adapter a position refers to. It becomes TYPE_OTHER once the second list
	 * is shown and is never set back.
	 */
	private int currentType = TYPE_CUSTOM;
	private ActivityAdapter mAdapterCustom;
	/**
	 * Expected to be one of the SHARE_TYPE values; it chooses the text template.
	 */
	private int mType;
	/**
	 * May be null; when present it is URL-encoded and appended to the share URL.
	 */
	private Bundle mQueries;
	private String mQuizTitle;
	
	private class ActivitySimpleInfo {
		CharSequence label;
		Drawable icon;
		String packageName;
	    String name;
		
		public ActivitySimpleInfo(CharSequence label, Drawable icon, String packageName, String name) {
			this.label = label;
			this.icon = icon;
			this.packageName = packageName;
			this.name = name;
		}
	}

	public ShareDialog(Context context, Bundle params, Bundle queries) {
		mContext = context;
		mParams = params;
		mQueries = queries;
		// getInt gives 0 when the key is absent, which matches no SHARE_TYPE case.
		mType = params.getInt(Iquiz.ATTR_TYPE);
		mQuizTitle = params.getString(Iquiz.ATTR_QUIZ_TITLE);
		PackageManager pm = context.getPackageManager();
		mAdapterCustom = new ActivityAdapter(context);
		Intent main = new Intent(Intent.ACTION_SEND);
		main.addCategory("com.dorrara.iquizmobile.share");
		// Restricting the query to this package means only the app's own share activities are
		// listed here.
		main.setPackage(mContext.getApplicationContext().getPackageName());
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(main, PackageManager.MATCH_DEFAULT_ONLY);
		Iterator<ResolveInfo> itr = resolveInfo.iterator();
		while(itr.hasNext()) {
			ResolveInfo ri = itr.next();
			ActivityInfo activityinfo = ri.activityInfo;
			if(activityinfo != null) {
				ActivitySimpleInfo activitySimpleInfo = new ActivitySimpleInfo(activityinfo.loadLabel(pm), activityinfo.loadIcon(pm), activityinfo.packageName, activityinfo.name);
				mAdapterCustom.setItem(activitySimpleInfo);
			}
		}
		// entry without package name opens the list of other share targets
		ActivitySimpleInfo activitySimpleInfo = new ActivitySimpleInfo(context.getString(R.string.other), null, null, null);
		mAdapterCustom.setItem(activitySimpleInfo);
		Builder builder = getBuilder();
		// One listener serves both dialogs; currentType tells them apart.
		builder.setAdapter(mAdapterCustom, this);
		builder.show();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ActivitySimpleInfo item = null;
		// which is a position in whichever list is showing.
		if(currentType == TYPE_OTHER) {
			item = mAdapterOther.getItem(which);
		} else {
			item = mAdapterCustom.getItem(which);
		}
		if(item.packageName == null) {
			mAdapterOther = new ActivityAdapter(mContext);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
			PackageManager pm = mContext.getPackageManager();
			List<ResolveInfo> resolveInfo = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
			Iterator<ResolveInfo> itr = resolveInfo.iterator();
			while(itr.hasNext()) {
				ResolveInfo ri = itr.next();
				ActivityInfo activityinfo = ri.activityInfo;
				// Targets whose package name starts with a fixed prefix are left out of the second
				// list.
				if(!activityinfo.packageName.startsWith("com.facebook")) {
					ActivitySimpleInfo activitySimpleInfo = new ActivitySimpleInfo(activityinfo.loadLabel(pm), activityinfo.loadIcon(pm), activityinfo.packageName, activityinfo.name);
					mAdapterOther.setItem(activitySimpleInfo);
				}
			}
			Builder builder = getBuilder();
			builder.setAdapter(mAdapterOther, this);
			builder.show();
			// From here on, click positions refer to mAdapterOther.
			currentType = TYPE_OTHER;
		} else {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// Naming the class sends straight to the chosen activity, with no system chooser.
			sendIntent.setClassName(item.packageName, item.name);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
			// The extra fields go only to this app's own share activities; other apps receive just
			// EXTRA_TEXT.
			if(currentType == TYPE_CUSTOM) {
				if(mQueries != null) {
					sendIntent.putExtra("query", Util.encodeUrl(mQueries));
				}
				sendIntent.putExtra(Iquiz.ATTR_TYPE, mType);
				sendIntent.putExtra(Iquiz.ATTR_QUIZ_TITLE, mQuizTitle);
				sendIntent.putExtra("result", mParams.getString("result"));
				sendIntent.putExtra("url", getUrl());
				// The summary is the share text without the URL appended.
				sendIntent.putExtra("summary", getShareText(false));
			}
			mContext.startActivity(sendIntent);
		}
	}
	
	private String getShareText() {
		return getShareText(true);
	}

	private Builder getBuilder() {
		Builder builder = new Builder(mContext);
		builder.setTitle(R.string.share_to);
		return builder;
	}

	private class ActivityAdapter extends ArrayAdapter<ActivitySimpleInfo> {

		public ActivityAdapter(Context context) {
			super(context);
		}

		@Override
		public View newView(LayoutInflater inflater, ActivitySimpleInfo data, ViewGroup parent) {
			return inflater.inflate(R.layout.share_list_item, null);
		}

		@Override
		public void bindView(View view, ActivitySimpleInfo data) {
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			textView.setText(data.label);
			ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
			iconView.setImageDrawable(data.icon);
		}

	}

	/**
	 * Example: for SHARE_TYPE_QUIZ with title "Cats" and a queries bundle, the text is the
	 * share_text_quiz template filled with "Cats", followed by share_url, "?" and the encoded
	 * queries. With isHaveUrl false, only the filled template is returned.
	 */
	private String getShareText(boolean isHaveUrl) {
		String text = null;
		String url;
		switch(mType) {
		case SHARE_TYPE_RESULT:
			text = String.format(mContext.getString(R.string.share_text_result), mParams.getString(Iquiz.ATTR_QUIZ_TITLE), mParams.getString("result"));
			break;
		case SHARE_TYPE_QUIZ:
			text = String.format(mContext.getString(R.string.share_text_quiz), mParams.getString(Iquiz.ATTR_QUIZ_TITLE));
			break;
		case SHARE_TYPE_DEFAULT:
			text = mContext.getString(R.string.share_text_default);
			break;
		}
		if(isHaveUrl) {
			url = mContext.getString(R.string.share_url);
			if(mQueries != null) {
				url += "?" + Util.encodeUrl(mQueries);
			}
			// The URL is appended with no separator, so any spacing must come from the template.
			text += url;
		}
		return text;
	}
	
	/**
	 * Builds the same URL that getShareText appends, without the text.
	 */
	private String getUrl() {
		String url = mContext.getString(R.string.share_url);
		if(mQueries != null) {
			url += "?" + Util.encodeUrl(mQueries);
		}
		return url;
	}
}
