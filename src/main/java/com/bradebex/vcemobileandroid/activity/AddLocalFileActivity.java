/*
 * Screen that browses external storage, starting at its root, so the user can pick one exam file
 * and copy it into the exam category directory passed in the intent. Tapping a row either moves up
 * a level, enters a directory, or selects a file. Selecting a file shows its name as the action
 * bar subtitle and enables the add button. Every list refresh disables the button again and clears
 * the subtitle. The current directory and selected file survive recreation through the saved
 * instance state. The copy runs in AddLocalExamFileTask; on success the screen returns RESULT_OK
 * and closes, and on failure it stays open with a toast giving the reason.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.FileViewerAdapter;
import com.bradebex.vcemobileandroid.asynctask.AddLocalExamFileTask;
import com.bradebex.vcemobileandroid.asynctask.OnTaskCompletedListener;
import com.bradebex.vcemobileandroid.exam.ExamFilesFilter;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddLocalFileActivity extends VceMobileActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Protected so ActivityMediator can put the category directory under the same key this screen
     * reads.
     */
    protected static final String EXTRA_CURRENT_EXAM_CATEGORY_DIRECTORY = "current_exam_category_directory";
    private static final String EXTRA_CURRENT_DIR = "current_dir";
    private static final String EXTRA_SELECTED_FILE = "selected_file";

    @InjectView(R.id.files)
    private ListView mFilesListView;
    @InjectView(R.id.addFile)
    private Button mAddFileBtn;

    /**
     * Starting directory; a saved instance state replaces it with the directory the user had
     * reached.
     */
    private File mCurrentDir = Environment.getExternalStorageDirectory();
    private File mSelectedFile = null;

    private File mCurrentExamCategoryDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; getExtras() returns null otherwise and this line would
        // throw.
        mCurrentExamCategoryDirectory = (File) getIntent().getExtras().getSerializable(EXTRA_CURRENT_EXAM_CATEGORY_DIRECTORY);

        if (savedInstanceState != null) {
            mSelectedFile = (File) savedInstanceState.getSerializable(EXTRA_SELECTED_FILE);
            mCurrentDir = (File) savedInstanceState.getSerializable(EXTRA_CURRENT_DIR);
        }

        // After storage is unmounted no content view is injected, so the list, the button and the
        // listeners are never set up.
        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
            updateFilesList();

            // Runs after updateFilesList because that method disables the button and clears the
            // subtitle; this restores both for a file selected before recreation.
            if (mSelectedFile != null) {
                onFileSelected();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_SELECTED_FILE, mSelectedFile);
        outState.putSerializable(EXTRA_CURRENT_DIR, mCurrentDir);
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the file list is handled; clicks from any other adapter view are ignored.
        if (parent.equals(mFilesListView)) {
            FileViewerAdapter.DataWrapper dataWrapper = (FileViewerAdapter.DataWrapper) view.getTag();
            File targetFile = dataWrapper.getFile();
            // A row whose wrapper holds no file means going up one level. The selection is cleared
            // because it belonged to the directory being left.
            if (targetFile == null) {
                mSelectedFile = null;
                mCurrentDir = mCurrentDir.getParentFile();
                updateFilesList();
            } else if (targetFile.isDirectory()) {
                mSelectedFile = null;
                mCurrentDir = targetFile;
                updateFilesList();
            } else {
                mSelectedFile = targetFile;
                onFileSelected();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mAddFileBtn)) {
            // The copy keeps the source file's name inside the category directory. mSelectedFile
            // is non-null here because the button is enabled only after a file is selected.
            File destFile = new File(mCurrentExamCategoryDirectory, mSelectedFile.getName());
            copyFile(mSelectedFile, destFile);
            // The copy continues in the background. This refresh disables the button right away,
            // so the same pick cannot be submitted twice.
            updateFilesList();
        }
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.add_local_file);
    }

    private void setupListeners() {
        mFilesListView.setOnItemClickListener(this);
        mAddFileBtn.setOnClickListener(this);
    }

    private void updateFilesList() {
        mAddFileBtn.setEnabled(false);
        getSupportActionBar().setSubtitle(null);

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Hidden entries are dropped. Directories are always kept so the user can
                // navigate, and plain files must pass ExamFilesFilter.
                return !pathname.isHidden() &&
                        (pathname.isDirectory() || new ExamFilesFilter(AddLocalFileActivity.this).accept(pathname, pathname.getName()));
            }
        };
        File[] files = mCurrentDir.listFiles(fileFilter);
        // listFiles returns null when the directory cannot be read. The list then keeps its old
        // adapter and only a toast is shown.
        if (files != null) {
            List<File> filesList = new ArrayList<File>();
            List<File> dirsList = new ArrayList<File>();
            for (File file : files) {
                if (file.isDirectory()) {
                    dirsList.add(file);
                } else {
                    filesList.add(file);
                }
            }

            // File ordering compares path names, which is case-sensitive on Android; for example
            // "B.vce" sorts before "a.vce".
            Collections.sort(filesList);
            Collections.sort(dirsList);

            // Directories first, then files
            List<File> resultFilesList = new ArrayList<File>();
            resultFilesList.addAll(dirsList);
            resultFilesList.addAll(filesList);

            setAdapter(resultFilesList);
        } else {
            Toast.makeText(this, R.string.notification_accessDeniedToReadFile, Toast.LENGTH_SHORT).show();
        }
    }

    private void setAdapter(List<File> files) {
        // Saves the list's scroll state before the adapter is replaced and restores it after, so a
        // refresh of the same directory keeps its position.
        Parcelable listState = mFilesListView.onSaveInstanceState();
        // The third argument depends on whether the current directory is the storage root.
        mFilesListView.setAdapter(new FileViewerAdapter(this, files, !isRootFolder()));
        mFilesListView.onRestoreInstanceState(listState);
    }

    private void onFileSelected() {
        getSupportActionBar().setSubtitle(mSelectedFile.getName());
        mAddFileBtn.setEnabled(true);
    }

    private void copyFile(File srcFile, File destFile) {
        new AddLocalExamFileTask(this, srcFile, destFile)
                .setOnTaskCompletedListener(new OnTaskCompletedListener<AddLocalExamFileTask.ResultValue>() {
                    @Override
                    public void onTaskCompleted(AddLocalExamFileTask.ResultValue result, Object data) {
                        int toastMessageResId = 0;

                        switch (result) {
                            case Success:
                                toastMessageResId = R.string.notification_addedSuccessfully;
                                // A caller that started this screen for a result learns that a
                                // file was added. The toast below is still shown after finish().
                                setResult(RESULT_OK);
                                finish();
                                break;
                            case InsufficientFreeSpace:
                                toastMessageResId = R.string.notification_insufficientFreeSpaceOnSdCard;
                                break;
                            case InvalidExamFile:
                                toastMessageResId = R.string.notification_invalidExamFile;
                                break;
                            case UnsupportedExamFile:
                                toastMessageResId = R.string.notification_unsupportedExamFileType;
                                break;
                            case FileNotFound:
                                toastMessageResId = R.string.notification_addingFile_fileNotFound;
                                break;
                            case IOException:
                                toastMessageResId = R.string.notification_addingFile_ioException;
                                break;
                            default:
                                break;
                        }

                        Toast.makeText(AddLocalFileActivity.this, toastMessageResId, Toast.LENGTH_SHORT).show();
                    }
                })
                .execute();
    }

    private boolean isRootFolder() {
        // Compares absolute paths, so two File objects for the same root with different path
        // spellings still count as the root.
        return mCurrentDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath());
    }
}
