/*
 * Loads the structure of the exam file held by CurrentExamFileReaderHolder behind an
 * indeterminate, non-cancelable dialog, then opens the exam modes screen. In the background it
 * preparses the held reader and computes a checksum of its file with FileSystemUtil. It then
 * stores the Exam found or created for that checksum in CurrentExamHolder. The reader must
 * therefore be set before execute is called.
 */
package com.bradebex.vcemobileandroid.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ActivityMediator;
import com.bradebex.vcemobileandroid.database.Exam;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;

import java.io.File;

public class GetExamStructureTask extends AsyncTask<Void, Void, Void> {
    private final Context mContext;
    private ProgressDialog mProgressDialog;


    public GetExamStructureTask(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(mContext.getString(R.string.notification_waitWhileLoading));
        mProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {

        CurrentExamFileReaderHolder.getInstance()
                .get()
                .preparse();

        File examFile = CurrentExamFileReaderHolder.getInstance()
                .get()
                .getExamFile();

        String examFileHash = FileSystemUtil.getFileCustomCrc(examFile);
        CurrentExamHolder.getInstance()
                .set(Exam
                        .findOrCreateByChecksum(
                                mContext.getApplicationContext(),
                                examFileHash
                        )
                );

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Any exception from dismiss is ignored so that navigation to the exam modes screen still
        // happens.
        try {
            mProgressDialog.dismiss();
        } catch (Exception ignore) {
        }
        // This runs only after the background step has stored the current exam.
        ActivityMediator.getInstance(mContext).startExamModesActivity();
    }
}
