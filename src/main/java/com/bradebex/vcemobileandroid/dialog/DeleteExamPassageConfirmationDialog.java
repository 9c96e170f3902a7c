/*
 * Confirms deletion of a saved exam passage whose id is passed in the arguments. On Yes, the
 * passage is looked up by that id. If it is found, it is deleted and the host activity is told
 * through OnExamPassageDeletedListener. The host activity must implement that interface, or the
 * cast fails.
 */
package com.bradebex.vcemobileandroid.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.database.ExamPassage;

public class DeleteExamPassageConfirmationDialog extends DialogFragment {
    private static final String EXTRA_EXAM_PASSAGE_ID = "exam_passage_id";

    public static DeleteExamPassageConfirmationDialog newInstance(ExamPassage examPassage) {
        DeleteExamPassageConfirmationDialog dlg = new DeleteExamPassageConfirmationDialog();
        Bundle args = new Bundle();
        args.putLong(EXTRA_EXAM_PASSAGE_ID, examPassage.getId());
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirmationTitle_deletePassage)
                .setMessage(R.string.confirmationText_deletePassage)
                .setPositiveButton(R.string.msgBoxButton_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExamPassage examPassage = ExamPassage.findById(getActivity(),
                                ExamPassage.class,
                                getArguments().getLong(EXTRA_EXAM_PASSAGE_ID));
                        // When the lookup finds nothing, neither the deletion nor the listener
                        // callback runs.
                        if (examPassage != null) {
                            examPassage.delete();
                            ((OnExamPassageDeletedListener)getActivity()).onExamPassageDeleted();
                        }
                    }
                })
                .setNegativeButton(R.string.msgBoxButton_cancel, null)
                .create();
    }


    /**
     * Callback implemented by the host activity. It fires only after a passage was found and
     * deleted, so the activity can refresh what it shows.
     */
    public interface OnExamPassageDeletedListener {
        public void onExamPassageDeleted();
    }

}
