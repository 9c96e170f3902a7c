/*
 * Shows a dialog that cannot be dismissed, telling the user there is no SD card. Its single Close
 * button finishes the host activity.
 */
package com.bradebex.vcemobileandroid.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bradebex.vcemobileandroid.R;

public class NoSdCardDialog extends DialogFragment {

    public static NoSdCardDialog newInstance() {
        return new NoSdCardDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside touches are ignored, so the only way out is Close, which ends the
        // activity.
        this.setCancelable(false);
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.confirmationTitle_noSdCard)
            .setMessage(R.string.confirmationText_noSdCard)
            .setPositiveButton(R.string.msgBoxButton_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            })
            .create();
    }
}
