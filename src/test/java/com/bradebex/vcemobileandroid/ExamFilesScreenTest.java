/*
 * Drives the exam files screen from a real launcher start through browsing, creating, renaming,
 * moving and deleting categories, adding a local file and the copy progress screen. Each test
 * mounts storage and writes its files before the app starts, then follows launched screens with
 * startNext and runs posted work by idling the main looper. The progress tests use a named pipe as
 * the source file, so the copy thread blocks until feedAndFinish writes 4096 bytes. The tests read
 * the activity's private thread and actionMode fields by reflection to join the thread or drive
 * selection mode.
 */
package com.bradebex.vcemobileandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.activity.AddLocalFileActivity;
import com.bradebex.vcemobileandroid.activity.AddLocalFilesProgressActivity_;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity_;
import com.bradebex.vcemobileandroid.activity.MoveExamCategoryActivity;
import com.bradebex.vcemobileandroid.database.Exam;
import com.bradebex.vcemobileandroid.database.ExamPassage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;

import static com.bradebex.vcemobileandroid.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The exam files screen's jobs, run from the launcher on exam files the tests write. */
@RunWith(RobolectricTestRunner.class)
public class ExamFilesScreenTest {

    @Test
    public void browseListsCategoriesThenValidFilesWithCountsBadgesAndOpensCategories() throws Exception {
        File root = mountStorage();
        new File(root, "Empty").mkdir();
        // Routing sits two levels down, in Cisco, and its one unfinished session gives Networking
        // a badge of 1.
        session(write(new File(root, "Networking/Cisco/Routing.vce"), exam("standard", true)), false);
        write(new File(root, "Networking/Switching.vcem"), exam("vcem", true));
        // notes.vce has an exam extension but bad content, so Networking counts 2 exams, Routing
        // and Switching, not 3.
        write(new File(root, "Networking/notes.vce"), "not an exam");
        write(new File(root, "Broken.vce"), "not an exam");
        File colours = write(new File(root, "Colours.vce"), exam("standard", false));
        session(colours, false);
        session(colours, false);
        session(colours, true);
        write(new File(root, "Mobile.vcem"), exam("vcem", false));

        ExamFilesActivity activity = startApp();

        ListView list = list(activity);
        // Four rows: the two folders, then Colours and Mobile; Broken.vce gets no row.
        assertEquals(4, list.getAdapter().getCount());
        String[] names = {"Empty", "Networking", "Colours", "Mobile"};
        // Colours shows 2 for its two unfinished sessions out of three; rows with no count have
        // the badge GONE.
        String[] badges = {null, "1", "2", null};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], rowText(list, i, R.id.examDisplayName));
            View row = list.getAdapter().getView(i, null, list);
            View badge = row.findViewById(R.id.sessionCountIndicator);
            assertEquals(badges[i] == null ? View.GONE : View.VISIBLE, badge.getVisibility());
            if (badges[i] != null) {
                assertEquals(badges[i], rowText(list, i, R.id.sessionCountIndicator));
            }
        }
        // An empty folder reads "0 exams"; Networking counts the file in its subfolder as well.
        assertEquals("0 exams", rowText(list, 0, R.id.subExamCount));
        assertEquals("2 exams", rowText(list, 1, R.id.subExamCount));
        // The icon follows the file's extension, .vce or .vcem.
        assertEquals(R.drawable.ic_exam_file_vce, iconOf(list, 2));
        assertEquals(R.drawable.ic_exam_file_vcem, iconOf(list, 3));

        // Clicking a category opens a new instance of the same screen for that folder, titled by
        // its name and with an up arrow.
        list.performItemClick(null, 0, 0);
        ExamFilesActivity empty = startNext(activity, ExamFilesActivity_.class);
        assertFalse(empty.isFinishing());
        assertEquals("Empty", empty.getSupportActionBar().getTitle());
        assertTrue((empty.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // An empty folder hides the list and shows the no-files text.
        assertEquals(View.GONE, list(empty).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noExamFilesText).getVisibility());
    }

    @Test
    public void createCategoryShowsNewFolderAtOnceAndRefusesEmptyOrTakenNames() throws Exception {
        File root = mountStorage();
        new File(root, "Old").mkdir();
        ExamFilesActivity activity = startApp();

        // A new name succeeds; an existing folder and a blank name, trimmed to empty, both fail,
        // and the blank one runs last so its toast is the one checked.
        for (String name : new String[]{"Networking", "Old", "  "}) {
            shadowOf(activity).clickMenuItem(R.id.createExamCategory);
            enterAndConfirm(name);
        }

        assertEquals(activity.getString(R.string.notification_failedToCreateExamCategory), ShadowToast.getTextOfLatestToast());
        // Only Old and Networking exist afterwards, and the list refreshed without restarting the
        // screen.
        assertEquals(2, root.list().length);
        assertTrue(new File(root, "Networking").isDirectory());
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("Networking", rowText(list(activity), 0, R.id.examDisplayName));
    }

    @Test
    public void renameOfTheOneCheckedCategoryRenamesItsFolder() throws Exception {
        File root = mountStorage();
        new File(root, "Cats").mkdir();
        write(new File(root, "Colours.vce"), exam("standard", false));
        ExamFilesActivity activity = startApp();

        // Row 0 is Cats, because folders come first.
        selectionAction(activity, 0, R.id.rename);
        enterAndConfirm("Dogs");

        assertFalse(new File(root, "Cats").exists());
        assertTrue(new File(root, "Dogs").isDirectory());
        // The renamed row shows at once, with no restart.
        assertEquals("Dogs", rowText(list(activity), 0, R.id.examDisplayName));
    }

    @Test
    public void moveOffersOtherFoldersOnlyAndMovesTheEntryToThePickedOne() throws Exception {
        File root = mountStorage();
        new File(root, "A/Inner").mkdirs();
        new File(root, "B").mkdir();
        write(new File(root, "Colours.vce"), exam("standard", false));
        // The controller is kept so the screen can be paused and resumed after the move screen
        // finishes.
        ActivityController<ExamFilesActivity_> controller = startAppController();

        selectionAction(controller.get(), 0, R.id.move);
        MoveExamCategoryActivity move = startNext(controller.get(), MoveExamCategoryActivity.class);
        ListView targets = (ListView) move.findViewById(R.id.examCategories);
        // Only / and B are offered: A and its own subfolder Inner are left out, so a folder can't
        // be moved into itself.
        assertEquals(2, targets.getAdapter().getCount());
        assertEquals("/", rowText(targets, 0, R.id.examCategoryName));
        assertEquals("B", rowText(targets, 1, R.id.examCategoryName));
        targets.performItemClick(targets.getAdapter().getView(1, null, targets), 1, 0);

        assertTrue(move.isFinishing());
        // The whole subtree moves: Inner now sits under B/A.
        assertTrue(new File(root, "B/A/Inner").isDirectory());
        assertFalse(new File(root, "A").exists());
        // The list only reloads after pause and resume, as when returning from the move screen.
        controller.pause().resume();
        assertEquals(2, list(controller.get()).getAdapter().getCount());
        assertEquals("B", rowText(list(controller.get()), 0, R.id.examDisplayName));
    }

    @Test
    public void deleteRemovesTheFolderWithAllItHoldsAndTheSessionsOfItsExams() throws Exception {
        File root = mountStorage();
        // One exam at the folder's top level and one nested a level deeper, each with a session.
        Exam colours = session(write(new File(root, "Old/Colours.vce"), exam("standard", false)), false);
        Exam deep = session(write(new File(root, "Old/Sub/Deep.vce"), exam("standard", true)), true);
        write(new File(root, "Keep.vcem"), exam("vcem", false));
        ExamFilesActivity activity = startApp();

        selectionAction(activity, 0, R.id.delete);
        // Deleting asks first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(root, "Old").exists());
        assertTrue(new File(root, "Keep.vcem").exists());
        for (Exam exam : new Exam[]{colours, deep}) {
            // Both the exam rows and their passages are gone, the nested Deep.vce's included.
            assertNull(Exam.findByChecksum(activity, exam.getChecksum()));
            assertTrue(ExamPassage.getPassages(activity, exam).isEmpty());
        }
        // Only Keep is left, and the list refreshed in place.
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Keep", rowText(list(activity), 0, R.id.examDisplayName));
    }

    @Test
    public void addLocalFileBrowsesExternalStorageRefusesBadFilesAndCopiesThePickedOneIntoTheCategory() throws Exception {
        File root = mountStorage();
        File sd = Environment.getExternalStorageDirectory();
        write(new File(sd, "Downloads/Bad.vce"), "not an exam");
        write(new File(sd, "Downloads/Case.vce"), exam("casestudy", false));
        write(new File(sd, "Downloads/Colours.vce"), exam("standard", false));
        write(new File(sd, "Downloads/notes.txt"), "notes");
        new File(sd, "Downloads/Sub").mkdir();
        ActivityController<ExamFilesActivity_> controller = startAppController();

        shadowOf(controller.get()).clickMenuItem(R.id.addLocalFile);
        AddLocalFileActivity add = startNext(controller.get(), AddLocalFileActivity.class);
        ListView files = (ListView) add.findViewById(R.id.files);
        // The picker opens at the external storage root, which holds Downloads and the exam files
        // root.
        assertEquals("Downloads|VCEMobile", rows(files));
        click(files, 0);
        // Inside a folder, ".." comes first, then subfolders, then files with an exam extension;
        // notes.txt is filtered out.
        assertEquals("..|Sub|Bad.vce|Case.vce|Colours.vce", rows(files));
        // ".." leads back up to the storage root.
        click(files, 0);
        assertEquals("Downloads|VCEMobile", rows(files));
        // Goes into Downloads again for the picks that follow.
        click(files, 0);

        // One expected message per try, in order: Bad.vce is invalid, Case.vce is unsupported,
        // Colours.vce fails for lack of space, then Colours.vce is added.
        int[] says = {R.string.notification_invalidExamFile, R.string.notification_unsupportedExamFileType,
                R.string.notification_insufficientFreeSpaceOnSdCard, R.string.notification_addedSuccessfully};
        for (int i = 0; i < says.length; i++) {
            if (i == 2) {
                // Zero free blocks on external storage make the space check fail for this try
                // only.
                ShadowStatFs.registerStats(sd, 1000, 0, 0);
            } else if (i == 3) {
                // Registers the full counts again; the root already exists and is left as it is.
                mountStorage();
            }
            // The row is min(i, 2) + 2: i = 0 picks row 2, Bad.vce; 1 picks Case.vce; 2 and 3 both
            // pick Colours.vce at row 4.
            click(files, Math.min(i, 2) + 2);
            add.findViewById(R.id.addFile).performClick();
            settle();
            assertEquals(add.getString(says[i]), ShadowToast.getTextOfLatestToast());
            // Nothing lands in the root until the last try.
            assertEquals(i == 3 ? 1 : 0, root.list().length);
        }

        // A successful add closes the add screen.
        assertTrue(add.isFinishing());
        assertEquals(new File(sd, "Downloads/Colours.vce").length(), new File(root, "Colours.vce").length());
        // The copied file shows only after the screen resumes.
        controller.pause().resume();
        assertEquals("Colours", rowText(list(controller.get()), 0, R.id.examDisplayName));
    }

    @Test
    public void progressScreenCopiesEachFileShowingProgressSaysAddedAndCancelRemovesThePartialFile() throws Exception {
        File root = mountStorage();
        File sd = Environment.getExternalStorageDirectory();
        // A pipe as the source holds the copy open until the test feeds it.
        File slow = pipe(new File(sd, "Slow.vce"));
        LinkedHashMap<File, File> filesMap = new LinkedHashMap<File, File>();
        // LinkedHashMap keeps the order, so Slow.vce is file 1 of 2; keys are destinations and
        // values are sources.
        filesMap.put(new File(root, "Slow.vce"), slow);
        filesMap.put(new File(root, "Colours.vce"), write(new File(sd, "Colours.vce"), exam("standard", false)));
        AddLocalFilesProgressActivity_ progress = startProgress(filesMap);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("File 1 of 2", textOf(progress, R.id.totalProgressText));
        // Nothing has been read from the pipe yet, so both sizes show as 0b.
        assertEquals("0b of 0b (0%)", textOf(progress, R.id.currentProgressText));
        // Feeding lets the first copy end; the second source is a plain file and copies straight
        // after.
        feedAndFinish(progress, slow, null);

        // The 4096 fed bytes all reached the destination.
        assertEquals(4096, new File(root, "Slow.vce").length());
        assertEquals(new File(sd, "Colours.vce").length(), new File(root, "Colours.vce").length());
        assertEquals(progress.getString(R.string.notification_addedSuccessfully), ShadowToast.getTextOfLatestToast());
        assertTrue(progress.isFinishing());

        filesMap.clear();
        filesMap.put(new File(root, "Cancelled.vce"), slow);
        AddLocalFilesProgressActivity_ cancelled = startProgress(filesMap);
        // Cancel is pressed while the copy waits on the pipe; once the feed lets the thread end,
        // the partial destination must be gone.
        feedAndFinish(cancelled, slow, cancelled.findViewById(R.id.cancel));

        assertFalse(new File(root, "Cancelled.vce").exists());
        // A cancelled batch gives its own message instead of the added one.
        assertEquals(progress.getString(R.string.notification_operationCancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void progressScreenGoesOnWhenTurnedCopiesAgainWhenRestoredAndReportsAFailedCopy() throws Exception {
        File root = mountStorage();
        File sd = Environment.getExternalStorageDirectory();
        File slow = pipe(new File(sd, "Slow.vce"));
        LinkedHashMap<File, File> filesMap = new LinkedHashMap<File, File>();
        filesMap.put(new File(root, "Slow.vce"), slow);
        // One intent, reused for the three launches below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddLocalFilesProgressActivity_.class).putExtra("filesMap", filesMap);
        ActivityController<AddLocalFilesProgressActivity_> turned = Robolectric.buildActivity(AddLocalFilesProgressActivity_.class, intent).setup();
        Object thread = ReflectionHelpers.getField(turned.get(), "thread");
        turned.recreate();
        // The copy thread outlives a configuration change: the recreated activity holds the very
        // same thread object.
        assertSame(thread, ReflectionHelpers.getField(turned.get(), "thread"));
        feedAndFinish(turned.get(), slow, null);
        assertTrue(turned.get().isFinishing());

        // Killed in the background: the screen comes back from its parcelled state and copies again.
        ActivityController<AddLocalFilesProgressActivity_> killed = Robolectric.buildActivity(AddLocalFilesProgressActivity_.class, intent).setup();
        Bundle state = new Bundle();
        // Pause, save state and stop, as the system does before killing an activity in the
        // background.
        killed.pause().saveInstanceState(state).stop();
        ((Thread) ReflectionHelpers.getField(killed.get(), "thread")).interrupt();
        // Feeding the pipe lets the killed instance's interrupted thread return before the
        // restored instance starts its own copy.
        feedAndFinish(killed.get(), slow, null);
        // A round trip through a parcel checks that the saved state survives, as it must when the
        // process dies.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AddLocalFilesProgressActivity_ restored = Robolectric.buildActivity(AddLocalFilesProgressActivity_.class, intent)
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        feedAndFinish(restored, slow, null);
        assertTrue(restored.isFinishing());
        // The restored instance copied the file again, all 4096 bytes.
        assertEquals(4096, new File(root, "Slow.vce").length());

        // A file that can't be read stops the batch with its own message.
        filesMap.clear();
        // The source doesn't exist, so the copy fails as soon as it reads it.
        filesMap.put(new File(root, "Gone.vce"), new File(sd, "Gone.vce"));
        AddLocalFilesProgressActivity_ failed = startProgress(filesMap);
        ((Thread) ReflectionHelpers.getField(failed, "thread")).join(5000);
        // The thread is joined first, so its failure toast is already queued when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failed.getString(R.string.notification_addingFile_ioException), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    private static AddLocalFilesProgressActivity_ startProgress(LinkedHashMap<File, File> filesMap) {
        // The map goes under the filesMap extra that the progress screen reads; LinkedHashMap is
        // Serializable, so it fits in the intent.
        return Robolectric.buildActivity(AddLocalFilesProgressActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), AddLocalFilesProgressActivity_.class)
                        .putExtra("filesMap", filesMap)).setup().get();
    }

    /** A named pipe as a source file holds the copy in it until the test feeds it. */
    private static File pipe(File file) throws Exception {
        // mkfifo must be available where the tests run; a non-zero exit fails the test here
        // instead of later.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    /** Presses the button (if any), then feeds the pipe 4096 bytes and lets the copy end. */
    private static void feedAndFinish(AddLocalFilesProgressActivity_ progress, File pipe, View button) throws Exception {
        // The button is pressed before feeding, so it acts while the copy is still blocked.
        if (button != null) {
            button.performClick();
        }
        // Writes 4096 zero bytes; closing the writer lets the copy's reader reach end of file.
        RandomAccessFile writer = new RandomAccessFile(pipe, "rw");
        writer.write(new byte[4096]);
        writer.close();
        ((Thread) ReflectionHelpers.getField(progress, "thread")).join(5000);
        // Runs on the main thread whatever the finished copy thread posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String textOf(android.app.Activity activity, int viewId) {
        return ((android.widget.TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static ListView list(ExamFilesActivity activity) {
        return (ListView) activity.findViewById(R.id.examFiles);
    }

    private static int iconOf(ListView list, int i) {
        ImageView icon = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.examIcon);
        // Compares the resource id the drawable was made from, not its pixels.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Types the text into the latest dialog's field and presses its OK button. */
    private static void enterAndConfirm(String text) {
        // Idles first so the dialog opened by the menu click actually exists.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Only the positive button runs the dialog's action.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the refresh or toast posted by OK has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses row i to start selection mode, then picks the selection menu item. */
    private static void selectionAction(ExamFilesActivity activity, int i, int itemId) {
        ListView list = list(activity);
        // Calls the long-click listener directly; a null view is enough to start selection mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
        // actionMode is a private field, read by reflection.
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        MenuItem item = mode.getMenu().findItem(itemId);
        // Checks that the action is offered for this single selection before using it.
        assertTrue(item.isVisible() && item.isEnabled());
        // Calls the activity's handler directly instead of clicking the mode's menu.
        activity.onActionItemClicked(mode, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rows(ListView files) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Joins the row texts with "|", for example "..|Sub|Bad.vce".
            rows.append(i == 0 ? "" : "|").append(rowText(files, i, R.id.item));
        }
        return rows.toString();
    }

    private static void click(ListView files, int i) {
        // Passes a freshly built row as the clicked view.
        files.performItemClick(files.getAdapter().getView(i, null, files), i, 0);
    }
}
