/*
 * Lets the user browse external storage, pick files and folders, and send the readable exam files
 * among them to a copy screen. Tapping a folder descends, tapping the leading null row goes up,
 * and a long press starts a multiple-choice action mode in which taps only toggle checks and
 * refresh the Add item. On Add, the checked entries are walked recursively, each file a reader
 * accepts is mapped from a destination under currentExamFilesDir to its source, the needed
 * subfolders are created, and the map is passed to AddLocalFilesProgressActivity before this
 * screen finishes.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Environment;
import android.os.Parcelable;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.Views;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.list.AddLocalFilesAdapter;
import com.bradebex.vcemobileandroid.app.BaseActivity;
import com.bradebex.vcemobileandroid.exam.ExamFile;
import com.bradebex.vcemobileandroid.reader.Reader;
import com.bradebex.vcemobileandroid.reader.ReaderFactory;
import com.bradebex.vcemobileandroid.reader.ReadingCancelledException;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ItemLongClick;
import com.googlecode.androidannotations.annotations.OptionsItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@EActivity(R.layout.activity_add_local_files)
public class AddLocalFilesActivity extends BaseActivity implements ActionMode.Callback {
    /**
     * Non-null only while the selection action mode is shown; item clicks branch on it.
     */
    private ActionMode actionMode;
    /**
     * Kept in saved instance state so the browsed folder survives recreation; null on a first
     * launch until afterInject sets it.
     */
    @InstanceState ExamFile currentDir;
    /**
     * Destination root for copies: every target in the map and every created folder lies beneath
     * its file.
     */
    @Extra ExamFile currentExamFilesDir;
    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Browsing stops at this folder; while it is shown, the up row is left out.
     */
    private final ExamFile rootDirectory = new ExamFile(Environment.getExternalStorageDirectory());

    @AfterInject
    void afterInject() {
        // Runs after saved state is restored, so a restored folder is kept and only a fresh start
        // falls back to the storage root.
        if (currentDir == null) {
            currentDir = rootDirectory;
        }
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateFileList();
    }

    @OptionsItem(android.R.id.home)
    void homeItemClicked() {
        finish();
    }

    @ItemClick(R.id.files)
    void filesItemClicked(int position) {
        // In selection mode the ListView has already toggled the row's check; invalidating makes
        // onPrepareActionMode re-evaluate whether Add is enabled.
        if (actionMode != null) {
            actionMode.invalidate();
            return;
        }

        AddLocalFilesAdapter adapter = (AddLocalFilesAdapter) viewHolder.files.getAdapter();

        ExamFile file = adapter.getItem(position);
        // A null item is the up row that updateFileList puts at position 0.
        if (file == null) {
            currentDir = currentDir.getParent();
            updateFileList();
        } else if (file.isDirectory()) {
            currentDir = file;
            updateFileList();
        } else {
            // getChildAt takes an index among the visible rows, so the adapter position is offset
            // by the first visible one; e.g. position 12 with row 10 at the top is child 2.
            View view = viewHolder.files.getChildAt(position - viewHolder.files.getFirstVisiblePosition());
            view.performLongClick();
        }
    }

    @ItemLongClick(R.id.files)
    void filesItemLongClicked(int position) {
        if (actionMode == null) {
            // Choice mode has to be multiple before the click below, so that the click toggles a
            // check.
            enableFilesSelectingMode(true);
            actionMode = startActionMode(this);

            // This click checks the pressed row and, through filesItemClicked, refreshes the Add
            // item of the new mode.
            viewHolder.files.performItemClick(null, position, 0);
        }
    }

    private void updateFileList() {
        // The children are copied into a new list so the up row can be inserted without touching
        // the folder's own collection.
        List<ExamFile> files = new ArrayList<>(currentDir.getChildren().asCollection());

        if (!isRootDirectory()) {
            // Every folder except the storage root gets a null up row at position 0.
            files.add(0, null);
        }

        // The list's state is captured before the adapter is replaced and reapplied after, so the
        // scroll position can carry over where the new contents allow.
        Parcelable state = viewHolder.files.onSaveInstanceState();

        viewHolder.files.setAdapter(new AddLocalFilesAdapter(this, files));

        viewHolder.files.onRestoreInstanceState(state);
    }

    private boolean isRootDirectory() {
        return rootDirectory.equals(currentDir);
    }

    private void enableFilesSelectingMode(boolean enabled) {
        viewHolder.files.setChoiceMode(enabled ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        ((BaseAdapter) viewHolder.files.getAdapter()).notifyDataSetChanged();

        if (!enabled) {
            // Leaving selection drops every check, so the next action mode starts with nothing
            // selected.
            viewHolder.files.clearChoices();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.add_local_file_context_menu, menu);
        mode.setTitle(getSupportActionBar().getTitle());

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Add is enabled only when at least one real file or folder is checked; the up row alone
        // leaves it disabled.
        menu.findItem(R.id.add).setEnabled(!getCheckedExamFiles().isEmpty());
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.add:
                AddLocalFilesProgressActivity_.intent(this)
                        .filesMap(prepareFileList())
                        .start();

                // This screen closes as soon as the copy screen is started, so going back from the
                // copy screen skips it.
                finish();
                consumed = true;
                break;
        }

        // Any other item is not consumed here, so false is returned.
        return consumed;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends; clearing actionMode makes taps browse folders again.
        enableFilesSelectingMode(false);
        actionMode = null;
    }

    private Collection<ExamFile> getCheckedExamFiles() {
        Collection<ExamFile> files = new ArrayList<ExamFile>();

        AddLocalFilesAdapter adapter = (AddLocalFilesAdapter) viewHolder.files.getAdapter();
        SparseBooleanArray checkedItemPositions = viewHolder.files.getCheckedItemPositions();

        for (int i = 0; i < adapter.getCount(); i++) {
            // The parent-directory row holds no file, so it is never added, even when checked.
            if (checkedItemPositions.get(i) && adapter.getItem(i) != null) {
                files.add(adapter.getItem(i));
            }
        }

        return files;
    }

    private Collection<File> getCheckedFiles() {
        Collection<File> files = new ArrayList<File>();

        Collection<ExamFile> examFiles = getCheckedExamFiles();
        for (ExamFile examFile : examFiles) {
            files.add(examFile.getFile());
        }

        return files;
    }

    /**
     * Folders are created here, before the copy screen starts, so each target's parent exists when
     * its copy begins.
     */
    private Map<File, File> prepareFileList() {
        Collection<File> selectedFiles = getCheckedFiles();

        Pair<Collection<String>, Map<File, File>> fileListData = enumFiles(selectedFiles);
        Collection<String> directories = fileListData.first;
        Map<File, File> files = fileListData.second;

        createDirectoryStructure(directories);

        return files;
    }

    private void createDirectoryStructure(Iterable<String> directories) {
        for (String dirPath : directories) {
            // Paths are relative to the destination root and listed parents first; e.g. folder A
            // holding folder B yields "A" then "A/B", so mkdir, which makes only the last level,
            // succeeds each time.
            File directory = new File(currentExamFilesDir.getFile(), dirPath);
            if (!directory.exists()) {
                directory.mkdir();
            }
        }
    }

    /**
     * Folders go to the recursive overload; a loose file is kept only if the reader factory
     * returns a reader for it, which is closed at once because it serves only as a format check,
     * and it lands directly under the destination root.
     */
    private Pair<Collection<String>, Map<File, File>> enumFiles(Iterable<File> selectedFiles) {
        Collection<String> directories = new ArrayList<String>();
        Map<File, File> files = new HashMap<File, File>();

        for (File selectedFile : selectedFiles) {
            if (selectedFile.isDirectory()) {
                Pair<Collection<String>, Map<File, File>> fileListData = enumFiles(selectedFile);
                directories.addAll(fileListData.first);
                files.putAll(fileListData.second);
            } else {
                try {
                    Reader reader = ReaderFactory.getInstance().instantiate(selectedFile);
                    if (reader != null) {
                        reader.close();

                        // Keys are destinations, so two chosen files with the same name share one
                        // entry and the later one replaces the earlier.
                        files.put(new File(currentExamFilesDir.getFile(), selectedFile.getName()), selectedFile);
                    }
                } catch (ReadingCancelledException e) {
                    // A cancellation during this check is rethrown unchecked, which ends the Add
                    // action.
                    throw new RuntimeException("Validate operation cannot be cancelled while files enumerating.");
                }
            }
        }

        return new Pair<Collection<String>, Map<File, File>>(directories, files);
    }

    private Pair<Collection<String>, Map<File, File>> enumFiles(File selectedDir) {
        // A chosen folder starts with an empty parent path, so its relative path is just its name.
        return enumFiles(selectedDir, "");
    }

    private Pair<Collection<String>, Map<File, File>> enumFiles(File selectedDir, String parentDirPath) {
        // e.g. parent "A" and folder "B" give "A/B" with the platform separator; an empty parent
        // gives just "B".
        String dirPath = (parentDirPath.length() == 0 ? "" : parentDirPath + File.separator) + selectedDir.getName();

        List<String> directories = new ArrayList<String>();
        Map<File, File> files = new HashMap<File, File>();

        // The folder is listed before anything found inside it, keeping parents ahead of children.
        directories.add(dirPath);

        // listFiles() returns null for a directory that cannot be read; it adds nothing.
        File[] dirFiles = selectedDir.listFiles();
        for (File file : dirFiles != null ? dirFiles : new File[0]) {
            if (file.isDirectory()) {
                Pair<Collection<String>, Map<File, File>> fileListData = enumFiles(file, dirPath);
                directories.addAll(fileListData.first);
                files.putAll(fileListData.second);
            } else {
                try {
                    Reader reader = ReaderFactory.getInstance().instantiate(file);
                    if (reader != null) {
                        reader.close();

                        // The file keeps its place in the mirrored tree; e.g. file x inside A/B
                        // maps to A/B/x under the destination root.
                        File targetFile = new File(currentExamFilesDir.getFile(), dirPath + File.separator + file.getName());
                        files.put(targetFile, file);
                    }
                } catch (ReadingCancelledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        return new Pair<Collection<String>, Map<File, File>>(directories, files);
    }

    static final class ViewHolder {
        @InjectView(R.id.files) ListView files;
    }
}
