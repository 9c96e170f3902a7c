/*
 * Single navigation point for the app's screens. getInstance stores the caller's context weakly
 * and a request code in static fields, and every start method then uses whatever the latest
 * getInstance call stored. So each navigation must be preceded by getInstance with the current
 * screen. Each start method packs its arguments into a Bundle under string keys that the target
 * screen must read back, then hands off to the private startActivity. That method uses
 * startActivityForResult when a request code was given and plain startActivity otherwise.
 * startExamPassage also creates the shared ExamManager before choosing the first passage screen.
 */
package com.bradebex.vcemobileandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public final class ActivityMediator {

    /**
     * Sentinel meaning no result is wanted, so startActivity is used instead of
     * startActivityForResult.
     */
    private static final int REQUEST_CODE_NONE = -1;

    private static ActivityMediator sInstance = null;
    /**
     * Holds the last caller's context weakly, so a closed screen is not kept reachable.
     */
    private static WeakReference<Context> sContext = null;
    /**
     * Stays in effect until the next getInstance call; the one-argument overload resets it to
     * REQUEST_CODE_NONE, so an earlier request code does not carry over.
     */
    private static int sRequestCode;

    public static synchronized ActivityMediator getInstance(Context context) {
        return getInstance(context, REQUEST_CODE_NONE);
    }

    /**
     * Overwrites the stored context and request code on every call, even when the instance already
     * exists; only the instance itself is created lazily, under the class lock.
     */
    public static synchronized ActivityMediator getInstance(Context context, int requestCode) {
        sContext = new WeakReference<Context>(context);
        sRequestCode = requestCode;
        if (sInstance == null) {
            sInstance = new ActivityMediator();
        }
        return sInstance;
    }

    private ActivityMediator() {
    }

    public void startExamFilesActivity(String launchKey) {
        Bundle extras = new Bundle();
        // The target reads its arguments back by these exact key strings, so renaming a key here
        // breaks the receiving screen.
        extras.putString("launch_key", launchKey);
        startActivity(ExamFilesActivity_.class, extras);
    }
    
    public void startExamFilesActivity(String launchKey, File currentExamCategoryDirectory) {
        Bundle extras = new Bundle();
        extras.putString("launch_key", launchKey);
        // File is Serializable, which is why it travels as a serializable extra rather than a
        // string.
        extras.putSerializable("current_exam_category_directory", currentExamCategoryDirectory);
        startActivity(ExamFilesActivity_.class, extras);
    }

    public void startMoveExamCategoryActivity(File examCategoryDirectoryToMoving) {
        Bundle extras = new Bundle();
        extras.putSerializable("exam_category_to_moving", examCategoryDirectoryToMoving);
        startActivity(MoveExamCategoryActivity.class, extras);
    }

    public void startAddLocalFileActivity(File currentExamCategoryDirectory) {
        Bundle extras = new Bundle();
        // Uses the key constant declared on AddLocalFileActivity, the same key its onCreate reads
        // back, so the two cannot drift apart.
        extras.putSerializable(AddLocalFileActivity.EXTRA_CURRENT_EXAM_CATEGORY_DIRECTORY, currentExamCategoryDirectory);
        startActivity(AddLocalFileActivity.class, extras);
    }

    public void startPrivateExamKeyActivity(File currentExamCategoryDirectory) {
        Bundle extras = new Bundle();
        extras.putSerializable("current_exam_category_directory", currentExamCategoryDirectory);
        startActivity(PrivateExamKeyActivity.class, extras);
    }

    public void startDownloadExamFileActivity(String privateExamKey, File currentExamCategoryDirectory) {
        Bundle extras = new Bundle();
        extras.putString("private_exam_key", privateExamKey);
        extras.putSerializable("current_exam_category_directory", currentExamCategoryDirectory);
        startActivity(DownloadExamFileActivity_.class, extras);
    }

    public void startPreferencesActivity() {
        Class<? extends Activity> preferencesActivityClass;
        // Devices below API 11 get a separate preferences screen class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            preferencesActivityClass = PreferencesBelowApi11Activity.class;
        } else {
            preferencesActivityClass = PreferencesActivity.class;
        }

        startActivity(preferencesActivityClass);
    }

    public void startAboutActivity() {
        startActivity(AboutActivity_.class);
    }

    public void startExamInfoActivity() {
        startActivity(ExamInfoActivity.class);
    }

    public void startExamModesActivity() {
        startActivity(ExamModesActivity.class);
    }

    public void startExamVariantsActivity() {
        startActivity(ExamVariantsActivity.class);
    }

    public void startExamSectionsActivity() {
        startActivity(ExamSectionsActivity.class);
    }

    public void startQuestionsRangeActivity() {
        startActivity(QuestionsRangeActivity.class);
    }

    public void startRandomQuestionsExamModeActivity() {
        startActivity(RandomQuestionsExamModeActivity.class);
    }

    public void startIncorrectlyAnsweredModeActivity() {
        startActivity(IncorrectlyAnsweredModeActivity.class);
    }

    public void startUncompletedPassagesActivity() {
        startActivity(UncompletedPassagesActivity.class);
    }

    public void startCompletedPassagesActivity() {
        startActivity(CompletedPassagesActivity.class);
    }

    public void startExamDescriptionActivity() {
        startActivity(ExamDescriptionActivity_.class);
    }

    public void startQuestionActivity() {
        // The mode or passages screen that started this passage, and the results and review
        // screens of an earlier passage, are done with.
        ActivitiesHolder.getInstance().finishActivity(ActivityType.ConcreteExamMode);
        ActivitiesHolder.getInstance().finishActivity(ActivityType.ExamResults);
        ActivitiesHolder.getInstance().finishActivity(ActivityType.InResultsModeReview);
        startActivity(QuestionActivity.class);
    }

    /**
     * Starts a new passage on these questions (ExamManager keeps the list and may shuffle it in
     * place), then opens the exam description first when the exam has one, else the questions.
     */
    public void startExamPassage(List<Integer> questionsOffsets) {
        // The manager is put into the shared holder before the next screen starts, and it is built
        // with the context from the latest getInstance call.
        CurrentExamManagerHolder.getInstance().set(new ExamManager(sContext.get(), questionsOffsets));
        // Needs CurrentExamFileReaderHolder to already hold the open exam file's reader.
        if (CurrentExamFileReaderHolder.getInstance().get().getExamStructure().hasDescription()) {
            startExamDescriptionActivity();
        } else {
            startQuestionActivity();
        }
    }

    public void startImageViewerActivity(String imageSrc) {
        Bundle extras = new Bundle();
        extras.putString("image_src", imageSrc);
        startActivity(ImageViewerActivity.class, extras);
    }

    public void startCaseStudyActivity(int questionOffset) {
        Bundle extras = new Bundle();
        extras.putInt("question_offset", questionOffset);
        startActivity(CaseStudyActivity_.class, extras);
    }

    public void startExhibitsActivity(int questionOffset) {
        Bundle extras = new Bundle();
        extras.putInt("question_offset", questionOffset);
        startActivity(ExhibitsActivity.class, extras);
    }

    public void startExamResultsActivity() {
        startActivity(ExamResultsActivity.class);
    }

    public void startInExamModeReviewActivity() {
        startActivity(InExamModeReviewActivity.class);
    }

    public void startInResultsModeReviewActivity(boolean showScoreReportMenuItem) {
        Bundle extras = new Bundle();
        // Tells the review screen whether to show its score report menu item;
        // CompletedPassagesActivity passes true.
        extras.putBoolean("show_score_report_menu_item", showScoreReportMenuItem);
        startActivity(InResultsModeReviewActivity.class, extras);
    }

    public void startQuestionReviewActivity() {
        startActivity(QuestionReviewActivity.class);
    }

    private void startActivity(Class<? extends Activity> activityClass) {
        startActivity(activityClass, null);
    }

    private void startActivity(Class<? extends Activity> activityClass, Bundle extras) {
        Intent activityIntent = new Intent(sContext.get(), activityClass);
        // Extras are optional; the no-extras overload passes null and the intent is sent without
        // any.
        if (extras != null) {
            activityIntent.putExtras(extras);
        }
        // When a request code was given, the context passed to getInstance must be an Activity, or
        // the cast below throws a ClassCastException.
        if (sRequestCode == REQUEST_CODE_NONE) {
            sContext.get().startActivity(activityIntent);
        } else {
            ((Activity) sContext.get()).startActivityForResult(activityIntent, sRequestCode);
        }
    }

}
