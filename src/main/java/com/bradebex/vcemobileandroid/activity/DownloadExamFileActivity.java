/*
 * Looks up a private exam by its key, shows its title, date and size, and then downloads the file
 * into the category directory or opens it if it is already there. On first start
 * GetPrivateExamDetailsTask fetches the meta info. Its JSON answer is kept as text in saved state
 * and parsed again on each read. A DownloadThread writes the file and reports progress, failure or
 * completion to the activity it is attached to. It is passed to the recreated activity as the
 * non-configuration instance and attached to it again by downloadExamFile.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.asynctask.GetExamStructureTask;
import com.bradebex.vcemobileandroid.asynctask.GetPrivateExamDetailsTask;
import com.bradebex.vcemobileandroid.asynctask.OnTaskCompletedListener;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_download_exam_file)
public class DownloadExamFileActivity extends VceMobileActivity implements
		OnTaskCompletedListener<Boolean> {

	/**
	 * Buffer size for each read; every read of up to this many bytes triggers one progress update.
	 */
	private static final int DOWNLOAD_BLOCK_SIZE = 1024;
	/**
	 * Handed to the recreated activity as its non-configuration instance: the saved state can't
	 * hold it, as it holds this activity.
	 */
	DownloadThread downloadThread;
	/**
	 * Set by the cancel button; the download thread checks it before writing each block.
	 */
	@InstanceState
	AtomicBoolean downloadCancelled = new AtomicBoolean(false);
	/**
	 * Set by the download thread when it ends, successfully or not. Together with the cancel flag
	 * it tells whether a thread is still working.
	 */
	@InstanceState
	AtomicBoolean downloadFinished = new AtomicBoolean(false);
	/**
	 * The meta info JSON text the server answered, kept as text so it survives recreation.
	 */
	@InstanceState
	String examFileMetaInfo;
	@Extra("current_exam_category_directory")
	File currentExamFilesDir;
	@Extra("private_exam_key")
	String examKey;
	/**
	 * Filled by Views.inject in afterViews; its fields are null before that.
	 */
	private final ViewHolder viewHolder = new ViewHolder();

	@Override
	public void onTaskCompleted(Boolean taskResult, Object resultData) {
		// A false result means the key was rejected, so a toast is shown and the screen closes;
		// resultData is used only on success.
		if (!taskResult) {
			Toast.makeText(this, R.string.confirmationText_invalidPrivateExamKey, Toast.LENGTH_LONG).show();
			finish();
		} else {
			this.examFileMetaInfo = resultData.toString();
			examFileMetaInfoLoaded();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns the thread, or null, so the next instance can pick it up in afterViews.
		return downloadThread;
	}

	@AfterViews
	void afterViews() {
		Views.inject(viewHolder, this);
		// Null on a fresh start; after a configuration change it is the thread that was still
		// running.
		downloadThread = (DownloadThread) getLastCustomNonConfigurationInstance();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The meta info is null only until the task first succeeds. After recreation the saved
		// text is reused and no new request is made.
		if (examFileMetaInfo == null) {
			new GetPrivateExamDetailsTask(this, examKey).setOnTaskCompletedListener(this).execute();
		} else {
			examFileMetaInfoLoaded();
		}
	}

	@OptionsItem(android.R.id.home)
	void homeItemClicked() {
		finish();
	}

	@Click(R.id.downloadExam)
	void downloadExamButtonClicked() {
		viewHolder.downloadExam.setVisibility(View.GONE);
		viewHolder.openExam.setVisibility(View.GONE);

		// The bar's maximum is the server's filesize; optInt gives 0 if the field is missing.
		viewHolder.downloadProgress.setMax(getMetaInfo().optInt("filesize"));
		viewHolder.downloadProgress.setProgress(0);
		viewHolder.downloadExamContainer.setVisibility(View.VISIBLE);

		downloadCancelled.set(false);
		downloadExamFile();
	}

	@Click(R.id.cancelDownload)
	void cancelDownloadButtonClicked() {
		// Only raises the flag. The thread sees it on its next read, deletes the partial file and
		// ends through its success path. That redraw then shows Download again, because the file
		// is gone.
		downloadCancelled.set(true);
	}

	@Click(R.id.openExam)
	void openExamButtonClicked() {
		File examFile;
		try {
			examFile = getExamFile();
		} catch (IOException ioException) {
			Toast.makeText(this, R.string.notification_invalidExamFile, Toast.LENGTH_LONG).show();
			return;
		}

		// Opened as a tap on the file in the exam files list opens it.
		ExamFileReader reader = new ExamFileReader(examFile.getAbsolutePath());
		// Case-study files are refused with a toast. Any other file becomes the current reader,
		// its structure is loaded and this screen closes.
		if (!reader.isVceCaseStudy()) {
			CurrentExamFileReaderHolder.getInstance().set(reader);
			new GetExamStructureTask(this).execute();
			finish();
		} else {
			Toast.makeText(this, R.string.notification_unsupportedExamFileType, Toast.LENGTH_SHORT).show();
		}
	}

	@UiThread
	void publishDownloadProgress(int totalBytes) {
		viewHolder.downloadProgress.setProgress(totalBytes);
	}

	@UiThread
	void downloadFailed() {
		Toast.makeText(this, R.string.notification_downloadFailed, Toast.LENGTH_LONG).show();
		finish();
	}

	@UiThread
	void examFileMetaInfoLoaded() {
		setResult(RESULT_OK);
		viewHolder.progressIndicator.setVisibility(View.GONE);
		viewHolder.contentContainer.setVisibility(View.VISIBLE);
		viewHolder.downloadExamContainer.setVisibility(View.GONE);

		boolean examFileAlreadyExists = isExamFileAlreadyExists();
		viewHolder.downloadExam.setVisibility(examFileAlreadyExists ? View.GONE : View.VISIBLE);
		viewHolder.openExam.setVisibility(examFileAlreadyExists ? View.VISIBLE : View.GONE);

		viewHolder.examTitle.setText(getMetaInfo().optString("title"));
		viewHolder.addedDate.setText(getMetaInfo().optString("created_at"));
		viewHolder.fileSize.setText(FileSystemUtil.getHumanReadableFilesize(getMetaInfo().optInt("filesize")));

		// A download still running from before the activity was recreated: show its progress again
		if (downloadThread != null && !downloadThread.isInterrupted() && !downloadCancelled.get() && !downloadFinished.get()) {
			// Reuses the button path: downloadExamFile sees the live thread and only attaches it
			// to this activity. The bar reads 0 until the next block is reported.
			downloadExamButtonClicked();
		}
	}

	/**
	 * Parsed again on every call; malformed text becomes an IllegalStateException.
	 */
	private JSONObject getMetaInfo() {
		try {
			return new JSONObject(examFileMetaInfo);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A name that fails the directory check counts as not existing.
	 */
	private boolean isExamFileAlreadyExists() {
		try {
			return getExamFile().exists();
		} catch (IOException ioException) {
			return false;
		}
	}

	private File getExamFile() throws IOException {
		// The name comes from the server. Its canonical path must lie inside the directory: with
		// directory /data/exams, the name "../x" resolves to /data/x, which fails the check and
		// throws.
		File examFile = new File(currentExamFilesDir, getMetaInfo().optString("filename"));
		String dirPath = currentExamFilesDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as /data/exams2/x from matching the prefix
		// /data/exams.
		String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		if (!examFile.getCanonicalPath().startsWith(dirPrefix)) {
			throw new IOException("Invalid exam file name: " + getMetaInfo().optString("filename"));
		}
		return examFile;
	}

	private void downloadExamFile() {
		// A new thread starts only if there is none, or if the old one was interrupted, cancelled
		// or has finished; a running thread is kept.
		if (downloadThread == null || downloadThread.isInterrupted() || downloadCancelled.get() || downloadFinished.get()) {
			downloadCancelled.set(false);
			downloadFinished.set(false);
			downloadThread = new DownloadThread();
			downloadThread.start();
		}
		// Without this, the callbacks of a thread carried over from a destroyed activity would
		// reach no screen.
		downloadThread.setDownloadExamFileActivity(this);
	}

	class DownloadThread extends Thread {
		/**
		 * Running byte total, written only by this thread and read by the progress callback.
		 */
		private int totalBytesCount;

		/**
		 * Weak, so the thread does not keep a closed activity in memory; setDownloadExamFileActivity
		 * reattaches it to the recreated one.
		 */
		private WeakReference<DownloadExamFileActivity> downloadExamFileActivityRef;

		@Override
		public void run() {
			File fileToDownload = null;
			try {
				fileToDownload = getExamFile();
				// try-with-resources closes both streams, even when a read or write throws.
				try (InputStream inputStream = new URL(getMetaInfo().optString("download_link")).openStream();
					 OutputStream outputStream = new FileOutputStream(fileToDownload)) {
					byte buffer[] = new byte[DOWNLOAD_BLOCK_SIZE];
					int bytesCount;
					while ((bytesCount = inputStream.read(buffer)) != -1) {
						if (downloadCancelled.get()) {
							// The partial file is removed. The loop then leaves, so the success
							// path below still runs.
							fileToDownload.delete();
							break;
						}
						outputStream.write(buffer, 0, bytesCount);
						// Reads of 1024, 1024 and 300 bytes report 1024, 2048 and 2348.
						totalBytesCount += bytesCount;

						executeCallback(new ParametrizedRunnable() {
							@Override
							protected void execute(DownloadExamFileActivity downloadExamFileActivity) {
								downloadExamFileActivity.publishDownloadProgress(totalBytesCount);
							}
						});
					}
				}
			} catch (IOException ioException) {
				// On any I/O error the partial file is removed, and the attached activity shows a
				// toast and closes.
				downloadFinished.set(true);
				if (fileToDownload != null) {
					fileToDownload.delete();
				}
				executeCallback(new ParametrizedRunnable() {
					@Override
					protected void execute(DownloadExamFileActivity downloadExamFileActivity) {
						downloadExamFileActivity.downloadFailed();
					}
				});
				return;
			}

			// Reached on completion and after a cancel.
			downloadFinished.set(true);
			executeCallback(new ParametrizedRunnable() {
				@Override
				protected void execute(DownloadExamFileActivity downloadExamFileActivity) {
					downloadExamFileActivity.examFileMetaInfoLoaded();
				}
			});
		}

		private void setDownloadExamFileActivity(DownloadExamFileActivity downloadExamFileActivity) {
			this.downloadExamFileActivityRef = new WeakReference<DownloadExamFileActivity>(downloadExamFileActivity);
		}

		// Runs the callback only while the attached activity is still alive
		private void executeCallback(ParametrizedRunnable parametrizedRunnable) {
			// Callbacks are dropped before the first attach and after the attached activity has
			// been collected.
			if (downloadExamFileActivityRef != null) {
				DownloadExamFileActivity downloadExamFileActivity = downloadExamFileActivityRef.get();
				if (downloadExamFileActivity != null) {
					parametrizedRunnable.setDownloadExamFileActivity(downloadExamFileActivity);
					// Runs on this thread; the activity methods it calls are @UiThread, so they
					// post their work to the UI thread.
					parametrizedRunnable.run();
				}
			}
		}

		/**
		 * A callback that receives the activity just before it runs, so each one acts on whichever
		 * activity is attached at that moment.
		 */
		private abstract class ParametrizedRunnable implements Runnable {
			private DownloadExamFileActivity downloadExamFileActivity;

			protected abstract void execute(DownloadExamFileActivity downloadExamFileActivity);

			@Override
			public void run() {
				if (downloadExamFileActivity != null) {
					execute(downloadExamFileActivity);
				}
			}

			private void setDownloadExamFileActivity(DownloadExamFileActivity downloadExamFileActivity) {
				this.downloadExamFileActivity = downloadExamFileActivity;
			}
		}
	}

	/**
	 * Filled through the view injector, which sets these package-private fields directly.
	 */
	static class ViewHolder {
		@InjectView(R.id.contentContainer)
		LinearLayout contentContainer;
		@InjectView(R.id.examTitle)
		TextView examTitle;
		@InjectView(R.id.downloadExamContainer)
		LinearLayout downloadExamContainer;
		@InjectView(R.id.downloadProgress)
		ProgressBar downloadProgress;
		@InjectView(R.id.downloadExam)
		Button downloadExam;
		@InjectView(R.id.openExam)
		Button openExam;
		@InjectView(R.id.addedDate)
		TextView addedDate;
		@InjectView(R.id.fileSize)
		TextView fileSize;
		@InjectView(R.id.progressIndicator)
		ProgressBar progressIndicator;
	}
}
