/*
 * Robolectric tests that go from tapping an exam file to its modes screen, through each mode
 * screen to the start of a passage, and through the description page. openExam writes one exam
 * file, starts the app, taps the first row and builds the modes screen from the intent the files
 * screen started. It keeps both screens in fields so that tests can pause and resume the modes
 * screen after adding passages. Passages are made directly with ExamManager and read back through
 * the Current*Holder singletons and ExamPassage. assertPassage checks that a mode stored exactly
 * one uncompleted passage with the expected question offsets, started the questions and finished
 * itself.
 */
package com.bradebex.vcemobileandroid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.activity.CompletedPassagesActivity;
import com.bradebex.vcemobileandroid.activity.ExamDescriptionActivity_;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamInfoActivity;
import com.bradebex.vcemobileandroid.activity.ExamModesActivity;
import com.bradebex.vcemobileandroid.activity.ExamSectionsActivity;
import com.bradebex.vcemobileandroid.activity.ExamVariantsActivity;
import com.bradebex.vcemobileandroid.activity.IncorrectlyAnsweredModeActivity;
import com.bradebex.vcemobileandroid.activity.QuestionActivity;
import com.bradebex.vcemobileandroid.activity.QuestionsRangeActivity;
import com.bradebex.vcemobileandroid.activity.RandomQuestionsExamModeActivity;
import com.bradebex.vcemobileandroid.activity.UncompletedPassagesActivity;
import com.bradebex.vcemobileandroid.database.Exam;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.examparser.ExamStructure;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamPassageHolder;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;
import com.lightfuldesigns.library.widgets.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening an exam from the exam files screen, its modes screen, each mode starting a passage, and
 * the exam description before the questions.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamModesTest {

    /**
     * Set by openExam and by the first test; it holds the exam files screen that opened the exam.
     */
    private ExamFilesActivity files;
    /**
     * Set by openExam, so only tests that call it can pause and resume the modes screen to refresh
     * its lists.
     */
    private ActivityController<ExamModesActivity> modesScreen;

    @Test
    public void tappingExamFileOpensItsModesAndCaseStudyIsRefused() throws Exception {
        File root = AppTestSupport.mountStorage();
        AppTestSupport.write(new File(root, "A case.vce"), AppTestSupport.exam("casestudy", false));
        File file = AppTestSupport.write(new File(root, "Colours.vce"), AppTestSupport.exam("standard", false));
        files = AppTestSupport.startApp();
        ListView list = (ListView) files.findViewById(R.id.examFiles);

        // Row 0 is the case-study file, as the toast shows; it is refused without any screen being
        // started.
        list.performItemClick(null, 0, 0L);
        AppTestSupport.settle();
        assertEquals(files.getString(R.string.notification_unsupportedExamFileType), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(files).getNextStartedActivity());

        list.performItemClick(null, 1, 0L);
        AppTestSupport.settle();
        // Opening row 1 fills the reader holder with this file and the exam holder with the row
        // found by the file's custom CRC.
        assertEquals(file, CurrentExamFileReaderHolder.getInstance().get().getExamFile());
        assertEquals("DEMO-100", structure().getExamNumber());
        Exam exam = Exam.findByChecksum(files, FileSystemUtil.getFileCustomCrc(file));
        assertEquals(exam.getId(), CurrentExamHolder.getInstance().get().getId());
        ExamModesActivity modes = next(files, ExamModesActivity.class);
        assertEquals("Colours", modes.getSupportActionBar().getSubtitle());
    }

    @Test
    public void modesScreenListsModesAndPassagesAndOpensThem() throws Exception {
        // Without sections and completed passages, neither of their modes is offered.
        ExamModesActivity modes = openExam(AppTestSupport.exam("standard", false).replaceAll("(?m)^section: .*\n", ""));
        assertEquals(Arrays.asList("Exams", "Range of questions", "Random questions"), rows(modes, R.id.examModes, R.id.examMode));
        assertEquals(Arrays.asList("No saved sessions"), rows(modes, R.id.uncompletedPassages, R.id.passageDateTime));
        assertEquals(Arrays.asList("No completed sessions"), rows(modes, R.id.completedPassages, R.id.passageDateTime));

        // Eight managers each start a passage, and the four with even i are finished, which leaves
        // four uncompleted and four completed.
        for (int i = 0; i < 8; i++) {
            ExamManager manager = new ExamManager(modes, new ArrayList<Integer>(structure().getQuestionsOffsets()));
            if (i % 2 == 0) {
                manager.onFinishExam(modes);
            }
        }
        modesScreen.pause().resume();
        // The incorrectly answered mode shows up at index 3 only after completed passages exist;
        // with no sections it follows Random questions.
        assertEquals("Incorrectly answered questions", rows(modes, R.id.examModes, R.id.examMode).get(3));
        List<String> uncompleted = rows(modes, R.id.uncompletedPassages, R.id.passageDateTime);
        List<String> completed = rows(modes, R.id.completedPassages, R.id.passageDateTime);
        // With four passages in each list, each list shows three passage rows and then "Show
        // more..." at index 3.
        assertEquals(Arrays.asList(4, "Show more...", 4, "Show more..."),
                Arrays.asList(uncompleted.size(), uncompleted.get(3), completed.size(), completed.get(3)));
        click(modes, R.id.uncompletedPassages, 3);
        next(modes, UncompletedPassagesActivity.class);
        click(modes, R.id.completedPassages, 3);
        next(modes, CompletedPassagesActivity.class);

        // clickMenuItem returns true only when the menu handled the item.
        assertTrue(shadowOf(modes).clickMenuItem(R.id.examInfo));
        ExamInfoActivity info = next(modes, ExamInfoActivity.class);
        assertEquals(Arrays.asList("Colours", "Exam number: DEMO-100", "Exam name: Colours"), Arrays.asList(
                text(info, R.id.examDisplayName), text(info, R.id.examNumber), text(info, R.id.examName)));
    }

    @Test
    public void examsModeStartsPickedVariant() throws Exception {
        // Row 0 is Exams; tapping variant 1 must start exactly that variant's question offsets.
        ExamVariantsActivity variants = openMode(0, ExamVariantsActivity.class);
        click(variants, R.id.examVariants, 1);
        assertPassage(variants, structure().getExams().get(1).getQuestionsOffsets());
    }

    @Test
    public void sectionsModeStartsCheckedSectionsOnly() throws Exception {
        ExamSectionsActivity sections = openMode(1, ExamSectionsActivity.class);
        // With no section checked, Start opens nothing; tapping row 1 checks that section first.
        sections.findViewById(R.id.startExam).performClick();
        assertNull(shadowOf(sections).getNextStartedActivity());
        click(sections, R.id.examSections, 1);
        sections.findViewById(R.id.startExam).performClick();
        assertPassage(sections, structure().getSections().get(1).getQuestionsOffsets());
    }

    @Test
    public void rangeModeStartsQuestionsFromTo() throws Exception {
        QuestionsRangeActivity range = openMode(2, QuestionsRangeActivity.class);
        ((NumberPicker) range.findViewById(R.id.fromQuestionNumber)).setCurrent(2);
        range.findViewById(R.id.startExam).performClick();
        assertPassage(range, structure().getQuestionsOffsets().subList(1, 3));
    }

    @Test
    public void randomModeStartsDistinctRandomQuestions() throws Exception {
        RandomQuestionsExamModeActivity random = openMode(3, RandomQuestionsExamModeActivity.class);
        ((NumberPicker) random.findViewById(R.id.randomQuestionCount)).setCurrent(2);
        random.findViewById(R.id.startExam).performClick();
        List<Integer> offsets = CurrentExamPassageHolder.getInstance().get().getQuestionsOffsets();
        // Two offsets, both distinct and all taken from the exam, show that the random pick has no
        // repeats.
        assertEquals(2, new HashSet<Integer>(offsets).size());
        assertTrue(structure().getQuestionsOffsets().containsAll(offsets));
        assertPassage(random, offsets);
    }

    @Test
    public void incorrectlyAnsweredModeStartsQuestionsWrongAtLeastNTimes() throws Exception {
        ExamModesActivity modes = openExam(AppTestSupport.exam("standard", false));
        // Completed passages: all three questions with the first answered right, then the second
        // alone, continued before it was finished, so the wrong counts are 0, 2 and 1.
        List<Integer> all = structure().getQuestionsOffsets();
        // The first passage opens question 0, checks answer A as correct, and is finished.
        ExamManager first = new ExamManager(modes, new ArrayList<Integer>(all));
        first.getQuestion(modes, 0);
        first.setQuestionAnswerChecked(0, "A", true);
        first.onFinishExam(modes);
        // This passage, holding only the second question, is left unfinished, and the next line
        // continues it through the passage holder and finishes it.
        new ExamManager(modes, new ArrayList<Integer>(all.subList(1, 2)));
        new ExamManager(modes, CurrentExamPassageHolder.getInstance().get()).onFinishExam(modes);
        modesScreen.pause().resume();

        // Row 4 is the incorrectly answered mode, because the sections mode is kept here: Exams,
        // Sections, Range, Random, then this one.
        click(modes, R.id.examModes, 4);
        IncorrectlyAnsweredModeActivity mode = next(modes, IncorrectlyAnsweredModeActivity.class);
        NumberPicker count = (NumberPicker) mode.findViewById(R.id.incorrectRetryingCount);
        // Asking for 9 gives 2, the highest wrong count, so with N=2 only the second question
        // qualifies.
        count.setCurrent(9);
        assertEquals(2, count.getCurrent());
        mode.findViewById(R.id.startExam).performClick();
        assertPassage(mode, all.subList(1, 2));
    }

    @Test
    public void descriptionShownBeforeQuestionsAndStartOpensThem() throws Exception {
        // A backslash in the description must reach the page as a backslash.
        openExam(AppTestSupport.exam("standard", true).replace("about colours.", "about colours in C:\\exams."));
        // The modes screen already opened with this description is reused, because openMode with
        // two arguments would write the plain exam again.
        QuestionsRangeActivity range = openMode(2, QuestionsRangeActivity.class, modesScreen.get());
        range.findViewById(R.id.startExam).performClick();
        // With a description present, Start opens the description page instead of the questions.
        ExamDescriptionActivity_ description = next(range, ExamDescriptionActivity_.class);
        AppTestSupport.settle();
        WebView page = (WebView) description.findViewById(R.id.examDescription);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Three questions about colours in C:%5Cexams."));

        description.findViewById(R.id.startExam).performClick();
        next(description, QuestionActivity.class);
        // Start on the description page opens the questions and finishes the description page.
        assertTrue(description.isFinishing());
    }

    private ExamModesActivity openExam(String text) throws Exception {
        File root = AppTestSupport.mountStorage();
        AppTestSupport.write(new File(root, "Colours.vce"), text);
        files = AppTestSupport.startApp();
        ((ListView) files.findViewById(R.id.examFiles)).performItemClick(null, 0, 0L);
        AppTestSupport.settle();
        // The modes screen is built from the intent the files screen started, so it gets the same
        // extras.
        modesScreen = Robolectric.buildActivity(ExamModesActivity.class, shadowOf(files).getNextStartedActivity()).setup();
        return modesScreen.get();
    }

    private <T extends Activity> T openMode(int row, Class<T> type) throws Exception {
        // Every mode test without its own text opens the plain standard exam, which has sections
        // and three questions.
        return openMode(row, type, openExam(AppTestSupport.exam("standard", false)));
    }

    private static <T extends Activity> T openMode(int row, Class<T> type, ExamModesActivity modes) {
        click(modes, R.id.examModes, row);
        return next(modes, type);
    }

    /** Checks that {@code from} started {@code type} last, and runs it. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // is checked only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ExamStructure structure() {
        return CurrentExamFileReaderHolder.getInstance().get().getExamStructure();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private static List<String> rows(Activity activity, int listId, int viewId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<String>();
        // The loop runs to the adapter's count, so placeholder rows such as "No saved sessions"
        // are collected too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(AppTestSupport.rowText(list, i, viewId));
        }
        return texts;
    }

    private static void click(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // The adapter builds the row view at that position and passes it to the listener, so the
        // listener gets a real view and not null.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0L);
    }

    /** The new passage is stored uncompleted with these questions, and the questions open. */
    private static void assertPassage(Activity mode, List<Integer> offsets) {
        assertEquals(offsets, CurrentExamPassageHolder.getInstance().get().getQuestionsOffsets());
        List<ExamPassage> stored = ExamPassage.getUncompletedPassages(mode, CurrentExamHolder.getInstance().get());
        // Exactly one uncompleted passage must be stored for the current exam, since each mode
        // test starts from a freshly written exam file.
        assertEquals(1, stored.size());
        assertEquals(offsets, stored.get(0).getQuestionsOffsets());
        assertEquals(QuestionActivity.class.getName(), shadowOf(mode).getNextStartedActivity().getComponent().getClassName());
        // The mode screen is done with once its passage starts.
        assertTrue(mode.isFinishing());
    }
}
