/*
 * Lists the files and category folders of one exam directory, the exam files root by default, and
 * drives every action on them. The list is rebuilt on each resume and when a database update
 * completes, and scroll state is kept across each rebuild. A long press starts a contextual action
 * mode whose rename, move and delete items act on the single checked entry. Tapping a folder opens
 * this screen again for that folder. Tapping a file stores its reader in
 * CurrentExamFileReaderHolder and runs GetExamStructureTask. Options items open dialogs or screens
 * for categories, import, download, preferences, feedback and about.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.Views;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.Constants;
import com.bradebex.vcemobileandroid.adapter.ExamFilesAdapter;
import com.bradebex.vcemobileandroid.asynctask.GetExamStructureTask;
import com.bradebex.vcemobileandroid.database.updatehandler.OnDatabaseUpdateHandlerWorkStatusChangedListener;
import com.bradebex.vcemobileandroid.dialog.ComposeFeedbackDialog_;
import com.bradebex.vcemobileandroid.dialog.CreateExamCategoryDialog_;
import com.bradebex.vcemobileandroid.dialog.DeleteExamFileConfirmationDialog;
import com.bradebex.vcemobileandroid.dialog.NoSdCardDialog;
import com.bradebex.vcemobileandroid.dialog.RenameExamCategoryDialog_;
import com.bradebex.vcemobileandroid.dialog.SystemOperationInProgressDialog;
import com.bradebex.vcemobileandroid.exam.ExamFilesHolder;
import com.bradebex.vcemobileandroid.exam.ExamFilesManager;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.util.LicenseVerificationUtils;
import com.bradebex.vcemobileandroid.util.SystemUtil;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ItemLongClick;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@EActivity(R.layout.activity_exam_files)
@OptionsMenu(R.menu.exam_files)
public class ExamFilesActivity extends VceMobileActivity implements OnDatabaseUpdateHandlerWorkStatusChangedListener,
        ActionMode.Callback {

    /**
     * Null when the extra is absent; afterViews then sets it to the root, and later methods throw
     * if it is still null.
     */
    @Extra("current_exam_category_directory")
    File currentExamFilesDir;
    /**
     * Read only in afterInject, where its absence can end the screen in a full release build.
     */
    @Extra("launch_key")
    String launchKey;

    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Non-null exactly while the contextual action mode is open, since onDestroyActionMode clears
     * it. Item taps use it to tell a selection toggle from navigation.
     */
    private ActionMode actionMode;
    /**
     * Created when database work starts and dismissed when it completes, so the two callbacks must
     * arrive in that order.
     */
    private SystemOperationInProgressDialog systemOperationInProgressDialog;

    @Override
    protected void onResume() {
        super.onResume();

        // This screen stays open after an unmount; it says so instead of listing a folder it can't read.
        if (getVceMobileApplication().wasStorageUnmounted()) {
            NoSdCardDialog.newInstance().show(getSupportFragmentManager(), null);
        } else {
            updateExamFilesList();
        }
    }

    @Override
    public void onDatabaseUpdateHandlerWorkStarted() {
        systemOperationInProgressDialog = SystemOperationInProgressDialog.newInstance();
        systemOperationInProgressDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onDatabaseUpdateHandlerWorkCompleted() {
        systemOperationInProgressDialog.dismiss();
        updateExamFilesList();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.exam_files_context_menu, menu);
        // The action mode reuses the bar title, which is the folder name below the root.
        mode.setTitle(getSupportActionBar().getTitle());
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // This runs again on each invalidate, which item taps and list rebuilds trigger, so the
        // menu follows the checked count. For example, two checked entries hide rename and disable
        // move and delete; one checked plain file hides rename and enables move and delete.
        List<File> checkedExamFiles = getCheckedExamFiles();
        // Rename only for exactly one checked directory. Move and delete work on exactly one
        // checked entry.
        menu.findItem(R.id.rename).setVisible(checkedExamFiles.size() == 1 && checkedExamFiles.get(0).isDirectory());
        menu.findItem(R.id.move).setEnabled(checkedExamFiles.size() == 1);
        menu.findItem(R.id.delete).setEnabled(checkedExamFiles.size() == 1);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consumed = false;
        List<File> checkedExamFiles = getCheckedExamFiles();
        // Every branch reads index 0 without checking the size and relies on onPrepareActionMode
        // having offered these items only for exactly one checked entry.
        switch (item.getItemId()) {
            case R.id.rename:
                RenameExamCategoryDialog_.builder()
                        .examCategory(checkedExamFiles.get(0))
                        .build()
                        .show(getSupportFragmentManager(), null);
                consumed = true;
                break;
            case R.id.move:
                ActivityMediator.getInstance(this).startMoveExamCategoryActivity(checkedExamFiles.get(0));
                consumed = true;
                break;
            case R.id.delete:
                DeleteExamFileConfirmationDialog.newInstance(checkedExamFiles.get(0))
                        .show(getSupportFragmentManager(), null);
                consumed = true;
                break;
        }
        // Ids not handled above return false, meaning the click is not consumed.
        return consumed;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field lets later list taps navigate again. Leaving selecting mode also
        // drops every check.
        actionMode = null;
        enableExamsSelectingMode(false);
    }

    @AfterInject
    void afterInject() {
        // release builds of the full edition close when started without a launch key
        if (!SystemUtil.isDebugVersion(this) && Constants.IS_FULL_VERSION
                && launchKey == null) {
            finish();
        }
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);
        // A missing extra means the root, so the first screen needs no directory passed.
        if (currentExamFilesDir == null) {
            currentExamFilesDir = ExamFilesManager.getExamFilesRoot(this);
        }
        // The root keeps the default title and has no up arrow. A subfolder shows its own name,
        // and up simply finishes this instance.
        if (!isInRootExamFilesDirCurrently()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(currentExamFilesDir.getName());
        }
    }

    @OptionsItem(android.R.id.home)
    void homeItemClicked() {
        finish();
    }

    @OptionsItem(R.id.createExamCategory)
    void createExamCategoryItemClicked() {
        CreateExamCategoryDialog_.builder()
                .currentExamFilesDir(currentExamFilesDir)
                .build()
                .show(getSupportFragmentManager(), null);
    }

    @OptionsItem(R.id.addLocalFile)
    void addLocalFileItemClicked() {
        ActivityMediator.getInstance(this).startAddLocalFileActivity(currentExamFilesDir);
    }

    @OptionsItem(R.id.downloadFile)
    void downloadFileItemClicked() {
        ActivityMediator.getInstance(this).startPrivateExamKeyActivity(currentExamFilesDir);
    }

    @OptionsItem(R.id.preferences)
    void preferencesItemClicked() {
        ActivityMediator.getInstance(this).startPreferencesActivity();
    }

    @OptionsItem(R.id.sendFeedback)
    void sendFeedbackItemClicked() {
        ComposeFeedbackDialog_.builder()
                .build()
                .show(getSupportFragmentManager(), null);
    }

    @OptionsItem(R.id.about)
    void aboutItemClicked() {
        ActivityMediator.getInstance(this).startAboutActivity();
    }

    @ItemClick(R.id.examFiles)
    void examFilesListItemClicked(final File examFile) {
        // During selection the ListView itself toggles the row's check, so this only refreshes the
        // action menu.
        if (actionMode != null) {
            actionMode.invalidate();
        } else if (examFile.isDirectory()) {
            // The current license status is passed along with the folder to the next instance.
            ActivityMediator.getInstance(this).startExamFilesActivity(LicenseVerificationUtils.getLicenseStatus(this), examFile);
        } else {
            // Case study files aren't supported here.
            ExamFileReader reader = new ExamFileReader(examFile.getAbsolutePath());
            // Case-study files only raise a short toast and change nothing.
            if (!reader.isVceCaseStudy()) {
                // the task shows its wait dialog while the exam structure is read
                CurrentExamFileReaderHolder.getInstance().set(reader);
                // The reader is stored before the task starts so the task and the screens after it
                // find it in the holder.
                new GetExamStructureTask(this).execute();
            } else {
                Toast.makeText(this, R.string.notification_unsupportedExamFileType, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @ItemLongClick(R.id.examFiles)
    void examFilesListItemLongClicked(final int itemPosition) {
        // A long press while selecting does nothing. Otherwise the choice mode is set to multiple
        // and actionMode is assigned before performItemClick. As a result the click checks the
        // pressed row and the tap handler takes its selection branch, refreshing the menu.
        if (actionMode == null) {
            enableExamsSelectingMode(true);
            actionMode = startActionMode(this);
            viewHolder.examFiles.performItemClick(null, itemPosition, 0L);
        }
    }

    private boolean isInRootExamFilesDirCurrently() {
        if (currentExamFilesDir == null) {
            throw new IllegalStateException("Current exam files dir cannot be null at this method call.");
        }

        // File.equals compares abstract paths, so the root must be built the same way as the
        // stored directory for this to match.
        return currentExamFilesDir.equals(ExamFilesManager.getExamFilesRoot(this));
    }

    public void updateExamFilesList() {
        if (currentExamFilesDir == null) {
            throw new IllegalStateException("Current exam files dir cannot be null at this method call.");
        }

        List<File> examFiles = new ExamFilesHolder(currentExamFilesDir).getFiles();
        // An empty folder hides the list; getCheckedExamFiles then returns no entries because the
        // list is not visible.
        if (examFiles.isEmpty()) {
            viewHolder.examFiles.setVisibility(View.GONE);
            viewHolder.noExamFilesText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.noExamFilesText.setVisibility(View.GONE);
            viewHolder.examFiles.setVisibility(View.VISIBLE);
            // The list's state is saved before the adapter is swapped and restored after it,
            // keeping the scroll position. clearChoices then drops checks whose positions may now
            // point at different files.
            Parcelable examFilesListViewState = viewHolder.examFiles.onSaveInstanceState();
            viewHolder.examFiles.setAdapter(new ExamFilesAdapter(this, examFiles));
            viewHolder.examFiles.onRestoreInstanceState(examFilesListViewState);
            viewHolder.examFiles.clearChoices();
        }
        // The action menu is refreshed so its items match the cleared selection.
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    private void enableExamsSelectingMode(boolean enable) {
        // notifyDataSetChanged makes the rows redraw for the new choice mode.
        viewHolder.examFiles.setChoiceMode(enable ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        ((BaseAdapter) viewHolder.examFiles.getAdapter()).notifyDataSetChanged();

        // clear remaining checked items when leaving selecting mode
        if (!enable) {
            viewHolder.examFiles.clearChoices();
        }
    }

    private List<File> getCheckedExamFiles() {
        List<File> checkedExamFiles;
        // A hidden list means an empty folder, so there is nothing to check and an immutable empty
        // list is returned.
        if (viewHolder.examFiles.getVisibility() != View.VISIBLE) {
            checkedExamFiles = Collections.emptyList();
        } else {
            checkedExamFiles = new ArrayList<File>();
            SparseBooleanArray checkedItemPositions = viewHolder.examFiles.getCheckedItemPositions();
            ExamFilesAdapter examFilesAdapter = (ExamFilesAdapter) viewHolder.examFiles.getAdapter();
            // Every adapter position is walked, and the checked ones are kept in list order. For
            // example, checks at rows 0 and 3 of five give those two files. Rows never checked
            // read as false.
            for (int i = 0; i < examFilesAdapter.getCount(); i++) {
                if (checkedItemPositions.get(i)) {
                    checkedExamFiles.add(examFilesAdapter.getItem(i));
                }
            }
        }

        return checkedExamFiles;
    }

    /**
     * Fields are package-visible so the ViewInjector can assign them directly.
     */
    static class ViewHolder {
        @InjectView(R.id.examFiles)
        ListView examFiles;
        @InjectView(R.id.noExamFilesText)
        TextView noExamFilesText;
    }
}
