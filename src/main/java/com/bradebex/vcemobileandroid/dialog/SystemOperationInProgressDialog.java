/*
 * Shows a spinning progress dialog with a please-wait message while a system operation runs. The
 * user cannot dismiss it.
 */
package com.bradebex.vcemobileandroid.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bradebex.vcemobileandroid.R;

public class SystemOperationInProgressDialog extends DialogFragment {

    public static SystemOperationInProgressDialog newInstance() {
        return new SystemOperationInProgressDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With cancelling off, the dialog stays until code dismisses it.
        this.setCancelable(false);
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.notification_waitWhileSystemOperationCompleted));
        return progressDialog;
    }
}
