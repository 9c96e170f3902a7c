/*
 * Asks for a name in a single-line field and, on OK, makes a folder of that name directly inside
 * currentExamFilesDir. On success it asks the hosting ExamFilesActivity to reload its list, so
 * this dialog only works over that activity. On any failure it shows a toast and changes nothing.
 */
package com.bradebex.vcemobileandroid.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;

import java.io.File;

/**
 * Asks for a name and makes a new category folder in the shown exam files folder.
 */
@EFragment
public class CreateExamCategoryDialog extends DialogFragment {
    /**
     * Filled from the fragment arguments by the annotation library's generated subclass; it is the
     * folder the new category goes into.
     */
    @FragmentArg
    File currentExamFilesDir;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.createExamCategory_title)
                .setView(nameEdit)
                .setPositiveButton(R.string.msgBoxButton_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name made only of spaces counts as empty and is refused.
                        String name = nameEdit.getText().toString().trim();
                        // An empty name, or one already in the folder, makes nothing.
                        if (name.length() == 0 || !new File(currentExamFilesDir, name).mkdir()) {
                            // mkdir also returns false when the parent is missing or can't be
                            // written, and all these cases share this one message.
                            Toast.makeText(getActivity(), R.string.notification_failedToCreateExamCategory, Toast.LENGTH_LONG).show();
                        } else {
                            ((ExamFilesActivity) getActivity()).updateExamFilesList();
                        }
                    }
                })
                .setNegativeButton(R.string.msgBoxButton_cancel, null)
                .create();
    }
}
