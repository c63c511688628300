/*
 * Shows the outcome of a finished quiz. It reads the quiz title, canvas, type and score from the
 * launching intent and requests the matching result through a RequestLoader. When the JSON
 * arrives, it fills in the result name and description. A progress dialog covers the screen from
 * the request until onLoadFinished, and cancelling it closes the activity. The host must be an
 * AnswerActivity, since the title, result name and category are handed to it for its share action.
 */
package com.dorrara.iquizmobile.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.RequestLoader;
import com.dorrara.iquizmobile.app.AnswerActivity;
import com.dorrara.iquizmobile.app.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<String>,
		DialogInterface.OnCancelListener, View.OnClickListener {

	/**
	 * Created in onActivityCreated and dismissed in both onLoadFinished and onDestroy; this
	 * fragment is its cancel listener.
	 */
	private ProgressDialog mProgressDialog;
	private TextView mTitleView;
	private TextView mDescView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String packageName = getActivity().getPackageName();
		// For these two package builds the action bar shows only the result label; otherwise the
		// label is prefixed with the app name and a colon.
		if (packageName.equals("com.dorrara.iquizmobile.qzone") || packageName.equals("com.dorrara.iquizmobileth")) {
			getActivity().setTitle(getString(R.string.result));
		} else {
			getActivity().setTitle(
					getString(R.string.app_name) + ": "
							+ getString(R.string.result));
		}

		mTitleView = (TextView) getView().findViewById(R.id.titleView);
		mDescView = (TextView) getView().findViewById(R.id.descView);

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);

		Intent intent = getActivity().getIntent();
		// Type 0 is assumed when the extra is absent; only type 3 changes the request built below.
		int type = intent.getIntExtra("type", 0);

		String title = intent.getStringExtra("title");
		((AnswerActivity) getActivity()).setQuizTitle(title);
		((TextView) getView().findViewById(R.id.quesTitleView)).setText(title);

		Bundle params = new Bundle();
		params.putString("data", "res");
		params.putString("canvas", intent.getStringExtra("canvas"));
		// The score goes out under "marks" for type 3 and under "rid" otherwise, so a type 3 score
		// of 10 sends marks=10 while a type 2 score of 4 sends rid=4.
		params.putString(type == 3 ? "marks" : "rid", String.valueOf(intent
				.getIntExtra("score", 0)));

		getLoaderManager().initLoader(0, params, this);
		mProgressDialog.show();

		getView().findViewById(R.id.retryButton).setOnClickListener(this);
		getView().findViewById(R.id.homePagerButton).setOnClickListener(this);
		getView().findViewById(R.id.shareButton).setOnClickListener(this);
		
		
		// When the screen is opened from a link, the retry button gets a different label and both
		// share buttons are hidden.
		if (intent.getBooleanExtra("from_url", false)) {
			((TextView)getView().findViewById(R.id.retryButton)).setText(R.string.retry2);
			getView().findViewById(R.id.shareButton).setVisibility(View.GONE);
			getView().findViewById(R.id.shareButtonLeft).setVisibility(View.GONE);
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.answer, container, false);
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle params) {
		return new RequestLoader(getActivity(), params);
	}

	@Override
	public void onLoadFinished(Loader<String> arg0, String data) {
		// A null result or any missing JSON key leaves the views as they were, but the dialog is
		// still dismissed below.
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);

				AnswerActivity answerActivity = (AnswerActivity) getActivity();

				String title = json.getString("title");
				((TextView) getView().findViewById(R.id.quesTitleView))
						.setText(title);
				answerActivity.setQuizTitle(title);

				String resultTitle = json.getString("name");
				// A name of "Brave" is shown as "::: Brave :::", while the activity receives the
				// bare name.
				mTitleView.setText("::: " + resultTitle + " :::");
				answerActivity.setResultTitle(resultTitle);

				mDescView.setText(json.getString("desc"));
				
				
				String cat = json.getString("cat");
				answerActivity.setCat(cat);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mProgressDialog.dismiss();
	}

	@Override
	public void onLoaderReset(Loader<String> arg0) {

	}

	@Override
	public void onDestroy() {
		// Dismissed here so the dialog window does not outlive the fragment when it is destroyed
		// while still loading.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		getActivity().finish();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.retryButton) {
			// Retry only finishes this activity, returning to whatever launched it.
			getActivity().finish();
		} else if (id == R.id.homePagerButton) {
			Intent intent = new Intent(getActivity(), HomeActivity.class);
			// CLEAR_TOP clears any activities that sit above an existing HomeActivity in the task
			// instead of stacking another home screen on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.shareButton) {
			((AnswerActivity) getActivity()).share();
		}
	}
}
