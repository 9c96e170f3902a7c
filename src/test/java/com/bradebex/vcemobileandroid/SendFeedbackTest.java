/*
 * Checks the feedback menu path on the exam files screen: send opens the dialog, types into its
 * EditText, presses the positive button and returns the toast that follows. The first message goes
 * to a running StandInServer, whose recorded fields are compared with the device and app values.
 * The server is then stopped, so the second message must report failure.
 */
package com.bradebex.vcemobileandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.stub.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** Options item, compose dialog, Send: the server receives the text with the device and app fields;
     *  with the server gone the user is told it was not sent. */
    @Test
    public void sendsFeedbackFromExamFilesScreen() throws Exception {
        AppTestSupport.mountStorage();
        StandInServer server = AppTestSupport.startServer(served.getRoot());
        ExamFilesActivity files;
        try {
            files = AppTestSupport.startApp();
            assertEquals(files.getString(R.string.notification_feedbackSent), send(files, "Great app, more exams please"));
            assertEquals(1, server.getFeedbacks().size());
            Map<String, String> feedback = server.getFeedbacks().get(0);
            assertEquals("Great app, more exams please", feedback.get("messageBody"));
            assertEquals(Build.MODEL, feedback.get("model"));
            assertEquals(String.valueOf(Build.VERSION.SDK_INT), feedback.get("apiVersion"));
            assertEquals(files.getPackageName(), feedback.get("appName"));
            assertEquals("1.0", feedback.get("appVersionName"));
        } finally {
            // Stopped in finally so a failed assertion leaves no server running, and the send
            // after this relies on the server being down.
            server.stop();
        }
        assertEquals(files.getString(R.string.notification_feedbackNotSent), send(files, "Second message"));
    }

    private static String send(ExamFilesActivity files, String text) {
        // Clearing toasts first keeps the wait loop below from returning the previous message's
        // toast.
        ShadowToast.reset();
        shadowOf(files).clickMenuItem(R.id.sendFeedback);
        AppTestSupport.settle();
        // The dialog's custom view is expected to be the EditText itself, not a layout holding it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 40 settle rounds for the first toast and returns null if none appears.
        for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
            AppTestSupport.settle();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
