/*
 * Lists the questions of the exam in progress and lets the user jump to one. Views and the item
 * listener are set up only when storage was not unmounted, and setupViews must run before
 * setupListeners because the listener goes on the list it finds. setupViews, setupListeners and
 * getListAdapter are protected hooks that the results-mode subclass overrides. Picking a row
 * changes the shared exam manager's current index and closes the screen.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.InExamModeReviewAdapter;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;

public class InExamModeReviewActivity extends VceMobileActivity implements AdapterView.OnItemClickListener {
    private ListView mReviewListView;
    private Button mTakeIncorrectQuestionsBtn;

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

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // RESULT_OK is set only for a different question, so the caller can tell a real jump from
        // a tap on the current one; tapping row 3 while on question 3 just finishes.
        if (CurrentExamManagerHolder.getInstance().get().getCurrentQuestionIndex() != position) {
            CurrentExamManagerHolder.getInstance().get().setCurrentQuestionIndex(this, position);
            setResult(RESULT_OK);
        }

        finish();
    }

    protected void setupViews() {
        setContentView(R.layout.exam_review);
        mReviewListView = (ListView) findViewById(R.id.review);
        // This button is looked up but not used here; only subclasses reach it through
        // getTakeIncorrectQuestionsButton.
        mTakeIncorrectQuestionsBtn = (Button) findViewById(R.id.takeIncorrectQuestions);

        mReviewListView.setAdapter(getListAdapter());
    }

    protected void setupListeners() {
        mReviewListView.setOnItemClickListener(this);
    }

    /**
     * Hook that decides the rows; a subclass can return its own adapter without touching
     * setupViews.
     */
    protected ListAdapter getListAdapter() {
        return new InExamModeReviewAdapter(this);
    }

    /**
     * Returns null until setupViews has run, and setupViews is skipped when storage was unmounted.
     */
    protected Button getTakeIncorrectQuestionsButton() {
        return mTakeIncorrectQuestionsBtn;
    }
}
