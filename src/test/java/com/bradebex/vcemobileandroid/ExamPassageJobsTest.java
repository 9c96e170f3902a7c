/*
 * Runs the exam-taking flow end to end under Robolectric. Each test writes an exam file into
 * mounted storage, opens it from the file list, picks a mode and a variant, then works the
 * question pager, its HtmlView pages, the menu items and the review, result and passage-list
 * screens. The helpers stand in for what a real WebView would report: they call the shadow's
 * WebChromeClient with a JSON console message, or the WebViewClient's onPageFinished, and then
 * read back the script the activity loaded in reply. State is shared through the singleton holders
 * for the current exam, passage and exam manager, and through the modes controller, so startExam
 * must run first in every test. Results are checked both on screen and in the stored ExamPassage
 * records.
 */
package com.bradebex.vcemobileandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.activity.CaseStudyActivity_;
import com.bradebex.vcemobileandroid.activity.CompletedPassagesActivity;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamModesActivity;
import com.bradebex.vcemobileandroid.activity.ExamResultsActivity;
import com.bradebex.vcemobileandroid.activity.ExamVariantsActivity;
import com.bradebex.vcemobileandroid.activity.ExhibitsActivity;
import com.bradebex.vcemobileandroid.activity.ImageViewerActivity;
import com.bradebex.vcemobileandroid.activity.InExamModeReviewActivity;
import com.bradebex.vcemobileandroid.activity.InResultsModeReviewActivity;
import com.bradebex.vcemobileandroid.activity.QuestionActivity;
import com.bradebex.vcemobileandroid.activity.QuestionReviewActivity;
import com.bradebex.vcemobileandroid.activity.UncompletedPassagesActivity;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.database.ExamPassageQuestion;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.fragment.QuestionFragment;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamPassageHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.HtmlView;
import com.bradebex.vcemobileandroid.widget.ZoomImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static com.bradebex.vcemobileandroid.AppTestSupport.rowText;
import static com.bradebex.vcemobileandroid.AppTestSupport.settle;
import static com.bradebex.vcemobileandroid.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamPassageJobsTest {

    /**
     * startExam writes this text at the moment it is called, so a test may replace it first, as
     * the shuffle test does.
     */
    private String examText = AppTestSupport.exam("standard", false);
    /**
     * Only startExam sets this; startVariant and showMore reuse it, so both assume startExam ran
     * earlier in the same test.
     */
    private ActivityController<ExamModesActivity> modes;

    /**
     * Builds the row view through the adapter and passes it, with its position and id, to
     * performItemClick. The list's item click listener then runs as on a tap, even if the list has
     * no laid-out children.
     */
    private static void click(Activity activity, int listId, int position) {
        ListView list = list(activity, listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Opens the exam file from the exam files screen and starts variant "Exam A". */
    private QuestionActivity startExam() throws Exception {
        File root = AppTestSupport.mountStorage();
        // The file is written before the app starts, so it is already row 0 of the file list when
        // the click below picks it.
        AppTestSupport.write(new File(root, "Colours.vce"), examText);
        ExamFilesActivity files = AppTestSupport.startApp();
        click(files, R.id.examFiles, 0);
        settle();
        // The modes screen is built from the intent the files screen started, so it gets the
        // extras that screen put there. The controller is kept so that later passages start from
        // this same screen.
        modes = Robolectric.buildActivity(ExamModesActivity.class, shadowOf(files).getNextStartedActivity()).setup();
        return startVariant();
    }

    /** On the exam modes screen, picks the exams mode and variant "Exam A". */
    private QuestionActivity startVariant() {
        click(modes.get(), R.id.examModes, 0);
        ExamVariantsActivity variants = startNext(modes.get(), ExamVariantsActivity.class);
        click(variants, R.id.examVariants, 0);
        QuestionActivity questions = startNext(variants, QuestionActivity.class);
        settle();
        return questions;
    }

    private static ViewPager pager(QuestionActivity activity) {
        return (ViewPager) activity.findViewById(R.id.questionsPager);
    }

    private static QuestionFragment page(QuestionActivity activity) {
        // Follows whatever item the pager shows, so it tracks setCurrentItem calls, button clicks
        // and volume keys.
        return page(activity, pager(activity).getCurrentItem());
    }

    private static QuestionFragment page(QuestionActivity activity, int index) {
        // FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for that
        // position, so this reads the live page rather than a second copy.
        return (QuestionFragment) ((FragmentStatePagerAdapter) pager(activity).getAdapter()).instantiateItem(pager(activity), index);
    }

    /**
     * Sends a console message shaped as {"method":m,"params":{p}} to onConsoleMessage, as the page
     * script would. params is pasted inside the braces as it is, so callers pass ready-made JSON
     * pairs or an empty string. For example, check(view, "B", true) sends
     * {"method":"onAnswerCheckedChanged","params":{"answerLetter":"B","checked":true}}.
     */
    private static void send(HtmlView view, String method, String params) {
        shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "{\"method\":\"" + method + "\",\"params\":{" + params + "}}", "", 0, ConsoleMessage.MessageLevel.LOG));
    }

    /** The page reports an answer checked or unchecked by the user. */
    private static void check(HtmlView view, String letter, boolean checked) {
        send(view, "onAnswerCheckedChanged", "\"answerLetter\":\"" + letter + "\",\"checked\":" + checked);
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The current question's page, finished loading as the WebView would report it. */
    private static HtmlView shownPage(QuestionActivity activity) {
        return shown(page(activity));
    }

    private static HtmlView shown(QuestionFragment page) {
        HtmlView html = page.getQuestionContentHtmlView();
        // Reporting the page as finished, with its own URL, makes the client load whatever script
        // follows a page load; tests read that script with getLastLoadedUrl.
        shadowOf(html).getWebViewClient().onPageFinished(html, html.getUrl());
        return html;
    }

    private static String subtitle(QuestionActivity activity) {
        // Tests read the subtitle to learn the position, in the form "Question n of m".
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void questionsMoveKeepCheckedAnswersAndMarksAndShowTheAnswer() throws Exception {
        // Checking B, unchecking it and then checking A must leave only A, both in the manager's
        // cache and in the saved ExamPassageQuestion row.
        QuestionActivity activity = startExam();
        assertEquals("Question 1 of 2", subtitle(activity));
        assertReadsWhole(activity, "Question 1 of 2");
        // The page is served from the cache dir through the app's content provider.
        Uri uri = Uri.parse(page(activity).getQuestionContentHtmlView().getUrl());
        // A Scanner with the delimiter "\A" returns the whole stream as one token, so the contains
        // check sees the full page.
        assertTrue(new Scanner(activity.getContentResolver().openInputStream(uri)).useDelimiter("\\A").next().contains("Which colour is shown?"));
        HtmlView html = shownPage(activity);
        check(html, "B", true);
        check(html, "B", false);
        check(html, "A", true);
        shadowOf(activity).clickMenuItem(R.id.markQuestion);
        shadowOf(activity).clickMenuItem(R.id.showAnswer);
        // Show answer replies by loading a javascript: URL that walks the answers and shows the
        // explanation.
        String script = shadowOf(html).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:$('.answer').each(") && script.contains("$('.explanation').show();"));

        // The first volume press offers to move with the volume buttons; yes switches that on.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("Move between questions with the volume buttons?", confirm());
        // The first press only asks, so the position is still question 1 after saying yes.
        assertEquals("Question 1 of 2", subtitle(activity));
        // With volume navigation now on, volume down moves forward one question.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("Question 2 of 2", subtitle(activity));
        activity.findViewById(R.id.previousQuestion).performClick();
        assertEquals("Question 1 of 2", subtitle(activity));
        // Moving the pager directly updates the subtitle too, just as the buttons and keys do.
        pager(activity).setCurrentItem(1);
        assertEquals("Question 2 of 2", subtitle(activity));
        settle();

        ExamManager manager = CurrentExamManagerHolder.getInstance().get();
        assertEquals("A", manager.getQuestionFromCacheByIndex(0).getCheckedAnswersLetters());
        // The saved row is keyed by the passage and by the question's offset in the file, the same
        // offset the manager maps index 0 to.
        ExamPassageQuestion saved = ExamPassageQuestion.findByQuestionOffset(activity,
                CurrentExamPassageHolder.getInstance().get(), manager.getQuestionOffset(0));
        assertEquals(Arrays.asList("A"), saved.getCheckedAnswers());
        assertTrue(saved.isMarked());
    }

    @Test
    public void shuffledAnswersKeepTheirOrderWhenTheQuestionIsShownAgain() throws Exception {
        // commit writes synchronously, so the shuffle setting is in place before the exam starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("shuffleAnswers", true).commit();
        // One variant of three questions whose answers may be shuffled, the first with six answers.
        examText = AppTestSupport.exam("standard", false).replace("shuffle: no", "shuffle: yes").replace("variant: Exam B\n", "")
                .replace("answer: B - Blue\n", "answer: B - Blue\nanswer: C - Green\nanswer: D - Cyan\nanswer: E - Pink\nanswer: F - Grey\n");
        QuestionActivity activity = startExam();
        HtmlView html = shownPage(activity);
        // The script loaded once the first page finishes reorders its answers and ends by calling
        // the shuffled callback.
        String swaps = shadowOf(html).getLastLoadedUrl();
        assertTrue(swaps, swaps.endsWith("callOnAnswersShuffledCallback();"));

        // Swipes that settle on their page.
        pager(activity).setCurrentItem(2, false);
        settle();
        pager(activity).setCurrentItem(0, false);
        settle();
        HtmlView again = shownPage(activity);
        assertTrue(again != html);
        // The rebuilt page gets exactly the same reordering script, so a question's shuffle is
        // kept rather than drawn again.
        assertEquals(swaps, shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void exhibitsImagesAndCaseStudyOpenFromTheQuestion() throws Exception {
        QuestionActivity activity = startExam();
        // The second question's file offset; the case study page is expected at the path
        // "/offset/casestudy.html".
        int offset = CurrentExamManagerHolder.getInstance().get().getQuestionOffset(1);
        // Tapping an image on question 1 opens the viewer on that image, whose bitmap is 16 pixels
        // wide.
        send(shownPage(activity), "onImageClicked", "\"imageSrc\":\"image_1.png\"");
        assertEquals(16, imageWidth(startNext(activity, ImageViewerActivity.class)));

        pager(activity).setCurrentItem(1, false);
        settle();
        HtmlView html = shownPage(activity);
        // The exhibits button lists the second question's exhibits; the first one, "Colour wheel",
        // opens a 64-pixel-wide image.
        send(html, "onExhibitsButtonClicked", "");
        ExhibitsActivity exhibits = startNext(activity, ExhibitsActivity.class);
        assertEquals("Colour wheel", rowText(list(exhibits, R.id.exhibits), 0, android.R.id.text1));
        click(exhibits, R.id.exhibits, 0);
        ImageViewerActivity viewer = startNext(exhibits, ImageViewerActivity.class);
        assertEquals(64, imageWidth(viewer));
        ZoomImageView zoom = (ZoomImageView) viewer.findViewById(R.id.image);
        zoom.draw(new Canvas(Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888)));
        // Two fingers go down 50 apart: the action is ACTION_POINTER_DOWN with pointer index 1
        // shifted into the index bits. Moving them to 100 apart doubles the distance, so the
        // matrix's x scale must read 2 within 0.01.
        pinch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50);
        pinch(zoom, MotionEvent.ACTION_MOVE, 100);
        float[] matrix = new float[9];
        zoom.getImageMatrix().getValues(matrix);
        assertEquals(2f, matrix[Matrix.MSCALE_X], 0.01f);

        send(html, "onCaseStudyButtonClicked", "");
        CaseStudyActivity_ caseStudy = startNext(activity, CaseStudyActivity_.class);
        // The case study subtitle joins the question's position and the case study's name.
        assertEquals("Question 2 of 2: Paint shop", caseStudy.getSupportActionBar().getSubtitle().toString());
        assertTrue(shadowOf((HtmlView) caseStudy.findViewById(R.id.caseStudyContent)).getLastLoadedUrl().endsWith("/" + offset + "/casestudy.html"));
        // Back from it, a second tap on the same button opens it again.
        send(html, "onCaseStudyButtonClicked", "");
        // Only the class of the started intent is checked here; no activity is built from it.
        assertEquals(CaseStudyActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inExamReviewListsAnswersAndMarksAndJumpsToTheQuestionPicked() throws Exception {
        QuestionActivity activity = startExam();
        check(shownPage(activity), "A", true);
        shadowOf(activity).clickMenuItem(R.id.markQuestion);
        shadowOf(activity).clickMenuItem(R.id.showReview);
        // Peeking leaves the request queued, so startNext can still start the review. The intent
        // is kept so the result can be handed back with its request code.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        InExamModeReviewActivity review = startNext(activity, InExamModeReviewActivity.class);
        ListView list = list(review, R.id.review);
        // Row 0, answered A and marked, shows A and the mark icon. Row 1, never answered, shows
        // "Not answered" and hides the mark.
        assertEquals("A", rowText(list, 0, R.id.answersLetters));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.questionMarked).getVisibility());
        assertEquals("Not answered", rowText(list, 1, R.id.answersLetters));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.questionMarked).getVisibility());

        click(review, R.id.review, 1);
        assertTrue(review.isFinishing());
        // Robolectric passes no result between activities built separately, so the review's result
        // code is handed back through receiveResult. The pager then jumps to index 1.
        shadowOf(activity).receiveResult(intent, shadowOf(review).getResultCode(), null);
        assertEquals("Question 2 of 2", subtitle(activity));
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void saveKeepsThePassageCancelDeletesItAndFinishAsksThenShowsTheResults() throws Exception {
        // Three passages start from the same modes screen: one is saved after moving to question
        // 2, one is cancelled, and one is finished.
        QuestionActivity saved = startExam();
        check(shownPage(saved), "A", true);
        saved.findViewById(R.id.nextQuestion).performClick();
        shadowOf(saved).clickMenuItem(R.id.saveExam);
        QuestionActivity cancelled = startVariant();
        shadowOf(cancelled).clickMenuItem(R.id.cancelExam);
        // Both Save and Cancel close their question screen.
        assertTrue(saved.isFinishing() && cancelled.isFinishing());
        settle();
        List<ExamPassage> passages = ExamPassage.getPassages(saved, CurrentExamHolder.getInstance().get());
        // Only the saved passage is stored, since cancelling removes the passage it belonged to.
        assertEquals(1, passages.size());
        ExamPassage passage = passages.get(0);
        assertFalse(passage.isCompleted());
        // Index 1 is kept because Next was pressed before saving.
        assertEquals(1, passage.getCurrentQuestionIndex());
        assertEquals(Arrays.asList("A"), ExamPassageQuestion.findByQuestionOffset(saved, passage,
                passage.getQuestionsOffsets().get(0)).getCheckedAnswers());

        QuestionActivity finished = startVariant();
        ExamResultsActivity results = finishAnsweringA(finished);
        // The finish confirmation is read from the latest dialog, since finish() does not return
        // its message.
        assertEquals("Finish the exam and see the result?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(finished.isFinishing());
        // The finished passage is the only completed one; the saved passage stays uncompleted.
        assertEquals(1, ExamPassage.getCompletedPassages(saved, CurrentExamHolder.getInstance().get()).size());
        // A is right on question 1 and question 2 is unanswered, so the score is 1 of 2, which is
        // 50%. That is below the 70% pass mark, so the result is Failed, with Basics at 100% and
        // Mixing at 0%.
        assertEquals("Your score: 50%", text(results, R.id.userScore));
        assertEquals("Passing score: 70%", text(results, R.id.passingScore));
        assertEquals("Failed", text(results, R.id.examResult));
        ListView sections = list(results, R.id.sectionsReview);
        assertEquals("Basics", rowText(sections, 0, R.id.sectionName));
        assertEquals("100% correct", rowText(sections, 0, R.id.correctAnswers));
        assertEquals("Mixing", rowText(sections, 1, R.id.sectionName));
        assertEquals("0% correct", rowText(sections, 1, R.id.correctAnswers));
    }

    @Test
    public void resultsReviewShowsEachQuestionReadOnlyAndFinishClosesIt() throws Exception {
        ExamResultsActivity results = finishAnsweringA(startExam());
        results.findViewById(R.id.showResultsReview).performClick();
        InResultsModeReviewActivity review = startNext(results, InResultsModeReviewActivity.class);
        ListView list = list(review, R.id.review);
        // In review, question 1 (answered A) shows Correct and the unanswered question 2 shows
        // Incorrect.
        assertEquals("Correct", rowText(list, 0, R.id.questionCorrectIndicator));
        assertEquals("Incorrect", rowText(list, 1, R.id.questionCorrectIndicator));

        click(review, R.id.review, 0);
        QuestionReviewActivity question = startNext(review, QuestionReviewActivity.class);
        settle();
        assertEquals("Question 1 of 2", subtitle(question));
        assertReadsWhole(question, "Question 1 of 2");
        // The review page is read-only with the correct answer revealed: its loaded script ends
        // with the visibility callback called with true.
        assertTrue(shadowOf(shownPage(question)).getLastLoadedUrl().endsWith("callOnCorrectAnswerVisibilityChangedCallback(true);"));
        shadowOf(question).clickMenuItem(R.id.finishExam);
        // Finish in the question review closes it along with the review and results screens
        // beneath it.
        assertTrue(question.isFinishing() && review.isFinishing() && results.isFinishing());
    }

    @Test
    public void takeIncorrectQuestionsStartsAPassageOfJustThose() throws Exception {
        ExamResultsActivity results = finishAnsweringA(startExam());
        // The offset of question 2, the one left unanswered, is read before the new passage
        // replaces the current manager.
        int incorrectOffset = CurrentExamManagerHolder.getInstance().get().getQuestionOffset(1);
        results.findViewById(R.id.showResultsReview).performClick();
        InResultsModeReviewActivity review = startNext(results, InResultsModeReviewActivity.class);
        Button take = (Button) review.findViewById(R.id.takeIncorrectQuestions);
        // The button's count is the number of incorrect questions, here 1.
        assertEquals("Take incorrect questions (1)", take.getText().toString());
        take.performClick();
        // The old passage's results and review close.
        assertTrue(review.isFinishing() && results.isFinishing());
        QuestionActivity again = startNext(review, QuestionActivity.class);
        assertEquals("Question 1 of 1", subtitle(again));
        // The new passage holds only that question, at the same file offset.
        assertEquals(incorrectOffset, CurrentExamManagerHolder.getInstance().get().getQuestionOffset(0));
    }

    @Test
    public void uncompletedPassagesContinueAtTheirQuestionAndDelete() throws Exception {
        QuestionActivity answered = startExam();
        check(shownPage(answered), "A", true);
        answered.findViewById(R.id.nextQuestion).performClick();
        // Back keeps the answers of the question shown, as "Save and exit" does.
        check(shownPage(answered), "C", true);
        // Back press stores the passage and its answers, like Save and exit.
        answered.onBackPressed();
        // Three more saved passages make four, one more than the modes list shows before its "Show
        // more..." row.
        for (int i = 0; i < 3; i++) {
            shadowOf(startVariant()).clickMenuItem(R.id.saveExam);
        }
        UncompletedPassagesActivity passages = showMore(R.id.uncompletedPassages, UncompletedPassagesActivity.class);
        assertEquals(4, list(passages, R.id.uncompletedPassages).getAdapter().getCount());

        // The answered passage was saved first, so it is listed last.
        click(passages, R.id.uncompletedPassages, 3);
        assertEquals("Continue this session?", confirm());
        QuestionActivity continued = startNext(passages, QuestionActivity.class);
        settle();
        assertEquals("Question 2 of 2", subtitle(continued));
        // Continuing opens at the saved index 1, and its page script checks C again; page 0 gets
        // its A checked in the same way.
        assertEquals("javascript:checkAnswers('C');", shadowOf(shownPage(continued)).getLastLoadedUrl());
        assertEquals("javascript:checkAnswers('A');", shadowOf(shown(page(continued, 0))).getLastLoadedUrl());
        // Saving again keeps the continued passage uncompleted, so the list still holds four.
        shadowOf(continued).clickMenuItem(R.id.saveExam);

        passages = showMore(R.id.uncompletedPassages, UncompletedPassagesActivity.class);
        // Each confirmed long press on row 0 deletes one passage, counting down from 4 to 1. After
        // the last one the screen finishes and the store holds no passages.
        for (int left = 4; left > 0; left--) {
            ListView list = list(passages, R.id.uncompletedPassages);
            assertEquals(left, list.getAdapter().getCount());
            longPress(list, 0);
            assertEquals("Delete this session?", confirm());
        }
        assertTrue(passages.isFinishing());
        assertEquals(0, ExamPassage.getPassages(passages, CurrentExamHolder.getInstance().get()).size());
    }

    @Test
    public void completedPassagesShowTheirScoresDeleteAndOpenTheirReviewAgainAndAgain() throws Exception {
        finishAnsweringA(startExam());
        // Three more passages are finished with no answers, so the answered one becomes the oldest
        // of four.
        for (int i = 0; i < 3; i++) {
            finish(startVariant());
        }
        CompletedPassagesActivity passages = showMore(R.id.completedPassages, CompletedPassagesActivity.class);
        ListView list = list(passages, R.id.completedPassages);
        // The answered passage was finished first, so it is listed last.
        List<ExamPassage> completed = ExamPassage.getCompletedPassages(passages, CurrentExamHolder.getInstance().get());
        // The rows appear in the order getCompletedPassages returns them, so row 3 and get(3) are
        // the same passage.
        assertEquals(completed.get(3).getFormattedStartTime(), rowText(list, 3, R.id.passageDateTime));
        assertEquals("Score: 50%", rowText(list, 3, R.id.score));
        assertEquals("Incorrect: 1 of 2", rowText(list, 3, R.id.incorrectQuestionCount));

        longPress(list, 0);
        assertEquals("Delete this session?", confirm());
        assertEquals(3, list(passages, R.id.completedPassages).getAdapter().getCount());
        // Deleting row 0 removes completed.get(0) from the store, so looking it up by id returns
        // null.
        assertEquals(null, ExamPassage.findById(passages, ExamPassage.class, completed.get(0).getId()));

        // After the delete, the old row 3 moves up to row 2, so this opens the answered passage,
        // with one Correct and one Incorrect question.
        click(passages, R.id.completedPassages, 2);
        InResultsModeReviewActivity review = startNext(passages, InResultsModeReviewActivity.class);
        ListView questions = list(review, R.id.review);
        assertEquals("Correct", rowText(questions, 0, R.id.questionCorrectIndicator));
        assertEquals("Incorrect", rowText(questions, 1, R.id.questionCorrectIndicator));
        // The second question, never shown in the passage, is read with the first and again on return.
        click(review, R.id.review, 0);
        // Opens question 1's review and goes back through the Show review item, so the review list
        // opens the question a second time below.
        shadowOf(startNext(review, QuestionReviewActivity.class)).clickMenuItem(R.id.showReview);
        settle();
        click(review, R.id.review, 0);
        QuestionReviewActivity question = startNext(review, QuestionReviewActivity.class);
        settle();
        // Moves to question 2 without smooth scrolling; the subtitle and the reveal script must
        // already match that page.
        pager(question).setCurrentItem(1, false);
        assertEquals("Question 2 of 2", subtitle(question));
        assertTrue(shadowOf(shownPage(question)).getLastLoadedUrl().endsWith("callOnCorrectAnswerVisibilityChangedCallback(true);"));
        // Reviewing starts no passage, so the list of passages stays open beneath.
        assertFalse(passages.isFinishing());
    }

    /** Back on the exam modes screen, opens the whole list of passages through its "Show more..." row. */
    private <T extends Activity> T showMore(int listId, Class<T> type) {
        settle();
        // Pausing and resuming the modes screen, which stayed open under the others, lets it read
        // again the passages stored since it was first shown.
        modes.pause().resume();
        // Row 3 is "Show more...", so only three passages are listed before it; the tests store
        // four to reach it.
        assertEquals("Show more...", rowText(list(modes.get(), listId), 3, R.id.passageDateTime));
        click(modes.get(), listId, 3);
        return startNext(modes.get(), type);
    }

    /** The text is shown on the screen, not cut off. */
    private static void assertReadsWhole(Activity activity, String text) {
        ArrayList<View> shown = new ArrayList<View>();
        // Exactly one view must show the text, and its first line must have no ellipsized
        // characters, so the text is not cut off.
        activity.getWindow().getDecorView().findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertEquals(0, ((TextView) shown.get(0)).getLayout().getEllipsisCount(0));
    }

    private static void longPress(ListView list, int position) {
        // getChildAt counts laid-out children, so the position equals the adapter position only
        // while the list is scrolled to the top.
        list.getChildAt(position).performLongClick();
    }

    /** Says yes to the dialog on screen and returns its message. */
    private static String confirm() {
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button and settles again, so whatever the yes answer starts has run
        // before the caller goes on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The message is read from the dialog after the click; the dialog object still holds it.
        return shadowOf(dialog).getMessage().toString();
    }

    /** Answers A on the first question, finishes the exam and opens its results. */
    private static ExamResultsActivity finishAnsweringA(QuestionActivity activity) {
        check(shownPage(activity), "A", true);
        return finish(activity);
    }

    private static ExamResultsActivity finish(QuestionActivity activity) {
        // The message of the finish confirmation is not checked here; the save test reads it from
        // the latest dialog.
        shadowOf(activity).clickMenuItem(R.id.finishExam);
        confirm();
        return startNext(activity, ExamResultsActivity.class);
    }

    private static int imageWidth(ImageViewerActivity viewer) {
        // Reads the width of the drawable's bitmap, that is, the source image's pixels rather than
        // the view's size.
        return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Two fingers on a line through the view's centre, the given distance apart. */
    private static void pinch(View view, int action, float distance) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // With a width of 200 and a distance of 50, the fingers sit at x 75 and 125, both at half
        // the height.
        at[0].x = (view.getWidth() - distance) / 2;
        at[1].x = (view.getWidth() + distance) / 2;
        at[0].y = at[1].y = view.getHeight() / 2f;
        // A two-pointer event with pointer ids 0 and 1, both down time and event time 0, and no
        // meta state or flags.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, new int[] {0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
    }
}
