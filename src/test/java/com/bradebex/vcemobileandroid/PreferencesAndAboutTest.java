/*
 * Checks that settings changed through the Preferences screens reach the code that reads them, and
 * that About shows the app's name and version. openGroup walks from the files screen's menu to the
 * header with a given title and returns that group's list of settings. tap clicks a row and idles
 * the main looper so a dialog or fragment it opens is in place. The settings test then starts a
 * twelve-question exam and checks orientation, wake lock, navigation buttons, question order, font
 * size, answer shuffling and volume navigation on the question screen.
 */
package com.bradebex.vcemobileandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.bradebex.vcemobileandroid.activity.AboutActivity_;
import com.bradebex.vcemobileandroid.activity.ExamFilesActivity;
import com.bradebex.vcemobileandroid.activity.ExamModesActivity;
import com.bradebex.vcemobileandroid.activity.ExamVariantsActivity;
import com.bradebex.vcemobileandroid.activity.PreferencesActivity;
import com.bradebex.vcemobileandroid.activity.QuestionActivity;
import com.bradebex.vcemobileandroid.fragment.QuestionFragment;
import com.bradebex.vcemobileandroid.singletone.CurrentExamPassageHolder;
import com.bradebex.vcemobileandroid.widget.HtmlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.bradebex.vcemobileandroid.AppTestSupport.settle;
import static com.bradebex.vcemobileandroid.AppTestSupport.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndAboutTest {

    /** Clicks a row as a user taps it and lets the screen answer (a dialog shows, a fragment opens). */
    private static void tap(ListView list, int row) {
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Options item Preferences, then the header with the given title: the list of that group's settings. */
    private static ListView openGroup(ExamFilesActivity files, String title) {
        shadowOf(files).clickMenuItem(R.id.preferences);
        PreferencesActivity preferences = startNext(files, PreferencesActivity.class);
        ListView headers = preferences.getListView();
        int row = 0;
        // Steps through the headers until the title matches, with no upper bound, so the title
        // must be one of the headers.
        while (!title.equals(((PreferenceActivity.Header) headers.getAdapter().getItem(row)).getTitle(preferences.getResources()))) {
            row++;
        }
        tap(headers, row);
        // The group's fragment sits in the framework's "prefs" container, so its id is looked up
        // by name in the android package.
        PreferenceFragment group = (PreferenceFragment) preferences.getFragmentManager()
                .findFragmentById(preferences.getResources().getIdentifier("prefs", "id", "android"));
        return (ListView) group.getView().findViewById(android.R.id.list);
    }

    @Test
    public void settingsChangedInPreferencesReachTheirReaders() throws Exception {
        File root = AppTestSupport.mountStorage();
        // Twelve yes/no questions; even numbers have A correct and odd ones B. With twelve, a
        // shuffled order almost never equals the file order.
        StringBuilder exam = new StringBuilder("EXAMFILE standard\nnumber: DEMO-200\nname: Numbers\npassing: 700\nvariant: All\n");
        for (int i = 1; i <= 12; i++) {
            exam.append("question\ntext: Is ").append(i).append(" even?\nanswer: A ").append(i % 2 == 0 ? '+' : '-')
                    .append(" Yes\nanswer: B ").append(i % 2 == 0 ? '-' : '+').append(" No\nend\n");
        }
        AppTestSupport.write(new File(root, "Numbers.vce"), exam.toString());
        ExamFilesActivity files = AppTestSupport.startApp();
        // Before any change, the app holds a wake lock as soon as it starts.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Flips every check box: shuffle questions and answers on, prevent sleep and popups off,
        // volume buttons navigation on, navigation buttons off; then orientation Portrait.
        ListView behavior = openGroup(files, "Behavior");
        for (int row = 0; row <= 5; row++) {
            tap(behavior, row);
        }
        // Row 6 opens the orientation choices, and item 1 of the dialog's list picks Portrait.
        tap(behavior, 6);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 1);

        ListView appearance = openGroup(files, "Appearance");
        tap(appearance, 0); // font size: 150 % of the WebView's 16 in the preview, then in the question page
        AlertDialog fontSize = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) fontSize.findViewById(R.id.seekBar)).setProgress(100);
        // Tracing the preview's size: 150% of 16 is 24.
        assertEquals(24, ((HtmlView) fontSize.findViewById(R.id.preview)).getSettings().getDefaultFontSize());
        fontSize.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("150% of the normal size", ((Preference) appearance.getAdapter().getItem(0)).getSummary());

        // Cleared wake locks mean the null check below shows the question screen took none with
        // prevent sleep off.
        ShadowPowerManager.clearWakeLocks();
        tap((ListView) files.findViewById(R.id.examFiles), 0);
        settle();
        ExamModesActivity modes = startNext(files, ExamModesActivity.class);
        tap((ListView) modes.findViewById(R.id.examModes), 0);
        ExamVariantsActivity variants = startNext(modes, ExamVariantsActivity.class);
        tap((ListView) variants.findViewById(R.id.examVariants), 0);
        QuestionActivity questions = startNext(variants, QuestionActivity.class);
        settle();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, questions.getRequestedOrientation());
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertEquals(View.GONE, questions.findViewById(R.id.navigationButtons).getVisibility());
        List<Integer> order = CurrentExamPassageHolder.getInstance().get().getQuestionsOffsets();
        List<Integer> fileOrder = new ArrayList<Integer>(order);
        Collections.sort(fileOrder);
        // Sorting the offsets gives the file order, and the passage's order must differ from it
        // with shuffle on.
        assertNotEquals(fileOrder, order);

        ViewPager pager = (ViewPager) questions.findViewById(R.id.questionsPager);
        HtmlView page = ((QuestionFragment) ((FragmentStatePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, 0)).getQuestionContentHtmlView();
        // The question page uses the same size of 24 as the preview.
        assertEquals(24, page.getSettings().getDefaultFontSize());
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("callOnAnswersShuffledCallback();"));

        questions.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, pager.getCurrentItem());
        // With volume navigation already on, volume down moves straight to question 2 and shows no
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aboutShowsAppNameAndManifestVersion() {
        AppTestSupport.mountStorage();
        ExamFilesActivity files = AppTestSupport.startApp();

        shadowOf(files).clickMenuItem(R.id.about);
        AboutActivity_ about = startNext(files, AboutActivity_.class);

        // getLastLoadData returns the HTML last passed to loadData, which must begin with the app
        // name and the manifest's version.
        String html = shadowOf((WebView) about.findViewById(R.id.aboutInfo)).getLastLoadData().data;
        assertTrue(html, html.startsWith("<h3>VCE Mobile</h3><p>Version 1.0</p>"));
    }
}
