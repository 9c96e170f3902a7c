/*
 * Confirms and then deletes either one exam file or a whole category folder, passed as a
 * serializable File argument. The title, icon, message and toast text are each chosen by whether
 * the File is a directory. For a single file, the icon and display name come from ExamFileReader.
 * On Yes, folders are removed depth-first, and each exam file loses both the file on disk and its
 * matching Exam record. The host activity is then cast to ExamFilesActivity and asked to refresh
 * its list, so the dialog must be shown from that activity.
 */
package com.bradebex.vcemobileandroid.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.database.Exam;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;

import java.io.File;

public class DeleteExamFileConfirmationDialog extends DialogFragment {

    private static final String EXTRA_FILE = "file";
    
    public static DeleteExamFileConfirmationDialog newInstance(File file) {
       DeleteExamFileConfirmationDialog dlg = new DeleteExamFileConfirmationDialog();
       Bundle args = new Bundle();
       args.putSerializable(EXTRA_FILE, file);
       dlg.setArguments(args);
       return dlg;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final File file = (File) getArguments().getSerializable(EXTRA_FILE);
    	return new AlertDialog.Builder(getActivity())
			.setIcon(getDialogIconResId(file))
			.setTitle(getDialogTitleResId(file))
			.setMessage(getDialogMessage(file))
			.setPositiveButton(R.string.msgBoxButton_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The toast text is picked before deletion, because once the folder is gone
					// isDirectory returns false and a category would be reported as an exam.
					int notificationText = getNotificationText(file);
					delete(file);
					Toast.makeText(getActivity(), notificationText, Toast.LENGTH_SHORT).show();

                    ((ExamFilesActivity)getActivity()).updateExamFilesList();
                }

			})
			.setNegativeButton(R.string.msgBoxButton_no, null)
			.create();
    }
    
    /**
     * Recursive removal: a folder's children go first, since File.delete fails on a non-empty
     * directory. Then the folder itself is removed. For example, category/a.vce is deleted
     * together with its record, and only after that is category removed.
     */
    private void delete(File file) {
    	if (file.isDirectory()) {
    		for (File f : file.listFiles()) {
    			delete(f);
    		}
    		file.delete();
    	} else {
            deleteExamFile(file);
    	}
    }

    private void deleteExamFile(File file) {
        // The checksum is taken while the file still exists, because it is computed from the
        // file's contents. It is the key used to find the Exam record after the file is gone.
        String examChecksum = FileSystemUtil.getFileCustomCrc(file);
        file.delete();
        // No record for that checksum yields null and leaves the database unchanged.
        Exam exam = Exam.findByChecksum(getActivity(), examChecksum);
        if (exam != null) {
            exam.delete();
        }
    }

	private int getDialogTitleResId(File file) {
		return file.isDirectory() ? R.string.confirmationTitle_deleteExamsCategory : R.string.confirmationTitle_deleteExam;
	}
    
    private int getDialogIconResId(File file) {
    	return file.isDirectory() ? R.drawable.ic_exams_category : new ExamFileReader(file.getAbsolutePath()).getExamFileIconResourceId();
    }
    
    private String getDialogMessage(File file) {
    	return getString(getDialogMessageResId(file), getItemName(file));
    }
    
    private int getDialogMessageResId(File file) {
    	return file.isDirectory() ? R.string.confirmationText_deleteExamsCategory : R.string.confirmationText_deleteExam;
    }

	private String getItemName(File file) {
		return file.isDirectory() ? file.getName() : new ExamFileReader(file.getAbsolutePath()).getExamDisplayName();
	}

	private int getNotificationText(File file) {
		return file.isDirectory() ? R.string.notification_categoryDeleted : R.string.notification_examDeleted;
	}
}
