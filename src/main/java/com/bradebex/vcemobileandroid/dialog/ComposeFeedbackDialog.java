/*
 * Shows a dialog with a multi-line text field. Send starts a SendFeedbackTask with the typed text,
 * and when the task completes a long toast says whether the feedback was sent. Cancel only closes
 * the dialog.
 */
package com.bradebex.vcemobileandroid.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.asynctask.OnTaskCompletedListener;
import com.bradebex.vcemobileandroid.asynctask.SendFeedbackTask;
import com.googlecode.androidannotations.annotations.EFragment;

/**
 * Takes the feedback text and sends it, then tells whether it was sent.
 */
@EFragment
public class ComposeFeedbackDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText feedbackEdit = new EditText(getActivity());
        feedbackEdit.setMinLines(4);
        feedbackEdit.setHint(R.string.composeFeedback_hint);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.composeFeedback_title)
                .setView(feedbackEdit)
                .setPositiveButton(R.string.msgBoxButton_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is taken while the fragment is still attached; the dialog
                        // closes on the press, and getActivity() may give null by the time the
                        // task reports back.
                        final Context context = getActivity();
                        // The text is read once, at the press, and the task is started from the
                        // main thread.
                        new SendFeedbackTask(context, feedbackEdit.getText().toString())
                                .setOnTaskCompletedListener(new OnTaskCompletedListener<Boolean>() {
                                    @Override
                                    public void onTaskCompleted(Boolean taskResult, Object resultData) {
                                        // True picks the sent message and false the not-sent one;
                                        // resultData is not used.
                                        Toast.makeText(context, taskResult ? R.string.notification_feedbackSent
                                                : R.string.notification_feedbackNotSent, Toast.LENGTH_LONG).show();
                                    }
                                })
                                .execute();
                    }
                })
                .setNegativeButton(R.string.msgBoxButton_cancel, null)
                .create();
    }
}
