/*
 * Drives the private-exam download flow under Robolectric: a key entered on PrivateExamKeyActivity
 * leads DownloadExamFileActivity_ to fetch details and the file from a StandInServer serving the
 * temporary folder, and the saved exam then opens in ExamModesActivity. Screens are chained
 * through each activity's next started intent. Asynchronous work is awaited by calling
 * AppTestSupport.settle until a view changes, at most 40 rounds, before asserting.
 */
package com.bradebex.vcemobileandroid;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.activity.DownloadExamFileActivity_;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity_;
import com.bradebex.vcemobileandroid.activity.ExamModesActivity;
import com.bradebex.vcemobileandroid.activity.PrivateExamKeyActivity;
import com.bradebex.vcemobileandroid.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivateExamDownloadTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private StandInServer server;
    private File root;

    @Before
    public void startServer() throws Exception {
        root = AppTestSupport.mountStorage();
        server = AppTestSupport.startServer(served.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Options item, key screen (an empty key refused), details from the server, download, open. */
    @Test
    public void downloadsPrivateExamIntoCategoryAndOpensIt() throws Exception {
        // Served as KEY42.vce, which is the key typed below plus .vce, and this exact content is
        // later expected in the saved copy.
        File servedExam = AppTestSupport.write(new File(served.getRoot(), "KEY42.vce"), AppTestSupport.exam("standard", false));
        File category = new File(root, "Networking");
        category.mkdir();
        // The test creates only the Networking folder and then clicks list position 0, expecting
        // that to open the category-level ExamFilesActivity_, so the download below lands inside
        // Networking.
        ExamFilesActivity files = AppTestSupport.startApp();
        ((ListView) files.findViewById(R.id.examFiles)).performItemClick(null, 0, 0L);
        ExamFilesActivity inCategory = AppTestSupport.startNext(files, ExamFilesActivity_.class);

        shadowOf(inCategory).clickMenuItem(R.id.downloadFile);
        PrivateExamKeyActivity keyScreen = AppTestSupport.startNext(inCategory, PrivateExamKeyActivity.class);
        keyScreen.findViewById(R.id.downloadExam).performClick();
        assertEquals(keyScreen.getString(R.string.notification_emptyPrivateExamKey), ShadowToast.getTextOfLatestToast());
        assertFalse(keyScreen.isFinishing());
        ((EditText) keyScreen.findViewById(R.id.privateExamKey)).setText(" KEY42 ");
        // The key was typed with spaces around it, yet the checks below expect the exam served for
        // KEY42 and a file named KEY42.vce, so the app must trim the key before use.
        keyScreen.findViewById(R.id.downloadExam).performClick();
        assertTrue(keyScreen.isFinishing());

        ActivityController<DownloadExamFileActivity_> downloadScreen = Robolectric.buildActivity(
                DownloadExamFileActivity_.class, shadowOf(keyScreen).getNextStartedActivity()).setup();
        DownloadExamFileActivity_ download = downloadScreen.get();
        View content = download.findViewById(R.id.contentContainer);
        for (int i = 0; i < 40 && content.getVisibility() != View.VISIBLE; i++) {
            AppTestSupport.settle();
        }
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("DEMO-100 - Colours", ((TextView) download.findViewById(R.id.examTitle)).getText().toString());
        // The added date is expected as the served file's modification time in UTC, so a file
        // modified at epoch 0 would show 1970-01-01 00:00:00 whatever the machine's time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utc.format(servedExam.lastModified()), ((TextView) download.findViewById(R.id.addedDate)).getText().toString());
        // Size is the raw byte count with a b suffix; for example, a 2048-byte file shows 2048b.
        assertEquals(servedExam.length() + "b", ((TextView) download.findViewById(R.id.fileSize)).getText().toString());

        download.findViewById(R.id.downloadExam).performClick();
        Button open = (Button) download.findViewById(R.id.openExam);
        for (int i = 0; i < 40 && open.getVisibility() != View.VISIBLE; i++) {
            AppTestSupport.settle();
        }
        assertEquals(View.VISIBLE, open.getVisibility());
        File saved = new File(category, "KEY42.vce");
        assertArrayEquals(Files.readAllBytes(servedExam.toPath()), Files.readAllBytes(saved.toPath()));
        // Progress is counted in bytes, so a finished download leaves it at the file length.
        assertEquals((int) servedExam.length(), ((ProgressBar) download.findViewById(R.id.downloadProgress)).getProgress());
        // Home: the saved state is parcelled, as the system does, and the screen comes back.
        Bundle state = new Bundle();
        downloadScreen.pause().saveInstanceState(state).stop();
        // Bundle.writeToParcel throws if a saved value cannot be parcelled, so this catches state
        // the real system could not store; the parcel itself is discarded.
        state.writeToParcel(Parcel.obtain(), 0);
        // The same instance is restarted, and the open button reference taken before Home must
        // still work afterwards.
        downloadScreen.restart().resume();

        open.performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below can
        // still read it after the wait.
        for (int i = 0; i < 40 && shadowOf(download).peekNextStartedActivity() == null; i++) {
            AppTestSupport.settle();
        }
        assertTrue(download.isFinishing());
        assertEquals(ExamModesActivity.class.getName(),
                shadowOf(download).getNextStartedActivity().getComponent().getClassName());
    }

    /** An unknown key is reported and the screen closes; Cancel stops a download and removes the partial file. */
    @Test
    public void unknownKeyClosesAndCancelRemovesPartialFile() throws Exception {
        // Padding to at least 2 MiB (2097152 chars, roughly 32768 lines of 64 chars) keeps the
        // download running long enough for Cancel to arrive before it ends.
        StringBuilder big = new StringBuilder(AppTestSupport.exam("standard", false));
        while (big.length() < 2 * 1024 * 1024) {
            big.append("padding padding padding padding padding padding padding padding\n");
        }
        AppTestSupport.write(new File(served.getRoot(), "BIG7.vce"), big.toString());
        // Both downloads start from the root exam files screen, not a category, so the BIG7 file
        // would be written directly in root.
        ExamFilesActivity files = AppTestSupport.startApp();

        // No file is served for NOSUCH, and the screen is expected to close by itself and toast
        // the invalid-key text.
        DownloadExamFileActivity_ unknown = openDownloadScreen(files, "NOSUCH");
        for (int i = 0; i < 40 && !unknown.isFinishing(); i++) {
            AppTestSupport.settle();
        }
        assertTrue(unknown.isFinishing());
        assertEquals(unknown.getString(R.string.confirmationText_invalidPrivateExamKey), ShadowToast.getTextOfLatestToast());

        DownloadExamFileActivity_ download = openDownloadScreen(files, "BIG7");
        Button start = (Button) download.findViewById(R.id.downloadExam);
        View content = download.findViewById(R.id.contentContainer);
        for (int i = 0; i < 40 && content.getVisibility() != View.VISIBLE; i++) {
            AppTestSupport.settle();
        }
        start.performClick();
        // Cancel is clicked straight after Start, with no settle in between, so the transfer is
        // still in progress.
        download.findViewById(R.id.cancelDownload).performClick();
        for (int i = 0; i < 40 && start.getVisibility() != View.VISIBLE; i++) {
            AppTestSupport.settle();
        }
        assertEquals(View.VISIBLE, start.getVisibility());
        assertFalse(new File(root, "BIG7.vce").exists());
    }

    /**
     * Opens the key screen from the options item and enters the key exactly as given, with no
     * trimming. It returns the started download screen without waiting for its details.
     */
    private DownloadExamFileActivity_ openDownloadScreen(ExamFilesActivity files, String key) {
        shadowOf(files).clickMenuItem(R.id.downloadFile);
        PrivateExamKeyActivity keyScreen = AppTestSupport.startNext(files, PrivateExamKeyActivity.class);
        ((EditText) keyScreen.findViewById(R.id.privateExamKey)).setText(key);
        keyScreen.findViewById(R.id.downloadExam).performClick();
        return AppTestSupport.startNext(keyScreen, DownloadExamFileActivity_.class);
    }
}
