/*
 * Lists other apps fetched as a JSON array from the URL in the more_app_url string resource, one
 * row per object with an icon, a name and a browse button. The list stays in its loading state
 * until the loader delivers. Each browse button opens its row's "src" address through an
 * ACTION_VIEW intent.
 */
package com.dorrara.iquizmobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.RequestLoader;
import com.dorrara.iquizmobile.Util;
import com.dorrara.iquizmobile.adapter.JsonAdapter;
import com.dorrara.iquizmobile.view.AsyncImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreAppListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<String> {

	private AppAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new AppAdapter(getActivity());
		setListAdapter(mAdapter);

		// Shows the progress indicator in place of the list until onLoadFinished runs or the
		// branch below fires.
		setListShown(false);

		// A null loader never finishes, so without a URL the empty list is shown at once.
		if (getLoaderManager().initLoader(0, null, this) == null) {
			setListShown(true);
		}
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle params) {
		String url = getString(R.string.more_app_url);
		// An empty URL resource yields no loader; otherwise a GET request is made to that URL with
		// no extra parameters.
		return !TextUtils.isEmpty(url) ? new RequestLoader(getActivity(),
				Util.Method.get, url, params) : null;
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String data) {
		if (data != null) {
			try {
				mAdapter.setData(new JSONArray(data));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached for null or unparsable data too, so the list never stays hidden after a load; it
		// then shows whatever the adapter already held.
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<String> loader) {

	}

	static class AppAdapter extends JsonAdapter {
		public AppAdapter(Context context) {
			super(context);
		}

		@Override
		public View newView(LayoutInflater inflater, JSONObject object,
				ViewGroup viewGroup) {
			return inflater.inflate(R.layout.more_app_item, null);
		}

		@Override
		public void bindView(View view, JSONObject item) {
			AsyncImageView iconView = (AsyncImageView) view
					.findViewById(R.id.iconView);
			iconView.setDefault(R.drawable.loading_pic);
			View buttonView = view.findViewById(R.id.browseButton);
			try {
				iconView.setUrl(item.getString("image"));
				((TextView) view.findViewById(R.id.titleView))
						.setText(item.getString("name"));

				// The address is stored on the button's tag so the listener reads it at click
				// time; a missing "image", "name" or "src" key stops the rest of this binding.
				buttonView.setTag(item.getString("src"));
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A null tag means no address was bound, and the click then does nothing.
						String src = (String) view.getTag();
						if (src != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(src));
							getContext().startActivity(intent);
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
