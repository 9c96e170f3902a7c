package com.bradebex.vcemobileandroid.database;

import android.content.Context;
import android.database.Cursor;

import com.bradebex.vcemobileandroid.examparser.Answer;
import com.bradebex.vcemobileandroid.examparser.Question;
import com.bradebex.vcemobileandroid.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.lightfuldesigns.library.sqliteorm.Database;
import com.lightfuldesigns.library.sqliteorm.DatabaseEntity;
import com.lightfuldesigns.library.sqliteorm.annotation.Column;
import com.lightfuldesigns.library.sqliteorm.annotation.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the saved answer state for one question offset within one passage. Answer lists are stored
 * as space-separated letters.
 */
@Table(name = "questions")
public class ExamPassageQuestion extends DatabaseEntity {
    @Column(name = "exam_passage_id")
    private long mExamPassageId;

    @Column(name = "question_offset")
    private int mQuestionOffset;

    @Column(name = "is_corrected")
    private boolean mIsCorrected;

    @Column(name = "is_marked")
    private boolean mIsMarked;

    @Column(name = "answers_order")
    private String mAnswersOrder;

    @Column(name = "checked_answers")
    private String mCheckedAnswers;

    public ExamPassageQuestion(Context context) {
        super(context);
    }


    /**
     * Finds a question by offset in the given exam passage.
     *
     * @param context         the context.
     * @param examPassage     the exam passage.
     * @param questionOffset  the needed question offset.
     * @return the question or null in case no question was found.
     */
    public static ExamPassageQuestion findByQuestionOffset(Context context, ExamPassage examPassage, int questionOffset) {
        // The offset is matched within this passage only; the same offset in other passages is a
        // separate row.
        return findFirst(context, ExamPassageQuestion.class, "`exam_passage_id` = ? AND `question_offset` = ?", new String[]{String.valueOf(examPassage.getId()), String.valueOf(questionOffset)});
    }

    /**
     * Finds a question by offset in the given exam passage. If question not found, creates new for the given offset
     * and saves to database.
     *
     * @param context        the context.
     * @param examPassage    the exam passage.
     * @param questionOffset the needed question offset.
     * @return the question.
     */
    public static ExamPassageQuestion findOrCreateByQuestionOffset(Context context, ExamPassage examPassage, int questionOffset) {
        // The new row is saved at once, so a second call for the same passage and offset finds it.
        ExamPassageQuestion examPassageQuestion = findByQuestionOffset(context, examPassage, questionOffset);

        if (examPassageQuestion == null) {
            examPassageQuestion = new ExamPassageQuestion(context);
            examPassageQuestion.setPassageId(examPassage);
            examPassageQuestion.setQuestionOffset(questionOffset);
            examPassageQuestion.save();
        }

        return examPassageQuestion;
    }

    /**
     * Gets number of answered in this passage questions.
     *
     * @param context     the context.
     * @param examPassage the exam passage, for which will be found number of answered questions.
     * @return the number of answered in this passage questions.
     */
    protected static int getAnsweredQuestionCountInPassage(Context context, ExamPassage examPassage) {
        Database db = Database.getInstance(context);

        // "Answered" means checked_answers is non-empty. LENGTH(NULL) is NULL, so rows with a NULL
        // value are not counted either.
        Cursor cursor = db.query("questions", null, "`exam_passage_id` = ? AND LENGTH(`checked_answers`) != 0", new String[]{String.valueOf(examPassage.getId())}, null, null, null);
        // getCount is taken before close, since the cursor is unusable afterwards.
        int answeredQuestionCount = cursor.getCount();

        cursor.close();
        return answeredQuestionCount;
    }


    public void setPassageId(long passageId) {
        mExamPassageId = passageId;
    }

    public void setPassageId(ExamPassage passage) {
        setPassageId(passage.getId());
    }

    public long getPassageId() {
        return mExamPassageId;
    }


    public void setQuestionOffset(int questionOffset) {
        this.mQuestionOffset = questionOffset;
    }

    public int getQuestionOffset() {
        return mQuestionOffset;
    }


    /**
     * Set information about the specified question to current object.
     *
     * @param question the question, for which will be saved all information.
     */
    public void setQuestion(Question question) {
        setIsCorrected(question.isCorrected());
        setIsMarked(question.isMarked());
        // With a null answer list, the previously stored order and checked letters are kept
        // unchanged.
        if (question.getAnswers() != null) {
            setAnswers(question.getAnswers());
        }
    }


    /**
     * Gets answers order of current question.
     *
     * @return answers order of current question.
     */
    public List<String> getAnswersOrder() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove items. A row
        // saved before any answers were set holds no order, which gives an empty list.
        return (mAnswersOrder != null && mAnswersOrder.length() != 0 ? Arrays.asList(mAnswersOrder.split(" ")) : Collections.<String>emptyList());
    }

    /**
     * Gets list of checked(selected) answers positions.
     *
     * @return list of checked(selected) answers.
     */
    public List<String> getCheckedAnswers() {
        // A null or empty value gives an empty list, rather than the single empty token that
        // splitting "" would produce.
        return (mCheckedAnswers != null && mCheckedAnswers.length() != 0 ? Arrays.asList(mCheckedAnswers.split(" ")) : Collections.<String>emptyList());
    }

    /**
     * Returns current question is corrected or not.
     *
     * @return {@code true} if question is corrected, otherwise - returns {@code false}.
     */
    public boolean isCorrected() {
        return mIsCorrected;
    }

    /**
     * Returns current question is marked or not.
     *
     * @return {@code true} if question is marked, otherwise - returns {@code false}.
     */
    public boolean isMarked() {
        return mIsMarked;
    }


    /**
     * Sets answers to current object.
     *
     * @param answers the answers of the current question.
     */
    private void setAnswers(List<Answer> answers) {
        // Both values are built from the same list, so order and checked letters describe the same
        // answers.
        setAnswersOrder(answers);
        setCheckedAnswers(answers);
    }

    /**
     * Sets answers order of current question.
     *
     * @param answers the answers of the current question.
     */
    private void setAnswersOrder(List<Answer> answers) {
        // Sorts a copy so the caller's answer list keeps its order.
        List<Answer> sortedAnswers = new ArrayList<Answer>(answers);

        // Answers are sorted by position letter, and each answer's letter is then stored. The
        // string therefore lists answer letters in the order of their positions.
        Collections.sort(sortedAnswers, new Comparator<Answer>() {
            @Override
            public int compare(Answer lhs, Answer rhs) {
                return lhs.getPositionLetter().compareTo(rhs.getPositionLetter());
            }
        });

        mAnswersOrder = StringUtil.join(sortedAnswers, " ", new StringUtil.GetTextValueCallback<Answer>() {
            @Override
            public String getValue(Answer answer) {
                return answer.getLetter();
            }
        });
    }

    /**
     * Sets list of checked answers positions.
     *
     * @param answers the answers of the current question.
     */
    private void setCheckedAnswers(List<Answer> answers) {
        // Checked letters keep the order of the given list and are not sorted. When nothing is
        // checked the stored value is empty, which getCheckedAnswers and the answered-count query
        // both treat as no selection.
        mCheckedAnswers = StringUtil.join(Collections2.filter(answers, new Predicate<Answer>() {
            @Override
            public boolean apply(Answer answer) {
                return answer.isChecked();
            }
        }), " ", new StringUtil.GetTextValueCallback<Answer>() {
            @Override
            public String getValue(Answer answer) {
                return answer.getLetter();
            }
        });
    }


    /**
     * Sets {@code true} whether current question is corrected, otherwise set {@code false}.
     *
     * @param isCorrected {@code true} whether current question is corrected, otherwise set {@code false}.
     */
    private void setIsCorrected(boolean isCorrected) {
        mIsCorrected = isCorrected;
    }

    /**
     * Sets {@code true} whether current question is marked, otherwise set {@code false}.
     *
     * @param isMarked {@code true} whether current question is marked, otherwise set {@code false}.
     */
    private void setIsMarked(boolean isMarked) {
        mIsMarked = isMarked;
    }

}
