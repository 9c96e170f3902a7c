/*
 * Robolectric tests of the launcher and exam files screen under system conditions: storage that is
 * removed or unmounted, a version-1 database found on first open, and the launch key passed from
 * screen to screen. Each test sets the shadowed external storage state and any files or database
 * rows itself. It then starts activities through Robolectric and idles the main looper so that
 * posted work and dialogs run. After that it checks dialog titles, whether screens are finishing
 * and which intent was started next. The tests share no fields.
 */
package com.bradebex.vcemobileandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.bradebex.vcemobileandroid.activity.AddLocalFileActivity;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity_;
import com.bradebex.vcemobileandroid.activity.ExamModesActivity;
import com.bradebex.vcemobileandroid.activity.MainActivity;
import com.bradebex.vcemobileandroid.database.Exam;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;
import com.bradebex.vcemobileandroid.util.LicenseVerificationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.bradebex.vcemobileandroid.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the exam files screen does around its list: storage, the database upgrade and the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ExamFilesSystemTest {

    @Test
    public void withoutStorageTheLauncherSaysSoAndClosesAndAfterUnmountOtherScreensClose() throws Exception {
        // Storage is marked removed before the launcher is built, so its startup check already
        // sees no card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs work posted during setup, so the dialog exists before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog noSdCard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirmationTitle_noSdCard), shadowOf(noSdCard).getTitle());
        noSdCard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // A null next intent shows the launcher finished without ever starting the exam files
        // screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        File root = mountStorage();
        write(new File(root, "Colours.vce"), exam("standard", false));
        ActivityController<ExamFilesActivity_> filesScreen = startAppController();
        ExamFilesActivity files = filesScreen.get();
        // The shadowed state changes before the broadcast is sent, so anything that queries
        // storage when the broadcast arrives already sees it unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        files.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(files).clickMenuItem(R.id.addLocalFile);
        // The add screen, started after the unmount, finishes at once, while the exam files screen
        // stays open until it comes back to the front.
        AddLocalFileActivity add = startNext(files, AddLocalFileActivity.class);

        assertTrue(add.isFinishing());
        assertFalse(files.isFinishing());
        // Back on the exam files screen, it says the storage is gone, and Close closes it.
        filesScreen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog gone = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gone.isShowing());
        assertEquals(files.getString(R.string.confirmationTitle_noSdCard), shadowOf(gone).getTitle());
        gone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(files.isFinishing());

        // Mounted again and started from the launcher, exams open again.
        mountStorage();
        files = startApp();
        ((ListView) files.findViewById(R.id.examFiles)).performItemClick(null, 0, 0L);
        settle();
        assertFalse(startNext(files, ExamModesActivity.class).isFinishing());
    }

    @Test
    public void openingVersion1DatabaseTurnsStoredMd5ValuesIntoCustomCrcsWhileShowingTheWaitDialog() throws Exception {
        // A version-1 database is built by hand: an exams table with only _id and hash, and one
        // row whose hash is the exam file's MD5.
        File root = mountStorage();
        File colours = write(new File(root, "Colours.vce"), exam("standard", false));
        Context app = RuntimeEnvironment.getApplication();
        File dbFile = app.getDatabasePath("vcemobile.db");
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE exams (_id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT)");
        db.execSQL("INSERT INTO exams (hash) VALUES (?)", new Object[]{FileSystemUtil.getMD5Hash(colours)});
        // Version 1 makes the app's own open of this database run its upgrade path.
        db.setVersion(1);
        db.close();

        ExamFilesActivity activity = startApp();
        settle();

        // The same row, id 1, is now found by the custom CRC and no longer by the MD5, so the hash
        // was rewritten in place and no new row was added.
        Exam exam = Exam.findByChecksum(app, FileSystemUtil.getFileCustomCrc(colours));
        assertNotNull(exam);
        assertEquals(1, exam.getId());
        assertNull(Exam.findByChecksum(app, FileSystemUtil.getMD5Hash(colours)));
        // The latest dialog is the progress dialog with the wait message, already dismissed
        // because the settled upgrade is over.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);
        assertEquals(activity.getString(R.string.notification_waitWhileSystemOperationCompleted), shadowOf((ProgressDialog) wait).getMessage());
        assertFalse(wait.isShowing());
        assertEquals("Colours", rowText((ListView) activity.findViewById(R.id.examFiles), 0, R.id.examDisplayName));
    }

    @Test
    public void examFilesScreenNeedsTheLaunchKeyThatTheLauncherAndSubFoldersPass() {
        File root = mountStorage();
        new File(root, "Networking").mkdir();
        // The expected key is the licence status the app computes for the application context,
        // read before any screen starts.
        String status = LicenseVerificationUtils.getLicenseStatus(RuntimeEnvironment.getApplication());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setting up the launcher with storage mounted is enough for it to start the exam files
        // screen.
        Intent fromLauncher = shadowOf(main).getNextStartedActivity();
        assertEquals(status, fromLauncher.getStringExtra("launch_key"));
        ExamFilesActivity files = Robolectric.buildActivity(ExamFilesActivity_.class, fromLauncher).setup().get();
        assertFalse(files.isFinishing());
        ((ListView) files.findViewById(R.id.examFiles)).performItemClick(null, 0, 0);
        Intent child = shadowOf(files).getNextStartedActivity();
        assertEquals(status, child.getStringExtra("launch_key"));
        assertFalse(Robolectric.buildActivity(ExamFilesActivity_.class, child).setup().get().isFinishing());

        // Without the extra, the same intent gives a screen that finishes at once.
        child.removeExtra("launch_key");
        assertTrue(Robolectric.buildActivity(ExamFilesActivity_.class, child).setup().get().isFinishing());
    }
}
