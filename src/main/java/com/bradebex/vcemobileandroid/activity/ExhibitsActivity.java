/*
 * Lists the exhibit titles of one question and opens the image of the tapped exhibit. setupViews
 * reads the question offset from the intent, loads the question through the current exam file
 * reader and keeps its exhibits in mExhibits. onItemClick uses the tapped position to pick an
 * exhibit from that list. It builds a relative path from the offset and the exhibit's file name
 * for the image viewer.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.examparser.Exhibit;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the exhibits of the question at "question_offset"; tapping one opens its image.
 */
public class ExhibitsActivity extends VceMobileActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.exhibits)
    private ListView mExhibitsListView;

    /**
     * Set once in setupViews and reused as the folder part of every exhibit path.
     */
    private int mQuestionOffset;
    /**
     * Holds exhibits in the same order as the rows, so a row position indexes it directly.
     */
    private List<Exhibit> mExhibits;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * For example, offset 1234 and file name a.png give the path 1234/a.png.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The images sit in the question's folder under the cache dir.
        ActivityMediator.getInstance(this).startImageViewerActivity(String.format("%s/%s", mQuestionOffset, mExhibits.get(position).getFileName()));
    }

    /**
     * The launching intent must carry the question_offset extra; Bundle.getInt returns 0 when that
     * key is missing.
     */
    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.exhibits);

        // Reading the question writes its exhibit images under the cache dir.
        mQuestionOffset = getIntent().getExtras().getInt("question_offset");
        mExhibits = CurrentExamFileReaderHolder.getInstance().get().getQuestion(this, mQuestionOffset).getExhibits();
        List<String> titles = new ArrayList<String>();
        for (Exhibit exhibit : mExhibits) {
            titles.add(exhibit.getTitle());
        }
        // The titles are copied into their own list because ArrayAdapter shows strings, one per
        // simple_list_item_1 row.
        mExhibitsListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void setupListeners() {
        mExhibitsListView.setOnItemClickListener(this);
    }
}
