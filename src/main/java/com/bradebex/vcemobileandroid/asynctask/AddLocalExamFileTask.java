/*
 * Copies a chosen exam file into a destination file on a background thread while a non-cancelable
 * horizontal progress dialog tracks the bytes copied. The copy starts only after a free-space
 * check and after ExamFileReader accepts the source. The outcome is reported as a ResultValue
 * through the inherited completion listener. The dialog is created in onPreExecute, updated from
 * onProgressUpdate and dismissed in onPostExecute before the listener runs.
 */
package com.bradebex.vcemobileandroid.asynctask;

import android.app.ProgressDialog;
import android.content.Context;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AddLocalExamFileTask extends ResultableAsyncTask<Void, Integer, AddLocalExamFileTask.ResultValue> {

    private final File mSrcFile;
    private final File mDestFile;
    private ProgressDialog mProgressDialog;

    public AddLocalExamFileTask(Context context, File srcFile, File destFile) {
        super(context);
        mSrcFile = srcFile;
        mDestFile = destFile;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getContext().getString(R.string.notification_waitWhileAdding));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog maximum is the source length in bytes, so it matches the cumulative byte
        // counts published during the copy.
        mProgressDialog.setMax((int) mSrcFile.length());
        mProgressDialog.show();
    }

    @Override
    protected ResultValue doInBackground(Void... params) {

        if (FileSystemUtil.getSdCardAvailableSpace() < mSrcFile.length()) {
            return ResultValue.InsufficientFreeSpace;
        }

        ExamFileReader efr = new ExamFileReader(mSrcFile.getAbsolutePath());
        // The case-study test runs before the validity test, so such a file is reported as
        // unsupported rather than invalid.
        if (efr.isVceCaseStudy()) {
            return ResultValue.UnsupportedExamFile;
        }
        if (!efr.isValid()) {
            return ResultValue.InvalidExamFile;
        }

        try (InputStream inputStream = new FileInputStream(mSrcFile);
             OutputStream outputStream = new FileOutputStream(mDestFile)) {
            long addedBytesCount = 0;
            // This resource integer sets both the buffer size and how often progress is published:
            // with a block of 4 and a 10-byte file, the progress values go 4, 8, 10.
            int updateProgressFrequency = getContext().getResources().getInteger(R.integer.addingExamFile_blockSize);
            byte[] buffer = new byte[updateProgressFrequency];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {

                addedBytesCount += bytesRead;
                outputStream.write(buffer, 0, bytesRead);
                publishProgress((int) addedBytesCount);

            }
            return ResultValue.Success;

        } catch (FileNotFoundException ignored) {
            mDestFile.delete();
            return ResultValue.FileNotFound;
        } catch (IOException ioex) {
            mDestFile.delete();
            return ResultValue.IOException;
        }

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(ResultValue result) {
        try {
            mProgressDialog.dismiss();
        } catch (Exception ignore) {
        }
        super.onPostExecute(result);
    }

    public enum ResultValue {
        Success,
        InsufficientFreeSpace,
        InvalidExamFile,
        UnsupportedExamFile,
        FileNotFound,
        IOException
    }
}
