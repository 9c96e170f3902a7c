package com.bradebex.vcemobileandroid;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.ConsoleMessage;
import android.view.KeyEvent;
import android.widget.ListView;

import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamModesActivity;
import com.bradebex.vcemobileandroid.activity.ExamVariantsActivity;
import com.bradebex.vcemobileandroid.activity.QuestionActivity;
import com.bradebex.vcemobileandroid.database.ExamPassageQuestion;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.fragment.QuestionFragment;
import com.bradebex.vcemobileandroid.singletone.CurrentExamPassageHolder;
import com.bradebex.vcemobileandroid.util.PreferencesAccessor;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.HtmlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.bradebex.vcemobileandroid.AppTestSupport.settle;
import static com.bradebex.vcemobileandroid.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamPassageJobsTest {

    private String examText = AppTestSupport.exam("standard", false);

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
        ExamModesActivity modes = startNext(files, ExamModesActivity.class);
        click(modes, R.id.examModes, 0);
        ExamVariantsActivity variants = startNext(modes, ExamVariantsActivity.class);
        click(variants, R.id.examVariants, 0);
        QuestionActivity questions = startNext(variants, QuestionActivity.class);
        settle();
        return questions;
    }

    private static QuestionFragment page(QuestionActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.questionsPager);
        return (QuestionFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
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
}
