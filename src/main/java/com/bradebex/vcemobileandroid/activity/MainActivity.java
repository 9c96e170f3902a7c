/*
 * Entry screen that shows NoSdCardDialog when FileSystemUtil.hasSdCard is false. Otherwise it
 * clears the application's two unmount flags, opens the exam files screen with the licence status
 * and finishes itself.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;

import com.bradebex.vcemobileandroid.dialog.NoSdCardDialog;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;
import com.bradebex.vcemobileandroid.util.LicenseVerificationUtils;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;

/**
 * The launcher: without external storage it says so and closes, otherwise it opens the exam files
 * root with the stored licence status as the launch key.
 */
public class MainActivity extends VceMobileActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!FileSystemUtil.hasSdCard()) {
            NoSdCardDialog.newInstance().show(getSupportFragmentManager(), null);
        } else {
            // The storage is back: screens that were closed for its unmount may open again.
            getVceMobileApplication().setWasStorageUnmounted(false);
            getVceMobileApplication().setIsSomeActivityFinishedBecauseMediaWasUnmounted(false);
            ActivityMediator.getInstance(this).startExamFilesActivity(LicenseVerificationUtils.getLicenseStatus(this));
            // Finishing takes the launcher off the back stack, so back from the exam files screen
            // does not return here.
            finish();
        }
    }
}
