/*
 * Reads a key from a text field and, when it is not blank, starts the download screen with that
 * key and the category directory from the caller, then closes. The caller must put a File under
 * current_exam_category_directory in the intent extras. That extra is read only when the button is
 * clicked.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.io.File;

/**
 * Asks for the key of a private exam, then opens its download screen for the current category.
 */
public class PrivateExamKeyActivity extends VceMobileActivity implements View.OnClickListener {
    @InjectView(R.id.privateExamKey)
    private EditText mPrivateExamKeyEdit;
    @InjectView(R.id.downloadExam)
    private Button mDownloadExamBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            Aibolit.setInjectedContentView(this, R.layout.private_exam_key);
            mDownloadExamBtn.setOnClickListener(this);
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

    public void onClick(View v) {
        // Trimmed first, so a key made only of spaces counts as empty and only brings up the
        // toast.
        String privateExamKey = mPrivateExamKeyEdit.getText().toString().trim();
        if (privateExamKey.length() == 0) {
            Toast.makeText(this, R.string.notification_emptyPrivateExamKey, Toast.LENGTH_SHORT).show();
        } else {
            File currentExamCategoryDirectory = (File) getIntent().getExtras().getSerializable("current_exam_category_directory");
            ActivityMediator.getInstance(this).startDownloadExamFileActivity(privateExamKey, currentExamCategoryDirectory);
            // Finishing means back from the download screen skips this form.
            finish();
        }
    }
}
