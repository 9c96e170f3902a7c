/*
 * Copies a batch of files while showing progress for the current file and for the whole batch, and
 * closes the screen with a toast on success, failure, lack of space or cancel. The worker thread
 * reports each event to a DefaultProgressTracker, which keeps only the latest state and forwards
 * it to the attached CustomProgressTracker. Attaching replays that state, so a newly attached
 * activity shows current progress at once. Back, up and the cancel button all interrupt the
 * thread, which stops between chunks and deletes the partly written file.
 */
package com.bradebex.vcemobileandroid.activity;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.OptionsItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Copies every filesMap entry from source (value) to destination (key) on a background thread. The
 * thread is handed to a recreated activity as its non-configuration instance, so that activity
 * reattaches to it instead of starting again; one restored after its process was killed copies
 * again.
 */
@EActivity(R.layout.activity_add_local_files_progress)
public class AddLocalFilesProgressActivity extends VceMobileActivity {
    /**
     * Keys are destinations and values are sources; FileOutputStream does not create missing
     * parent folders, so these must already exist.
     */
    @Extra Map<File, File> filesMap;
    /**
     * Set in afterViews and passed to the next instance on a configuration change through
     * onRetainCustomNonConfigurationInstance.
     */
    AddFilesThread thread;
    private final ViewHolder viewHolder = new ViewHolder();

    @Override
    public void onBackPressed() {
        performCancelOperation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return thread;
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);
        // Null on a first start or after the process was restarted; otherwise it is the running or
        // finished thread of the previous instance.
        thread = (AddFilesThread) getLastCustomNonConfigurationInstance();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only the first creation starts a thread. After recreation the handed-on thread gets a
        // fresh tracker bound to this instance.
        if (thread == null) {
            thread = new AddFilesThread(this, filesMap);
            thread.start();
        }

        // Attaching replays the latest state, so if the copy finished during recreation the new
        // instance still gets onCompleted and closes.
        thread.setProgressTracker(new CustomProgressTracker());
    }

    @OptionsItem(android.R.id.home)
    void homeItemClicked() {
        performCancelOperation();
    }

    @Click(R.id.cancel)
    void cancelButtonClicked() {
        performCancelOperation();
    }

    private void performCancelOperation() {
        // interrupt only sets a flag; the thread checks it before each file and after each read,
        // so copying stops at the next chunk, not instantly.
        thread.interrupt();

        // The screen closes at once without waiting for the thread to notice.
        Toast.makeText(this, R.string.notification_operationCancelled, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * The context is held weakly, so the thread keeps no strong reference to the activity.
     */
    static class AddFilesThread extends Thread {
        /**
         * Bytes read per step; each step reports progress and checks for interrupt.
         */
        private static final int BUFFER_SIZE = 2048;

        /**
         * Shared between threads: the worker writes events into it and each activity instance
         * attaches its own display to it.
         */
        private final DefaultProgressTracker defaultProgressTracker = new DefaultProgressTracker();
        private final WeakReference<Context> contextRef;
        private final Map<File, File> files;

        AddFilesThread(Context context, Map<File, File> files) {
            super();

            contextRef = new WeakReference<Context>(context);
            this.files = files;
        }

        @Override
        public void run() {
            // The whole batch is checked up front; if the summed source sizes exceed free space,
            // nothing is copied.
            if (isEnoughStorageFreeSpace()) {
                // A list fixes the order so fileNumber indexes it; the reported file number is
                // one-based, e.g. the third of five files reports 3 of 5.
                List<Map.Entry<File, File>> entries = new ArrayList<Map.Entry<File, File>>(files.entrySet());

                for (int fileNumber = 0; fileNumber < entries.size(); fileNumber++) {
                    if (isInterrupted()) {
                        return;
                    }

                    Map.Entry<File, File> entry = entries.get(fileNumber);
                    File destFile = entry.getKey();
                    File srcFile = entry.getValue();

                    // Reported before copying with zero bytes, so the file count advances even for
                    // an empty file, whose read loop reports nothing.
                    defaultProgressTracker.onProgressChanged(entries.size(), fileNumber + 1, (int) srcFile.length(), 0);

                    if (destFile.exists()) {
                        // An existing destination is removed and then written anew.
                        destFile.delete();
                    }

                    try (InputStream input = new FileInputStream(srcFile);
                         OutputStream output = new FileOutputStream(destFile)) {
                        int alreadyAdded = 0;
                        int count;
                        byte buffer[] = new byte[BUFFER_SIZE];

                        while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                            if (isInterrupted()) {
                                // The streams are closed by hand before the partial file is
                                // deleted; the close that try-with-resources performs on return
                                // then finds them already closed.
                                output.flush();
                                output.close();

                                input.close();

                                if (destFile.exists()) {
                                    destFile.delete();
                                }

                                return;
                            }

                            output.write(buffer, 0, count);

                            // Counts bytes of this file only; e.g. a 5000-byte file reports 2048,
                            // 4096, then 5000.
                            alreadyAdded += count;

                            defaultProgressTracker.onProgressChanged(entries.size(), fileNumber + 1, (int) srcFile.length(),
                                    alreadyAdded);
                        }
                    } catch (IOException e) {
                        // The batch stops, and the partial destination file is removed.
                        destFile.delete();
                        defaultProgressTracker.onFailed();
                        return;
                    }
                }

                // Reached only when every entry was copied without interrupt or error.
                defaultProgressTracker.onCompleted();
            } else {
                defaultProgressTracker.onInsufficientStorageFreeSpace();
            }
        }

        public void setProgressTracker(ProgressTracker progressTracker) {
            defaultProgressTracker.setProgressTracker(progressTracker);
        }

        /**
         * Sums all source lengths and compares them with free space on external storage; e.g. 3 MB
         * free against 2.5 MB needed passes. If the context has been collected, no sizes are
         * checked and the result is true.
         */
        private boolean isEnoughStorageFreeSpace() {
            boolean isEnough = true;

            if (contextRef.get() != null) {
                long availableSpace = FileSystemUtil.getSdCardAvailableSpace();
                long neededSpace = 0L;
                for (Map.Entry<File, File> entry : files.entrySet()) {
                    File srcFile = entry.getValue();
                    neededSpace += srcFile.length();
                }

                isEnough = availableSpace >= neededSpace;
            }

            return isEnough;
        }
    }

    /**
     * Keeps the latest event so a tracker attached later can catch up; every public method is
     * synchronized because the worker thread reports while the UI thread attaches.
     */
    private static class DefaultProgressTracker implements ProgressTracker {

        /**
         * The tracker belongs to one activity instance. It is set again on every attach.
         */
        private ProgressTracker progressTracker;
        /**
         * None means nothing has happened yet, and a replay then forwards nothing.
         */
        private CurrentState currentState = CurrentState.None;
        /**
         * Only a ProgressChanged state carries data; every other state clears it.
         */
        private Object currentStateData;

        @Override
        public synchronized void onInsufficientStorageFreeSpace() {
            currentState = CurrentState.InsufficientStorageFreeSpace;
            currentStateData = null;

            recallListeners();
        }

        @Override
        public synchronized void onProgressChanged(int fileCount, int currentFile, int size, int alreadyAdded) {
            // Each event replaces the last, so only the newest progress is kept, not a history.
            ProgressChangedState progressChangedState = new ProgressChangedState();
            progressChangedState.fileCount = fileCount;
            progressChangedState.currentFile = currentFile;
            progressChangedState.size = size;
            progressChangedState.alreadyAdded = alreadyAdded;

            currentState = CurrentState.ProgressChanged;
            currentStateData = progressChangedState;

            recallListeners();
        }

        @Override
        public synchronized void onCompleted() {
            currentState = CurrentState.Completed;
            currentStateData = null;

            recallListeners();
        }

        @Override
        public synchronized void onFailed() {
            currentState = CurrentState.Failed;
            currentStateData = null;

            recallListeners();
        }

        /**
         * Synchronized with the events, so a replay never sees a state without its data.
         */
        public synchronized void setProgressTracker(ProgressTracker progressTracker) {
            this.progressTracker = progressTracker;

            recallListeners();
        }

        /**
         * Runs with the lock held, on the worker thread for events and on the attaching thread for
         * a replay, so the tracker must move UI work to the UI thread itself.
         */
        private void recallListeners() {
            if (progressTracker != null) {
                switch (currentState) {
                    case InsufficientStorageFreeSpace:
                        progressTracker.onInsufficientStorageFreeSpace();
                        break;
                    case ProgressChanged:
                        ProgressChangedState progressChangedState = (ProgressChangedState) currentStateData;
                        progressTracker.onProgressChanged(progressChangedState.fileCount, progressChangedState.currentFile,
                                progressChangedState.size, progressChangedState.alreadyAdded);
                        break;
                    case Completed:
                        progressTracker.onCompleted();
                        break;
                    case Failed:
                        progressTracker.onFailed();
                        break;
                }
            }
        }

        private enum CurrentState {
            None,
            InsufficientStorageFreeSpace,
            ProgressChanged,
            Completed,
            Failed
        }

        private static class ProgressChangedState {

            public int fileCount;
            public int currentFile;
            public int size;
            public int alreadyAdded;
        }
    }

    /**
     * Events the worker emits; DefaultProgressTracker stores them and CustomProgressTracker shows
     * them on screen.
     */
    private interface ProgressTracker {
        void onInsufficientStorageFreeSpace();

        void onProgressChanged(int fileCount, int currentFile, int size, int alreadyAdded);

        void onCompleted();

        void onFailed();
    }

    private class CustomProgressTracker implements ProgressTracker {
        /**
         * Milliseconds; progress updates closer together than this are dropped, while the other
         * events always pass.
         */
        private static final int PROGRESS_UPDATE_INTERVAL = 200;

        /**
         * Starts at 0, so the first progress update always passes.
         */
        private long lastProgressUpdateTime;

        @Override
        public void onInsufficientStorageFreeSpace() {
            // Every event other than progress shows a toast and closes the screen.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddLocalFilesProgressActivity.this, R.string.notification_insufficientFreeSpaceOnSdCard, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }

        @Override
        public void onProgressChanged(final int fileCount, final int currentFile, final int size, final int alreadyAdded) {
            long timestamp = System.currentTimeMillis();

            // e.g. with the last update at t=1000, one at t=1150 is dropped and one at t=1200 is
            // shown; a dropped update is not shown later.
            if (timestamp - lastProgressUpdateTime >= PROGRESS_UPDATE_INTERVAL) {
                lastProgressUpdateTime = timestamp;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Percent of the current file; e.g. 1024 of 4096 bytes gives 25. For a
                        // zero-byte file 0/0 is NaN, which Math.round turns into 0.
                        int currentProgressInPercents = Math.round(alreadyAdded / (float) size * 100);
                        viewHolder.currentProgressText.setText(getString(R.string.addLocalFilesProgress_currentProgress,
                                FileSystemUtil.getHumanReadableFilesize(alreadyAdded),
                                FileSystemUtil.getHumanReadableFilesize(size),
                                currentProgressInPercents));
                        viewHolder.currentProgressBar.setProgress(currentProgressInPercents);

                        // The file being copied counts as done; e.g. file 2 of 8 shows 25.
                        int totalProgressInPercents = Math.round(currentFile / (float) fileCount * 100);
                        viewHolder.totalProgressText.setText(getString(R.string.addLocalFilesProgress_totalProgress,
                                currentFile, fileCount));
                        viewHolder.totalProgressBar.setProgress(totalProgressInPercents);
                    }
                });
            }
        }

        @Override
        public void onCompleted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddLocalFilesProgressActivity.this, R.string.notification_addedSuccessfully, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }

        @Override
        public void onFailed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AddLocalFilesProgressActivity.this, R.string.notification_addingFile_ioException, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    static final class ViewHolder {
        @InjectView(R.id.currentProgressText) TextView currentProgressText;
        @InjectView(R.id.currentProgress) ProgressBar currentProgressBar;
        @InjectView(R.id.totalProgressText) TextView totalProgressText;
        @InjectView(R.id.totalProgress) ProgressBar totalProgressBar;
    }
}
