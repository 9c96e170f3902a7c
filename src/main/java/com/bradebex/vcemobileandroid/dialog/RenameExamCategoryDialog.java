/*
 * Asks for a new name for a category folder, pre-filled with the current one, and renames the
 * folder inside its own parent. Success makes the hosting ExamFilesActivity reload its list. An
 * empty name, a taken name or a failed rename shows a toast and leaves the folder as it was.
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
 * Asks for a new name of a category folder and renames it in place.
 */
@EFragment
public class RenameExamCategoryDialog extends DialogFragment {
    /**
     * Filled from the fragment arguments by the annotation library's generated subclass; the
     * folder being renamed.
     */
    @FragmentArg
    File examCategory;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText nameEdit = new EditText(getActivity());
        nameEdit.setSingleLine();
        // Pre-filled with the current name, so pressing OK without editing resolves to the folder
        // itself, which exists() finds, and the rename is refused.
        nameEdit.setText(examCategory.getName());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.renameExamCategory_title)
                .setView(nameEdit)
                .setPositiveButton(R.string.msgBoxButton_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameEdit.getText().toString().trim();
                        // Resolved against the old folder's parent, so a plain name keeps the
                        // folder where it is.
                        File renamed = new File(examCategory.getParentFile(), name);
                        // An empty name, or one already in the folder, renames nothing.
                        if (name.length() == 0 || renamed.exists() || !examCategory.renameTo(renamed)) {
                            // Also shown when renameTo returns false, so a failed rename gives the
                            // same message as a refused name.
                            Toast.makeText(getActivity(), R.string.notification_failedToRenameExamCategory, Toast.LENGTH_LONG).show();
                        } else {
                            ((ExamFilesActivity) getActivity()).updateExamFilesList();
                        }
                    }
                })
                .setNegativeButton(R.string.msgBoxButton_cancel, null)
                .create();
    }
}
