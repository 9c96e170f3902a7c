/*
 * A test first mounts storage, which also makes the exam files root, then writes exam files built
 * from the EXAM template, and only then starts the app, because the list is read when the screen
 * starts. Robolectric only records launches, so the helpers take each started intent from the
 * shadow and build that activity by hand. Work posted from other threads reaches the main thread
 * only when settle, or an explicit idle, runs the main looper. Sessions are written straight into
 * the database, keyed by the exam file's checksum, so the screens find them as if the exam had
 * been taken.
 */
package com.bradebex.vcemobileandroid;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity_;
import com.bradebex.vcemobileandroid.activity.MainActivity;
import com.bradebex.vcemobileandroid.exam.ExamFilesManager;
import com.bradebex.vcemobileandroid.stub.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a device gives the app (mounted storage with free space) and what a user does to reach the
 * exam files screen: exam files written into the root, the app started from its launcher.
 */
public final class AppTestSupport {

    /** Three questions in two variants and two sections; the second has an exhibit and a case study. */
    public static final String EXAM = "EXAMFILE %s\n"
            + "number: DEMO-100\n"
            + "name: Colours\n"
            + "passing: 700\n"
            + "%s"
            + "section: 1 Basics\n"
            + "section: 2 Mixing\n"
            + "variant: Exam A\n"
            + "question\n"
            + "section: 1\n"
            + "shuffle: no\n"
            + "text: Which colour is shown? [image:swatch]\n"
            + "image: swatch | solid 16x16 ff0000\n"
            + "answer: A + Red\n"
            + "answer: B - Blue\n"
            + "explanation: The swatch is red.\n"
            + "end\n"
            + "question\n"
            + "section: 2\n"
            + "shuffle: no\n"
            + "text: Which two are primary colours of light?\n"
            + "answer: A + Green\n"
            + "answer: B - Yellow\n"
            + "answer: C + Blue\n"
            + "exhibit: Colour wheel | solid 64x48 3366cc\n"
            + "casestudy: Paint shop\n"
            + "casetext: A small paint shop mixes colours to order.\n"
            + "end\n"
            + "variant: Exam B\n"
            + "question\n"
            + "section: 1\n"
            + "shuffle: no\n"
            + "text: Is white a colour of light?\n"
            + "answer: A + Yes\n"
            + "answer: B - No\n"
            + "end\n";

    private AppTestSupport() {
    }

    /** Mounted external storage with free space; returns the (empty) exam files root. */
    public static File mountStorage() {
        // Storage must read as mounted before the root is resolved and made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for the storage dir so free-space checks pass; the add-file test
        // later sets free blocks to zero, and calling this again restores the full counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        File root = ExamFilesManager.getExamFilesRoot(org.robolectric.RuntimeEnvironment.getApplication());
        // Makes the root and any missing parents; an existing root is left as it is.
        root.mkdirs();
        return root;
    }

    public static String exam(String kind, boolean withDescription) {
        // kind fills the EXAMFILE line and the optional description block goes between the passing
        // line and the sections; exam("vcem", false) begins "EXAMFILE vcem" and has no
        // description.
        return String.format(EXAM, kind, withDescription ? "description\nThree questions about colours.\nend\n" : "");
    }

    public static File write(File file, String text) throws IOException {
        // Parent folders are made first, so a nested path such as Networking/Cisco/Routing.vce
        // works in one call.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        // Returned so the call can be wrapped in session(...) or kept as a source file.
        return file;
    }

    /** Starts the launcher and the exam files screen it opens. */
    public static ExamFilesActivity startApp() {
        // setup runs create, start and resume; the launcher records its next intent, which is then
        // replayed on the generated ExamFilesActivity_ subclass.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing starts by itself here; the intent is only recorded and has to be taken from the
        // shadow.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ExamFilesActivity_.class, next).setup().get();
    }

    /** Runs the activity started last, as the system would. */
    public static <T extends android.app.Activity> T startNext(android.app.Activity from, Class<T> type) {
        // Takes the most recent recorded intent and removes it, so each call uses up one launch.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Lets background threads and tasks finish and their results reach the main thread. */
    public static void settle() {
        // Twenty rounds of idling with 25 ms sleeps give background work about half a second in
        // all to post its results; anything slower is not seen.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception so callers need no throws clause for
                // it.
                throw new IllegalStateException(e);
            }
        }
        // A last idle runs whatever the final sleep let through.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the given view in row i of the list. */
    public static String rowText(ListView list, int i, int viewId) {
        // Builds the row afresh from the adapter instead of reading the laid-out list, so it works
        // for rows that were never drawn.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString();
    }

    /** The stand-in server on the port the manifest names, serving the folder; waits while another run holds the port. */
    public static StandInServer startServer(File folder) throws Exception {
        StandInServer server = new StandInServer(folder, StandInServer.DEFAULT_PORT);
        // Retries a busy port every 100 ms; after 601 attempts, about a minute, the BindException
        // is thrown to the test.
        for (int i = 0; ; i++) {
            try {
                server.start();
                return server;
            } catch (java.net.BindException busy) {
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** As startApp, but hands back the screen's controller, to pause and resume it as returning to it does. */
    public static org.robolectric.android.controller.ActivityController<ExamFilesActivity_> startAppController() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns the controller after setup, so the test can pause and resume it later to make
        // the screen reload.
        return Robolectric.buildActivity(ExamFilesActivity_.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** Stores a session (passage) of the exam in the file, as taking the exam does; returns its exam. */
    public static com.bradebex.vcemobileandroid.database.Exam session(File examFile, boolean completed) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The exam row is found or created by the file's custom checksum, so sessions of one file
        // share one exam.
        com.bradebex.vcemobileandroid.database.Exam exam = com.bradebex.vcemobileandroid.database.Exam.findOrCreateByChecksum(
                context, com.bradebex.vcemobileandroid.util.FileSystemUtil.getFileCustomCrc(examFile));
        com.bradebex.vcemobileandroid.database.ExamPassage passage = new com.bradebex.vcemobileandroid.database.ExamPassage(context);
        passage.setExamId(exam);
        passage.setIsCompleted(completed);
        // Every call adds a passage; the browse test expects a badge of 2 for two unfinished
        // sessions and one finished.
        passage.save();
        return exam;
    }
}
