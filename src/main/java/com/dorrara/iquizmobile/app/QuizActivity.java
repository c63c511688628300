/*
 * Hosts the QuestionFragment of one quiz. The back key steps back a question before it leaves, and
 * share sends the quiz title with the quiz id and category the fragment handed over.
 */
package com.dorrara.iquizmobile.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.dorrara.iquizmobile.Iquiz;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.ShareDialog;
import com.dorrara.iquizmobile.Util;
import com.dorrara.iquizmobile.fragment.QuestionFragment;

public class QuizActivity extends BaseFragmentActivity {

    /**
     * Title and category stay null until the fragment hands them over, so a share before that
     * sends nulls.
     */
    private String quizTitle;
    private String cat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fm = getSupportFragmentManager();
        // On recreation the manager restores the QuestionFragment itself, so a new one is added
        // only when content is empty.
        if (fm.findFragmentById(R.id.content) == null) {
            fm.beginTransaction().add(R.id.content, new QuestionFragment()).commit();
        }
    }

    public void setQuizTitle(String title) {
        quizTitle = title;
    }

    public void setCat(String cat) {
        this.cat = cat;
    }

    @Override
    public void onBackPressed() {
        QuestionFragment fragment = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // back() returns true when the fragment has consumed the key by stepping back a question;
        // with no fragment or a false result the default handling closes the screen.
        if (fragment == null || !fragment.back()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen instead of navigating, so the screen below it on the
        // stack shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void share(MenuItem item) {
        Bundle queries = new Bundle();
        // The "canvas" extra carries the quiz id; the category comes from what the fragment set
        // through setCat.
        queries.putString(Iquiz.ATTR_QUIZ_ID, getIntent().getStringExtra("canvas"));
        queries.putString(Iquiz.ATTR_CAT, cat);
        Util.share(this, ShareDialog.SHARE_TYPE_QUIZ, quizTitle, queries);
    }
}
