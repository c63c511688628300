/*
 * Launcher screen: lists the quiz categories and opens a category's quiz list on a tap. It checks
 * for updates on creation, and a shared result link (share_url with its queries) opens that
 * result.
 */
package com.dorrara.iquizmobile.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.dorrara.iquizmobile.CheckUpdate;
import com.dorrara.iquizmobile.Iquiz;
import com.dorrara.iquizmobile.R;
import com.dorrara.iquizmobile.ShareDialog;
import com.dorrara.iquizmobile.Util;
import com.dorrara.iquizmobile.adapter.ArrayAdapter;
import com.dorrara.iquizmobile.model.Category;

public class HomeActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

    private CategoryAdapter mAdapter;

    /**
     * Rows reuse the account_item layout (icon plus name). As a static nested class it holds no
     * reference to the activity.
     */
    private static class CategoryAdapter extends ArrayAdapter<Category> {

        public CategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(LayoutInflater inflater, Category data, ViewGroup parent) {
            return inflater.inflate(R.layout.account_item, null);
        }

        @Override
        public void bindView(View view, Category data) {
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(data.getDrawable());
            ((TextView) view.findViewById(R.id.name)).setText(data.getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        mAdapter = new CategoryAdapter(this);
        // Each setItem call appends and notifies, but the adapter is not yet attached, so only the
        // final list is drawn.
        for (Category category : Category.getCategorys(this)) {
            mAdapter.setItem(category);
        }
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // The update check is started on every creation of this screen; ExtrasTest waits for the
        // dialog it may raise.
        new CheckUpdate(this);

        // Only result links carry a score; the default and quiz links just open the app.
        Uri link = getIntent().getData();
        // A launcher start has no data URI, so only a VIEW link reaches the parsing below.
        if (link != null) {
            // parseUrl turns the link's query into a Bundle of strings, for example
            // quiz_id=first_date, score=6, type=3, cat=1.
            Bundle queries = Util.parseUrl(link.toString());
            if (queries.containsKey(Iquiz.ATTR_SCORE)) {
                openResult(queries);
            }
        }
    }

    /**
     * Score and type arrive as strings and are parsed to ints; the link above gives canvas
     * "first_date", score 6 and type 3. from_url true makes AnswerActivity hide its share buttons,
     * as ShareTest checks.
     */
    private void openResult(Bundle queries) {
        Intent intent = new Intent(this, AnswerActivity.class);
        intent.putExtra("canvas", queries.getString(Iquiz.ATTR_QUIZ_ID));
        intent.putExtra("score", Integer.parseInt(queries.getString(Iquiz.ATTR_SCORE)));
        intent.putExtra("type", Integer.parseInt(queries.getString(Iquiz.ATTR_TYPE)));
        intent.putExtra("from_url", true);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category category = mAdapter.getItem(position);
        Intent intent = new Intent(this, QuizListActivity.class);
        // QuizListActivity reads these two extras as the fragment's category and the screen title.
        intent.putExtra("category", category.getId());
        intent.putExtra("title", category.getName());
        startActivity(intent);
    }

    @Override
    public void share(MenuItem item) {
        // The home screen shares only the default text, with no quiz queries attached.
        Util.share(this, ShareDialog.SHARE_TYPE_DEFAULT);
    }
}
