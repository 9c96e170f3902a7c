/*
 * Lists the variants of the opened exam and starts an exam from the tapped one. Each row's view
 * tag holds an ExamVariantsAdapter.DataWrapper. onItemClick takes the variant from it and passes a
 * fresh list of the variant's question offsets to ActivityMediator.startExamPassage. Nothing is
 * kept between taps.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.ExamVariantsAdapter;
import com.bradebex.vcemobileandroid.examparser.ExamVariant;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the exam's variants. Tapping one starts an exam with that variant's questions.
 */
public class ExamVariantsActivity extends VceMobileActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.examVariants)
    private ListView mExamVariantsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered under ConcreteExamMode, the same type the sections and incorrectly answered
        // screens use.
        ActivitiesHolder.getInstance().set(this, ActivityType.ConcreteExamMode);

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

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The variant is taken from the row's tag, not from the position, so the adapter must set
        // that tag on every row view it returns.
        ExamVariant examVariant = ((ExamVariantsAdapter.DataWrapper) view.getTag()).getExam();

        // A copy, because ExamManager may shuffle the list it is given in place.
        List<Integer> questionsOffsets = new ArrayList<Integer>(examVariant.getQuestionsOffsets());

        ActivityMediator.getInstance(this).startExamPassage(questionsOffsets);
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.exam_variants);
        // The adapter is built from the context alone, once per onCreate, so the list does not
        // change while this screen is open.
        mExamVariantsListView.setAdapter(new ExamVariantsAdapter(this));
    }

    private void setupListeners() {
        mExamVariantsListView.setOnItemClickListener(this);
    }
}
