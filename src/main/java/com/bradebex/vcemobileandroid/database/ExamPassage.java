package com.bradebex.vcemobileandroid.database;

import android.content.Context;

import com.bradebex.vcemobileandroid.util.StringUtil;
import com.lightfuldesigns.library.sqliteorm.DatabaseEntity;
import com.lightfuldesigns.library.sqliteorm.annotation.Column;
import com.lightfuldesigns.library.sqliteorm.annotation.Table;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each row is one attempt at an exam. Its asked questions are kept as a space-separated offset
 * list, and per-question state lives in the questions table.
 */
@Table(name = "passages")
public class ExamPassage extends DatabaseEntity {
    @Column(name = "exam_id")
    private long mExamId;

    @Column(name = "current_question_index")
    private int mCurrentQuestionIndex;

    @Column(name = "start_time")
    private long mStartTime;

    @Column(name = "is_passage_completed")
    private boolean mIsPassageCompleted;

    @Column(name = "questions_offsets")
    private String mQuestionsOffsets;

    @Column(name = "correct_questions_count")
    private int mCorrectQuestionCount;

    public ExamPassage(Context context) {
        super(context);
    }


    /**
     * Gets all uncompleted passages of the given exam.
     *
     * @param context the context.
     * @param exam    the exam for which will be search uncompleted passages.
     * @return the list of the uncompleted passages of the given exam.
     */
    public static List<ExamPassage> getUncompletedPassages(Context context, Exam exam) {
        // Newest first. Because save() rewrites start_time, this orders passages by their last
        // save.
        return find(context, ExamPassage.class, "`exam_id` = ? AND `is_passage_completed` = 0", new String[]{String.valueOf(exam.getId())}, null, "`start_time` DESC");
    }

    /**
     * Gets all completed passages of the given exam.
     *
     * @param context the context.
     * @param exam    the exam for which will be search completed passages.
     * @return the list of the completed passages of the given exam.
     */
    public static List<ExamPassage> getCompletedPassages(Context context, Exam exam) {
        return find(context, ExamPassage.class, "`exam_id` = ? AND `is_passage_completed` = 1", new String[]{String.valueOf(exam.getId())}, null, "`start_time` DESC");
    }

    /**
     * Gets number of answered in this passage questions.
     *
     * @param context     the context.
     * @param examPassage the exam passage.
     * @return the number of answered in this passage questions.
     */
    public static int getAnsweredQuestionCount(Context context, ExamPassage examPassage) {
        return ExamPassageQuestion.getAnsweredQuestionCountInPassage(context, examPassage);
    }

    /**
     * Returns all exam's saved passages.
     *
     * @param context the context.
     * @param exam    the exam, which will match passages.
     * @return the all exam's saved passages.
     */
    public static List<ExamPassage> getPassages(Context context, Exam exam) {
        return find(context, ExamPassage.class, "`exam_id` = ?", new String[]{String.valueOf(exam.getId())}, null, "`start_time` DESC");
    }


    @Override
    public void save() {
        // Every save overwrites the start time with the current time, so the value reflects the
        // most recent save, not the first one.
        mStartTime = System.currentTimeMillis();
        super.save();
    }

    @Override
    public void delete() {
        // Question rows are keyed by this passage's id, so they are removed before the passage
        // row.
        getDatabase().delete("questions", "`exam_passage_id` = ?", new String[]{String.valueOf(getId())});
        super.delete();
    }


    public void setExamId(long examId) {
        mExamId = examId;
    }

    public void setExamId(Exam exam) {
        setExamId(exam.getId());
    }

    public long getExamId() {
        return mExamId;
    }


    /**
     * Until the first save the field is 0, so this returns the epoch.
     */
    public Date getStartTime() {
        return new Date(mStartTime);
    }

    public String getFormattedStartTime() {
        return DateFormat.getInstance().format(getStartTime());
    }


    /**
     * Sets{@code true} whether passage is completed, otherwise set {@code false}.
     *
     * @param isCompleted {@code true} whether passage is completed, otherwise set {@code false}.
     */
    public void setIsCompleted(boolean isCompleted) {
        mIsPassageCompleted = isCompleted;
    }

    /**
     * Checks if passage is completed.
     *
     * @return {@code true} whether current passage is completed, otherwise - return {@code false}.
     */
    public boolean isCompleted() {
        return mIsPassageCompleted;
    }


    public void setQuestionsOffsets(List<Integer> questionsOffsets) {
        // The outer spaces let Exam match an offset with LIKE "% n %". For example, [3, 5, 7] is
        // stored as " 3 5 7 ".
        mQuestionsOffsets = " " + StringUtil.join(questionsOffsets, " ") + " ";
    }

    public List<Integer> getQuestionsOffsets() {
        List<Integer> questionsOffsets = new ArrayList<Integer>();

        // Remove left and right spaces
        String trimmedQuestionsOffsets = mQuestionsOffsets.trim();

        // Splitting an empty string yields one empty token, which Integer.valueOf would reject, so
        // an empty list is returned instead.
        if (trimmedQuestionsOffsets.length() > 0) {
            String[] strQuestionsOffsets = trimmedQuestionsOffsets.split(" ");
            for (String strQuestionOffset : strQuestionsOffsets) {
                // Tokens must be single-space separated integers. Anything else throws
                // NumberFormatException.
                questionsOffsets.add(Integer.valueOf(strQuestionOffset));
            }
        }

        return questionsOffsets;
    }

    public void setCorrectQuestionCount(int count) {
        mCorrectQuestionCount = count;
    }

    public int getCorrectQuestionCount() {
        return mCorrectQuestionCount;
    }

    public void setCurrentQuestionIndex(int index) {
        mCurrentQuestionIndex = index;
    }

    public int getCurrentQuestionIndex() {
        return mCurrentQuestionIndex;
    }


    /**
     * Gets passage progress. Progress is whole number from interval [0, 100].
     *
     * @return the passage progress. Progress is whole number from interval [0, 100].
     */
    public int getProgress() {
        int answeredQuestionsCount = getAnsweredQuestionCount(getContext(), this);
        // For example, 3 answered of 8 gives 37.5, which rounds to 38. With no offsets and nothing
        // answered, 0f/0f is NaN and Math.round returns 0.
        return Math.round((float) answeredQuestionsCount / getQuestionsOffsets().size() * 100f);
    }


    /**
     * An offset with no saved question row counts as incorrect. Results keep the stored offset
     * order, with one query per offset.
     */
    public List<Integer> getIncorrectQuestionsOffsets() {
        List<Integer> incorrectQuestionsOffsets = new ArrayList<Integer>();

        List<Integer> questionsOffsets = getQuestionsOffsets();
        for (int questionOffset : questionsOffsets) {
            ExamPassageQuestion examPassageQuestion = ExamPassageQuestion.findByQuestionOffset(getContext(), this, questionOffset);
            if (examPassageQuestion == null || !examPassageQuestion.isCorrected()) {
                incorrectQuestionsOffsets.add(questionOffset);
            }
        }

        return incorrectQuestionsOffsets;
    }

}
