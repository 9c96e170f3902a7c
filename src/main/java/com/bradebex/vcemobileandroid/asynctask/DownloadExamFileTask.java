/*
 * Downloads an exam file described by a JSON object to a local file on a background thread,
 * showing a non-cancelable horizontal progress dialog. The object supplies the expected size as
 * "filesize" and the source address as "download_link". The task completes with true after a full
 * copy and false otherwise, and the base class hands that value to the listener.
 */
package com.bradebex.vcemobileandroid.asynctask;

import android.app.ProgressDialog;
import android.content.Context;

import com.bradebex.vcemobileandroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadExamFileTask extends ResultableAsyncTask<Void, Integer, Boolean> {

    private final JSONObject mExamJsonObject;
    private final File mDestFile;
    private ProgressDialog mProgressDialog;

    public DownloadExamFileTask(Context context, JSONObject examJsonObject, File destFile) {
        super(context);
        mExamJsonObject = examJsonObject;
        mDestFile = destFile;
    }

    @Override
    protected void onPreExecute() {
        try {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getContext().getString(R.string.notification_waitWhileDownloading));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // If "filesize" is missing or is not an int, the JSONException is swallowed and the
            // rest of this setup, including show, is skipped.
            mProgressDialog.setMax(mExamJsonObject.getInt("filesize"));
            mProgressDialog.show();
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A missing "download_link", a bad URL, or any network or write error lands in the catch
        // below, so every failure ends the same way.
        try (InputStream input = new URL(mExamJsonObject.getString("download_link")).openConnection().getInputStream();
             OutputStream output = new FileOutputStream(mDestFile)) {
            byte[] buffer =
                    new byte[getContext().getResources().getInteger(R.integer.addingExamFile_blockSize)];
            int totalDownloadedBytesCount = 0;
            int downloadedBytesCount;

            while ((downloadedBytesCount = input.read(buffer)) != -1) {
                totalDownloadedBytesCount += downloadedBytesCount;
                publishProgress(totalDownloadedBytesCount);
                output.write(buffer, 0, downloadedBytesCount);
            }
            return true;

        } catch (Exception ignored) {
        }
        // This line is reached only on failure: the streams are already closed here, and the
        // partial file is removed before false is returned.
        mDestFile.delete();
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            mProgressDialog.dismiss();
        } catch (Exception ignore) {
        }
        super.onPostExecute(result);
    }
}
