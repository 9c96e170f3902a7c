/*
 * Captures, without asserting anything, what the app shows on start for a chosen folder of exams.
 * The exam files root is replaced by a link to that folder before the first activity starts, and
 * the same folder backs the server for the run. printTexts then reports the visible view tree
 * depth-first, in child order.
 */
package com.bradebex.vcemobileandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.exam.ExamFilesManager;
import com.bradebex.vcemobileandroid.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app from its launcher as a device would (mounted storage with free space, the
 * stand-in server running), on the exam files root named by -DexamRoot, then writes the screen it
 * lands on to -Dscreenshot (default target/screen.png) and prints the texts shown on it:
 * mvn -q test -Dtest=StartApp -DexamRoot=/path/to/exams
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Made absolute because a relative symlink target is resolved against the link's own
        // directory, not the working directory.
        File examRoot = new File(System.getProperty("examRoot", "stubs/examparser")).getAbsoluteFile();
        File screenshot = new File(System.getProperty("screenshot", "target/screen.png"));

        AppTestSupport.mountStorage();
        File root = ExamFilesManager.getExamFilesRoot(RuntimeEnvironment.getApplication());
        // delete only removes a file or an empty directory and otherwise returns false; if
        // anything remains, createSymbolicLink throws FileAlreadyExistsException.
        root.delete();
        Files.createSymbolicLink(root.toPath(), examRoot.toPath());

        StandInServer server = new StandInServer(examRoot);
        server.start();
        try {
            Activity activity = AppTestSupport.startApp();
            AppTestSupport.settle();

            View screen = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size, and createBitmap throws if either dimension is
            // zero, so the screen must already be laid out here.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(screenshot);
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
            printTexts(screen);
            System.out.println("Picture: " + screenshot.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so a hidden
        // container's labels are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels and typed text are printed as
        // well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
