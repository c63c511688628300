/*
 * Hosts the QuestionListFragment of one category and owns the database the fragment reads.
 */
package com.dorrara.iquizmobile.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.fragment.QuestionListFragment;
import com.dorrara.iquizmobile.sqlite.QuizDatabase;

public class QuizListActivity extends BaseFragmentActivity {

    /**
     * Created before super.onCreate, as the existing note says, so getDatabase never returns null
     * to a restored fragment.
     */
    private QuizDatabase mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored fragment asks for the database during super.onCreate.
        mDatabase = new QuizDatabase(this);
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        setTitle(title);
        FragmentManager fm = getSupportFragmentManager();
        // A restored fragment keeps its old arguments, so new arguments are built only when the
        // content slot is empty.
        if (fm.findFragmentById(R.id.content) == null) {
            Bundle args = new Bundle();
            // The fragment gets the category id and title from this screen's intent extras as its
            // arguments.
            args.putString("category", getIntent().getStringExtra("category"));
            args.putString("title", title);
            QuestionListFragment fragment = new QuestionListFragment();
            fragment.setArguments(args);
            fm.beginTransaction().add(R.id.content, fragment).commit();
        }
    }

    /**
     * The fragment reaches the shared database through this getter rather than opening its own.
     */
    public QuizDatabase getDatabase() {
        return mDatabase;
    }
}
