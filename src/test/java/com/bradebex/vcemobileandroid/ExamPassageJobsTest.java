package com.bradebex.vcemobileandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.ConsoleMessage;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import com.bradebex.vcemobileandroid.util.PreferencesAccessor;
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
import java.util.Arrays;
import java.util.List;

import static com.bradebex.vcemobileandroid.AppTestSupport.settle;
import static com.bradebex.vcemobileandroid.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamPassageJobsTest {

    private String examText = AppTestSupport.exam("standard", false);
    private ActivityController<ExamModesActivity> modes;

    private static void click(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Opens the exam file from the exam files screen and starts variant "Exam A". */
    private QuestionActivity startExam() throws Exception {
        File root = AppTestSupport.mountStorage();
        AppTestSupport.write(new File(root, "Colours.vce"), examText);
        ExamFilesActivity files = AppTestSupport.startApp();
        click(files, R.id.examFiles, 0);
        settle();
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

    private static QuestionFragment page(QuestionActivity activity) {
        return page(activity, ((ViewPager) activity.findViewById(R.id.questionsPager)).getCurrentItem());
    }

    private static QuestionFragment page(QuestionActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.questionsPager);
        return (QuestionFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, index);
    }

    private static void send(HtmlView view, String method, String params) {
        shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "{\"method\":\"" + method + "\",\"params\":{" + params + "}}", "", 0, ConsoleMessage.MessageLevel.LOG));
    }

    /** The current question's page, finished loading as the WebView would report it. */
    private static HtmlView shownPage(QuestionActivity activity) {
        HtmlView html = page(activity).getQuestionContentHtmlView();
        shadowOf(html).getWebViewClient().onPageFinished(html, html.getUrl());
        return html;
    }

    private static String subtitle(QuestionActivity activity) {
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void questionsMoveAndKeepCheckedAnswersAndMarks() throws Exception {
        PreferencesAccessor.setIsNavigationBetweenQuestionsViaVolumeButtonsEnabled(RuntimeEnvironment.getApplication(), true);
        QuestionActivity activity = startExam();
        assertEquals("Question 1 of 2", subtitle(activity));
        HtmlView html = shownPage(activity);
        send(html, "onAnswerCheckedChanged", "\"answerLetter\":\"B\",\"checked\":true");
        send(html, "onAnswerCheckedChanged", "\"answerLetter\":\"B\",\"checked\":false");
        send(html, "onAnswerCheckedChanged", "\"answerLetter\":\"A\",\"checked\":true");
        shadowOf(activity).clickMenuItem(R.id.markQuestion);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("Question 2 of 2", subtitle(activity));
        activity.findViewById(R.id.previousQuestion).performClick();
        assertEquals("Question 1 of 2", subtitle(activity));
        ((ViewPager) activity.findViewById(R.id.questionsPager)).setCurrentItem(1);
        assertEquals("Question 2 of 2", subtitle(activity));
        settle();

        ExamManager manager = CurrentExamManagerHolder.getInstance().get();
        assertEquals("A", manager.getQuestionFromCacheByIndex(0).getCheckedAnswersLetters());
        ExamPassageQuestion saved = ExamPassageQuestion.findByQuestionOffset(activity,
                CurrentExamPassageHolder.getInstance().get(), manager.getQuestionOffset(0));
        assertEquals(Arrays.asList("A"), saved.getCheckedAnswers());
        assertTrue(saved.isMarked());
    }

    @Test
    public void showAnswerColoursAnswersAndShowsExplanation() throws Exception {
        QuestionActivity activity = startExam();
        HtmlView html = shownPage(activity);
        shadowOf(activity).clickMenuItem(R.id.showAnswer);
        String script = shadowOf(html).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:$('.answer').each("));
        assertTrue(script, script.contains("$('.explanation').show();"));
        assertTrue(script.endsWith("callOnCorrectAnswerVisibilityChangedCallback(true);"));
    }

    @Test
    public void shuffledAnswersKeepTheirOrderWhenTheQuestionIsShownAgain() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("shuffleAnswers", true).commit();
        // One variant of three questions whose answers may be shuffled, the first with six answers.
        examText = AppTestSupport.exam("standard", false).replace("shuffle: no", "shuffle: yes").replace("variant: Exam B\n", "")
                .replace("answer: B - Blue\n", "answer: B - Blue\nanswer: C - Green\nanswer: D - Cyan\nanswer: E - Pink\nanswer: F - Grey\n");
        QuestionActivity activity = startExam();
        HtmlView html = shownPage(activity);
        String swaps = shadowOf(html).getLastLoadedUrl();
        assertTrue(swaps, swaps.endsWith("callOnAnswersShuffledCallback();"));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.questionsPager);
        // Swipes that settle on their page.
        pager.setCurrentItem(2, false);
        settle();
        pager.setCurrentItem(0, false);
        settle();
        HtmlView again = shownPage(activity);
        assertTrue(again != html);
        assertEquals(swaps, shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void exhibitsImagesAndCaseStudyOpenFromTheQuestion() throws Exception {
        QuestionActivity activity = startExam();
        int offset = CurrentExamManagerHolder.getInstance().get().getQuestionOffset(1);
        send(shownPage(activity), "onImageClicked", "\"imageSrc\":\"image_1.png\"");
        ImageViewerActivity image = startNext(activity, ImageViewerActivity.class);
        assertEquals(16, ((BitmapDrawable) ((ImageView) image.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

        ((ViewPager) activity.findViewById(R.id.questionsPager)).setCurrentItem(1, false);
        settle();
        HtmlView html = shownPage(activity);
        send(html, "onExhibitsButtonClicked", "");
        ExhibitsActivity exhibits = startNext(activity, ExhibitsActivity.class);
        assertEquals("Colour wheel", AppTestSupport.rowText((ListView) exhibits.findViewById(R.id.exhibits), 0, android.R.id.text1));
        click(exhibits, R.id.exhibits, 0);
        ImageViewerActivity viewer = startNext(exhibits, ImageViewerActivity.class);
        ZoomImageView zoom = (ZoomImageView) viewer.findViewById(R.id.image);
        assertEquals(64, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth());
        zoom.draw(new Canvas(Bitmap.createBitmap(zoom.getWidth(), zoom.getHeight(), Bitmap.Config.ARGB_8888)));
        pinch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50);
        pinch(zoom, MotionEvent.ACTION_MOVE, 100);
        float[] matrix = new float[9];
        zoom.getImageMatrix().getValues(matrix);
        assertEquals(2f, matrix[Matrix.MSCALE_X], 0.01f);

        send(html, "onCaseStudyButtonClicked", "");
        CaseStudyActivity_ caseStudy = startNext(activity, CaseStudyActivity_.class);
        assertEquals("Question 2 of 2: Paint shop", caseStudy.getSupportActionBar().getSubtitle().toString());
        HtmlView casePage = (HtmlView) caseStudy.findViewById(R.id.caseStudyContent);
        assertTrue(shadowOf(casePage).getLastLoadedUrl().endsWith("/" + offset + "/casestudy.html"));
    }

    @Test
    public void inExamReviewListsAnswersAndMarksAndJumpsToTheQuestionPicked() throws Exception {
        QuestionActivity activity = startExam();
        send(shownPage(activity), "onAnswerCheckedChanged", "\"answerLetter\":\"A\",\"checked\":true");
        shadowOf(activity).clickMenuItem(R.id.markQuestion);
        shadowOf(activity).clickMenuItem(R.id.showReview);
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        InExamModeReviewActivity review = startNext(activity, InExamModeReviewActivity.class);
        ListView list = (ListView) review.findViewById(R.id.review);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("A", AppTestSupport.rowText(list, 0, R.id.answersLetters));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.questionMarked).getVisibility());
        assertEquals("Not answered", AppTestSupport.rowText(list, 1, R.id.answersLetters));
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.questionMarked).getVisibility());

        click(review, R.id.review, 1);
        assertTrue(review.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(review).getResultCode(), null);
        assertEquals("Question 2 of 2", subtitle(activity));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.questionsPager)).getCurrentItem());
    }

    @Test
    public void saveKeepsThePassageAtItsQuestionAndCancelDeletesIt() throws Exception {
        QuestionActivity saved = startExam();
        send(shownPage(saved), "onAnswerCheckedChanged", "\"answerLetter\":\"A\",\"checked\":true");
        saved.findViewById(R.id.nextQuestion).performClick();
        shadowOf(saved).clickMenuItem(R.id.saveExam);
        assertTrue(saved.isFinishing());
        QuestionActivity cancelled = startVariant();
        shadowOf(cancelled).clickMenuItem(R.id.cancelExam);
        assertTrue(cancelled.isFinishing());
        settle();

        List<ExamPassage> passages = ExamPassage.getPassages(saved, CurrentExamHolder.getInstance().get());
        assertEquals(1, passages.size());
        ExamPassage passage = passages.get(0);
        assertFalse(passage.isCompleted());
        assertEquals(1, passage.getCurrentQuestionIndex());
        assertEquals(Arrays.asList("A"), ExamPassageQuestion.findByQuestionOffset(saved, passage,
                passage.getQuestionsOffsets().get(0)).getCheckedAnswers());
    }

    @Test
    public void finishAsksThenCompletesThePassageAndShowsTheResults() throws Exception {
        QuestionActivity activity = startExam();
        ExamResultsActivity results = finishAnsweringA(activity);
        assertEquals("Finish the exam and see the result?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.isFinishing());
        assertTrue(ExamPassage.getPassages(activity, CurrentExamHolder.getInstance().get()).get(0).isCompleted());

        assertEquals("Your score: 50%", text(results, R.id.userScore));
        assertEquals("Passing score: 70%", text(results, R.id.passingScore));
        assertEquals("Failed", text(results, R.id.examResult));
        ListView sections = (ListView) results.findViewById(R.id.sectionsReview);
        assertEquals(2, sections.getAdapter().getCount());
        assertEquals("Basics", AppTestSupport.rowText(sections, 0, R.id.sectionName));
        assertEquals("100% correct", AppTestSupport.rowText(sections, 0, R.id.correctAnswers));
        assertEquals("Mixing", AppTestSupport.rowText(sections, 1, R.id.sectionName));
        assertEquals("0% correct", AppTestSupport.rowText(sections, 1, R.id.correctAnswers));
    }

    @Test
    public void resultsReviewShowsEachQuestionReadOnlyAndFinishClosesIt() throws Exception {
        ExamResultsActivity results = finishAnsweringA(startExam());
        results.findViewById(R.id.showResultsReview).performClick();
        InResultsModeReviewActivity review = startNext(results, InResultsModeReviewActivity.class);
        ListView list = (ListView) review.findViewById(R.id.review);
        assertEquals("Correct", AppTestSupport.rowText(list, 0, R.id.questionCorrectIndicator));
        assertEquals("Incorrect", AppTestSupport.rowText(list, 1, R.id.questionCorrectIndicator));

        click(review, R.id.review, 0);
        QuestionReviewActivity question = startNext(review, QuestionReviewActivity.class);
        settle();
        assertEquals("Question 1 of 2", subtitle(question));
        HtmlView html = shownPage(question);
        assertTrue(shadowOf(html).getLastLoadedUrl().endsWith("callOnCorrectAnswerVisibilityChangedCallback(true);"));
        shadowOf(question).clickMenuItem(R.id.finishExam);
        assertTrue(question.isFinishing());
        assertTrue(review.isFinishing());
        assertTrue(results.isFinishing());
    }

    @Test
    public void takeIncorrectQuestionsStartsAPassageOfJustThose() throws Exception {
        ExamResultsActivity results = finishAnsweringA(startExam());
        int incorrectOffset = CurrentExamManagerHolder.getInstance().get().getQuestionOffset(1);
        results.findViewById(R.id.showResultsReview).performClick();
        InResultsModeReviewActivity review = startNext(results, InResultsModeReviewActivity.class);
        Button take = (Button) review.findViewById(R.id.takeIncorrectQuestions);
        assertEquals("Take incorrect questions (1)", take.getText().toString());
        take.performClick();
        QuestionActivity again = startNext(review, QuestionActivity.class);
        assertEquals("Question 1 of 1", subtitle(again));
        assertEquals(incorrectOffset, CurrentExamManagerHolder.getInstance().get().getQuestionOffset(0));
    }

    @Test
    public void uncompletedPassagesContinueAtTheirQuestionAndDelete() throws Exception {
        QuestionActivity answered = startExam();
        send(shownPage(answered), "onAnswerCheckedChanged", "\"answerLetter\":\"A\",\"checked\":true");
        answered.findViewById(R.id.nextQuestion).performClick();
        shadowOf(answered).clickMenuItem(R.id.saveExam);
        for (int i = 0; i < 3; i++) {
            shadowOf(startVariant()).clickMenuItem(R.id.saveExam);
        }
        UncompletedPassagesActivity passages = showMore(R.id.uncompletedPassages, UncompletedPassagesActivity.class);
        assertEquals(4, ((ListView) passages.findViewById(R.id.uncompletedPassages)).getAdapter().getCount());

        // The answered passage was saved first, so it is listed last.
        click(passages, R.id.uncompletedPassages, 3);
        assertEquals("Continue this session?", confirm());
        QuestionActivity continued = startNext(passages, QuestionActivity.class);
        settle();
        assertEquals("Question 2 of 2", subtitle(continued));
        HtmlView first = page(continued, 0).getQuestionContentHtmlView();
        shadowOf(first).getWebViewClient().onPageFinished(first, first.getUrl());
        assertEquals("javascript:checkAnswers('A');", shadowOf(first).getLastLoadedUrl());
        shadowOf(continued).clickMenuItem(R.id.saveExam);

        passages = showMore(R.id.uncompletedPassages, UncompletedPassagesActivity.class);
        for (int left = 4; left > 0; left--) {
            ListView list = (ListView) passages.findViewById(R.id.uncompletedPassages);
            assertEquals(left, list.getAdapter().getCount());
            longPress(list, 0);
            assertEquals("Delete this session?", confirm());
        }
        assertTrue(passages.isFinishing());
        assertEquals(0, ExamPassage.getPassages(passages, CurrentExamHolder.getInstance().get()).size());
    }

    @Test
    public void completedPassagesShowTheirScoresOpenTheirReviewAndDelete() throws Exception {
        finishAnsweringA(startExam());
        for (int i = 0; i < 3; i++) {
            finish(startVariant());
        }
        CompletedPassagesActivity passages = showMore(R.id.completedPassages, CompletedPassagesActivity.class);
        ListView list = (ListView) passages.findViewById(R.id.completedPassages);
        assertEquals(4, list.getAdapter().getCount());
        // The answered passage was finished first, so it is listed last.
        ExamPassage answered = ExamPassage.getCompletedPassages(passages, CurrentExamHolder.getInstance().get()).get(3);
        assertEquals(answered.getFormattedStartTime(), AppTestSupport.rowText(list, 3, R.id.passageDateTime));
        assertEquals("Score: 50%", AppTestSupport.rowText(list, 3, R.id.score));
        assertEquals("Incorrect: 1 of 2", AppTestSupport.rowText(list, 3, R.id.incorrectQuestionCount));
        assertEquals("Score: 0%", AppTestSupport.rowText(list, 0, R.id.score));

        click(passages, R.id.completedPassages, 3);
        InResultsModeReviewActivity review = startNext(passages, InResultsModeReviewActivity.class);
        ListView questions = (ListView) review.findViewById(R.id.review);
        assertEquals("Correct", AppTestSupport.rowText(questions, 0, R.id.questionCorrectIndicator));
        assertEquals("A", AppTestSupport.rowText(questions, 0, R.id.answersLetters));
        assertEquals("Incorrect", AppTestSupport.rowText(questions, 1, R.id.questionCorrectIndicator));

        longPress(list, 3);
        assertEquals("Delete this session?", confirm());
        list = (ListView) passages.findViewById(R.id.completedPassages);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(null, ExamPassage.findById(passages, ExamPassage.class, answered.getId()));
    }

    @Test
    public void aCompletedPassageCanBeReviewedAgainQuestionByQuestion() throws Exception {
        finishAnsweringA(startExam());
        settle();
        modes.pause().resume();
        click(modes.get(), R.id.completedPassages, 0);
        InResultsModeReviewActivity review = startNext(modes.get(), InResultsModeReviewActivity.class);
        // The second question, never shown in the passage, is read with the first and again on return.
        click(review, R.id.review, 0);
        shadowOf(startNext(review, QuestionReviewActivity.class)).clickMenuItem(R.id.showReview);
        settle();
        click(review, R.id.review, 0);
        QuestionReviewActivity question = startNext(review, QuestionReviewActivity.class);
        settle();
        ((ViewPager) question.findViewById(R.id.questionsPager)).setCurrentItem(1, false);
        assertEquals("Question 2 of 2", subtitle(question));
        assertTrue(shadowOf(shownPage(question)).getLastLoadedUrl().endsWith("callOnCorrectAnswerVisibilityChangedCallback(true);"));
    }

    /** Back on the exam modes screen, opens the whole list of passages through its "Show more..." row. */
    private <T extends Activity> T showMore(int listId, Class<T> type) {
        settle();
        modes.pause().resume();
        ListView list = (ListView) modes.get().findViewById(listId);
        assertEquals("Show more...", AppTestSupport.rowText(list, 3, R.id.passageDateTime));
        click(modes.get(), listId, 3);
        return startNext(modes.get(), type);
    }

    private static void longPress(ListView list, int position) {
        list.getChildAt(position).performLongClick();
    }

    /** Says yes to the dialog on screen and returns its message. */
    private static String confirm() {
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Answers A on the first question, finishes the exam and opens its results. */
    private static ExamResultsActivity finishAnsweringA(QuestionActivity activity) {
        send(shownPage(activity), "onAnswerCheckedChanged", "\"answerLetter\":\"A\",\"checked\":true");
        return finish(activity);
    }

    private static ExamResultsActivity finish(QuestionActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.finishExam);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return startNext(activity, ExamResultsActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Two fingers on a line through the view's centre, the given distance apart. */
    private static void pinch(View view, int action, float distance) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = view.getWidth() / 2f - distance / 2;
        coords[1].x = view.getWidth() / 2f + distance / 2;
        coords[0].y = coords[1].y = view.getHeight() / 2f;
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
