/*
 * Moves an exam category directory, passed in the intent, into a directory the user picks from a
 * list. The adapter is built with the category being moved, and each row's tag carries a
 * DataWrapper holding its target directory. Tapping a row tries the move with File.renameTo, shows
 * a toast if it fails, and closes the screen either way.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.MoveExamCategoryAdapter;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.io.File;

public class MoveExamCategoryActivity extends VceMobileActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra key for the Serializable File of the category to move; onCreate casts it with no null
     * check.
     */
    protected static final String EXTRA_EXAM_CATEGORY_TO_MOVING = "exam_category_to_moving";

    @InjectView(R.id.examCategories)
    private ListView mExamCategoriesListView;

    private File mExamCategoryToMoving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExamCategoryToMoving = (File) getIntent().getExtras().getSerializable(EXTRA_EXAM_CATEGORY_TO_MOVING);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
        // The row tag is the adapter's DataWrapper, which supplies that row's target directory.
        MoveExamCategoryAdapter.DataWrapper dataWrapper = (MoveExamCategoryAdapter.DataWrapper) view.getTag();
        File targetCategoryDirectory = dataWrapper.getDirectory();

        // The directory keeps its own name under the target, so moving /exams/A into /exams/B
        // gives /exams/B/A. renameTo reports failure by returning false rather than throwing.
        if (!mExamCategoryToMoving.renameTo(new File(targetCategoryDirectory, mExamCategoryToMoving.getName()))) {
            Toast.makeText(this, R.string.notification_failedToMoveExamCategory, Toast.LENGTH_LONG).show();
        }

        // Finishes after both success and failure, so a failed move does not keep the list open
        // for a retry.
        finish();
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.move_exam_category);
        mExamCategoriesListView.setAdapter(new MoveExamCategoryAdapter(this, mExamCategoryToMoving));
    }

    private void setupListeners() {
        mExamCategoriesListView.setOnItemClickListener(this);
    }
}
