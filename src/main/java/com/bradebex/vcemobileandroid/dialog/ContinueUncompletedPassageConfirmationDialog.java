/*
 * Asks the user to confirm resuming an unfinished exam passage. Only the passage id travels in the
 * fragment arguments. When Yes is pressed, the passage is looked up again by that id, wrapped in a
 * new ExamManager, placed in the shared CurrentExamManagerHolder, and the question activity is
 * then started through ActivityMediator. Cancel only closes the dialog.
 */
package com.bradebex.vcemobileandroid.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ActivityMediator;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;

public class ContinueUncompletedPassageConfirmationDialog extends DialogFragment {

    /**
     * Argument key under which newInstance stores the passage id as a long.
     */
    private static final String EXTRA_PASSAGE_ID = "passage_id";

    public static ContinueUncompletedPassageConfirmationDialog newInstance(ExamPassage examPassage) {
        ContinueUncompletedPassageConfirmationDialog dlg = new ContinueUncompletedPassageConfirmationDialog();
        Bundle args = new Bundle();
        // Only the id is kept, so the Bundle holds a plain long and the passage record is read
        // fresh when the user confirms.
        args.putLong(EXTRA_PASSAGE_ID, examPassage.getId());
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirmationText_continueExamPassage)
                .setPositiveButton(R.string.msgBoxButton_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // get exam passage object
                        ExamPassage examPassage = ExamPassage.findById(getActivity().getApplicationContext(),
                                ExamPassage.class,
                                getArguments().getLong(EXTRA_PASSAGE_ID));

                        // start continue passage activity
                        ExamManager examManager = new ExamManager(getActivity(), examPassage);
                        // The manager is placed in the holder before the question activity is
                        // started on the next statement, so this order is kept.
                        CurrentExamManagerHolder.getInstance().set(examManager);
                        ActivityMediator.getInstance(getActivity())
                                .startQuestionActivity();
                    }
                })
                .setNegativeButton(R.string.msgBoxButton_cancel, null)
                .create();
    }
}
