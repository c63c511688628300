/*
 * Runs a multiple-choice quiz one question at a time. It requests the quiz named by the intent's
 * canvas extra, builds Question and Answer objects from the returned JSON, and redraws the answer
 * rows for the question at currentIndex. Tapping an answer records it on the question and
 * advances. After the last question, a score is computed from all recorded answers according to
 * the quiz type and sent with the quiz details to AnswerActivity. The host must be a QuizActivity,
 * which receives the title and category and can call back() to step back through the questions.
 */
package com.dorrara.iquizmobile.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.RequestLoader;
import com.dorrara.iquizmobile.app.AnswerActivity;
import com.dorrara.iquizmobile.app.QuizActivity;
import com.dorrara.iquizmobile.view.AsyncImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<String>,
		DialogInterface.OnCancelListener {

	private static final int REQUEST_CODE_ANSWER = 1;

	/**
	 * One of these drawables is picked at random each time the view is set up.
	 */
	private static final int[] XM_IMAGES = new int[] {
		R.drawable.m_question1,
		R.drawable.m_question2,
		R.drawable.m_question3,
		R.drawable.m_question4,
		R.drawable.m_question5,
		R.drawable.m_question6
	};

	private View mQuizView;
	private ScrollView mScrollView;
	private TextView mTitleView;
	private TextView mQuestionDescView;
	private TextView mProgressView;
	private LinearLayout mAnswerList;
	private ArrayList<Question> mQuestions;

	private String mCanvas;
	/**
	 * Quiz type from the response: 3 and 2 choose the scoring rule in onItemClick, and type 3 also
	 * changes the result request.
	 */
	private int mType;
	/**
	 * Index into mQuestions of the question on screen; onItemClick, back() and onStart move it.
	 */
	private int currentIndex = 0;
	/**
	 * Number of questions in the last response, shown as the progress denominator.
	 */
	private int mTotal;

	private ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.question, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((ImageView)getView().findViewById(R.id.xmImageView)).setImageResource(XM_IMAGES[new Random().nextInt(XM_IMAGES.length)]);
		
		mQuizView = getView().findViewById(R.id.quizView);
		mScrollView = (ScrollView)getView().findViewById(R.id.scrollView);
		
		Intent intent = getActivity().getIntent();
		mCanvas = intent.getStringExtra("canvas");

		String title = intent.getStringExtra("title");
		if (title != null) {
			String packageName = getActivity().getPackageName();
			// The same two package builds that show a bare label on the result screen show the
			// bare quiz title here.
			if (packageName.equals("com.dorrara.iquizmobile.qzone") || packageName.equals("com.dorrara.iquizmobileth")) {
				getActivity().setTitle(title);
			} else {
				getActivity().setTitle(getString(R.string.app_name) + ": " + title);
			}
		}

		mTitleView = (TextView) getView().findViewById(R.id.titleView);
		mQuestionDescView = (TextView) getView().findViewById(R.id.questionDescView);
		mProgressView = (TextView) getView().findViewById(R.id.progressView);
		mAnswerList = (LinearLayout)getView().findViewById(R.id.answersList);

		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setOnCancelListener(this);

		mQuestions = new ArrayList<Question>();
		Bundle params = new Bundle();
		params.putString("canvas", mCanvas);
		params.putString("data", "qna");

		getLoaderManager().initLoader(0, params, this);
		mProgressDialog.show();
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle params) {
		return new RequestLoader(getActivity(), params);
	}

	@Override
	public void onLoadFinished(Loader<String> arg0, String data) {
		if (data != null) {
			try {
				JSONObject json = new JSONObject(data);
				String title = json.getString("title");
				((QuizActivity)getActivity()).setQuizTitle(title);
				((QuizActivity)getActivity()).setCat(json.getString("cat"));
				mTitleView.setText(title);
				// Any missing key throws and abandons the rest of the parse, so questions already
				// added stay in the list but none is displayed.
				mType = json.getInt("type");
				JSONArray ques = json.getJSONArray("ques");
				mTotal = ques.length();
				for (int i = 0; i < mTotal; i++) {
					JSONObject questionJson = ques.getJSONObject(i);
					int qid = questionJson.getInt("que_id");
					String desc = questionJson.getString("desc");
					Question question = new Question(qid, desc);

					JSONArray answers = questionJson.getJSONArray("answers");
					int aLength = answers.length();
					for (int j = 0; j < aLength; j++) {
						JSONObject answerJson = answers.getJSONObject(j);
						int ansid = answerJson.getInt("ansid");
						String ansdesc = answerJson.getString("ansdesc");
						// The "nextqid" value is kept as the answer's nextId, which type 3 quizzes
						// add up as marks.
						int nextQid = answerJson.getInt("nextqid");
						question.addAnswer(new Answer(ansid, ansdesc, nextQid));
					}

					mQuestions.add(question);
				}

				((AsyncImageView)getView().findViewById(R.id.quizImage)).setUrl("http:" + json.getString("url"));
				((TextView)getView().findViewById(R.id.descView)).setText(json.getString("desc"));
				
				// Display starts at the first question only once every question has been parsed.
				currentIndex = 0;
				displayQuestion();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mProgressDialog.dismiss();
	}

	@Override
	public void onLoaderReset(Loader<String> arg0) {

	}

	private void displayQuestion() {
		// Indices past the end are ignored, so an empty quiz shows no question.
		if (currentIndex < mQuestions.size()) {
			mScrollView.fullScroll(ScrollView.FOCUS_UP);
			// The quiz intro block is visible only on the first question.
			if (currentIndex == 0) {
				mQuizView.setVisibility(View.VISIBLE);
			} else {
				mQuizView.setVisibility(View.GONE);
			}
			final Question question = mQuestions.get(currentIndex);
			mQuestionDescView.setText(question.getDesc());
			// Rows are rebuilt from scratch on every display, and each row is followed by a
			// divider as tall as the drawable.
			mAnswerList.removeAllViews();
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			// answer ids map to letters: 1 -> 'A', 2 -> 'B', ...
			int letterBase = 64;
			int length = question.getCount();
			Drawable dividerDrawable = getResources().getDrawable(R.drawable.list_divider_gray);
			
			for (int i =0; i < length; i++) {
				final Answer data = question.getAnswers().get(i);
				// Captured per row so each listener records its own index within the question.
				final int position = i;
				View view = inflater.inflate(R.layout.answer_item, null);
				TextView title = (TextView) view.findViewById(android.R.id.text1);
				title.setText((char)(letterBase+data.getId()) + ". " + data.getDesc());
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The selection is stored before advancing so that scoring later sees
						// every answered question.
						question.setSelected(position);
						onItemClick(question);
					}
				});
				mAnswerList.addView(view);
				View divider = new View(getActivity());
				divider.setBackgroundDrawable(dividerDrawable);
				mAnswerList.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerDrawable.getIntrinsicHeight()));
			}
			// Progress is one-based, so the third of ten questions is formatted with 3 and 10.
			mProgressView.setText(String.format(
					getString(R.string.progress), currentIndex + 1, mTotal));
		}
	}

	public void onItemClick(Question question) {
		// Any question but the last only advances; the last one triggers scoring.
		if (currentIndex < mQuestions.size() - 1) {
			currentIndex++;
			displayQuestion();
		} else {
			// Types other than 2 and 3 leave the score at 0.
			int score = 0;
			if (mType == 3) {
				for (Question q : mQuestions) {
					// Sums the nextId of each selected answer, so picks carrying 2, 5 and 3 give a
					// score of 10.
					score += q.getSelectedAnswer().getNextId();
				}
			} else if (mType == 2) {
				// Counts how often each answer id was chosen across all questions; questions with
				// no selection are skipped.
				Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
				for (Question q : mQuestions) {
					Answer answer = q.getSelectedAnswer();
					if (answer != null) {
						int id = answer.getId();
						if (counts.containsKey(id)) {
							counts.put(id, counts.get(id) + 1);
						} else {
							counts.put(id, 1);
						}
					}
				}

				Map.Entry<Integer, Integer> maxEntry = null;

				for(Map.Entry<Integer, Integer> entry : counts.entrySet()) {
					// Strict greater-than keeps the first entry met on a tie, and HashMap
					// iteration order decides which that is; ids 1, 2, 1 give counts {1=2, 2=1}
					// and a score of 1.
					if(maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0) {
						maxEntry = entry;
					}
				}
				score = maxEntry.getKey();
			}
			goResult(score);
		}
	}

	/**
	 * Sends the score with the canvas, type and displayed title so the result screen can request
	 * and label the matching result; the request code lets onActivityResult recognise the reply.
	 */
	public void goResult(int score) {
		Intent intent = new Intent(getActivity(), AnswerActivity.class);
		intent.putExtra("score", score);
		intent.putExtra("canvas", mCanvas);
		intent.putExtra("type", mType);
		intent.putExtra("title", mTitleView.getText().toString());
		startActivityForResult(intent, REQUEST_CODE_ANSWER);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Once questions are loaded, returning to this fragment, as after retrying from the result
		// screen, restarts at the first question; earlier selections stay until answered again.
		if (mQuestions.size() > 0) {
			currentIndex = 0;
			displayQuestion();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_ANSWER) {
				// A result carrying exit=true closes the quiz as well.
				boolean exit = data.getBooleanExtra("exit", false); 
				if (exit) {
					getActivity().finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean back() {
		boolean processed = false;
		// Returns false without change on the first question, so the caller knows nothing was
		// stepped back.
		if (currentIndex > 0) {
			currentIndex--;
			displayQuestion();
			processed = true;
		}
		return processed;
	}

	private static class Question {

		private int id;
		private String desc;
		private ArrayList<Answer> answers;
		/**
		 * Position in answers of the chosen answer, or -1 while none is chosen, in which case
		 * getSelectedAnswer returns null.
		 */
		private int mSelected = -1;

		public Question(int id, String desc) {
			this.id = id;
			this.desc = desc;
			this.answers = new ArrayList<Answer>();
		}
		
		public void addAnswer(Answer answer) {
			answers.add(answer);
		}

		public int getId() {
			return id;
		}

		public String getDesc() {
			return desc;
		}

		public ArrayList<Answer> getAnswers() {
			return answers;
		}

		public int getCount() {
			return answers.size();
		}

		public void setSelected(int position) {
			mSelected = position;
		}
		
		public Answer getSelectedAnswer() {
			return mSelected > -1 ? answers.get(mSelected) : null;
		}
	}

	private static class Answer {

		private int id;
		private String desc;
		private int nextId;

		public Answer(int id, String desc, int nextId) {
			this.id = id;
			this.desc = desc;
			this.nextId = nextId;
		}

		public int getId() {
			return id;
		}

		public String getDesc() {
			return desc;
		}

		public int getNextId() {
			return nextId;
		}
	}


	@Override
	public void onDestroy() {
		// Dismissed here so the dialog window does not outlive the fragment.
		mProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the loading dialog abandons the quiz by closing the activity.
		getActivity().finish();
	}
}
