/*
 * Shows the current exam's display name, number and name, taken from the exam file reader in
 * CurrentExamFileReaderHolder. Nothing is shown when storage was unmounted, and the Up button
 * closes the screen.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

public class ExamInfoActivity extends VceMobileActivity {

    @InjectView(R.id.examDisplayName)
    private TextView mExamDisplayNameTextView;
    @InjectView(R.id.examNumber)
    private TextView mExamNumberTextView;
    @InjectView(R.id.examName)
    private TextView mExamNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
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
                break;
        }
        return result;
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.exam_info);
        ExamFileReader examFileReader = CurrentExamFileReaderHolder.getInstance().get();
        // Runs during onCreate on the main thread, before any exam structure getter is read below.
        examFileReader.preparse();

        mExamDisplayNameTextView.setText(examFileReader.getExamDisplayName());
        // The number and the name are each inserted into a formatted string resource, not shown as
        // bare values.
        mExamNumberTextView.setText(getString(R.string.examInfo_examNumber, examFileReader.getExamStructure().getExamNumber()));
        mExamNameTextView.setText(getString(R.string.examInfo_examName, examFileReader.getExamStructure().getExamName()));
    }
}
