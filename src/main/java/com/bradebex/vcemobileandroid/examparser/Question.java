/*
 * Carries one question as returned by ExamFileReader.getQuestion: offset, file name, section, case
 * study, exhibits and answers, plus user state such as the marked flag and a shuffled answer
 * order. The public two-argument constructor builds a record with no answer list. In that case
 * getCheckedAnswersLetters and isCorrected return the stored values; otherwise they compute them
 * from the answers' checked and correct flags.
 */
package com.bradebex.vcemobileandroid.examparser;

import com.bradebex.vcemobileandroid.util.StringUtil;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Question implements Serializable {
    private static final long serialVersionUID = -753798848123750553L;

    private int mQuestionOffset;
    private String mFileName;
    private int mSectionId;
    private boolean mIsSingleChoiceQuestion;
    private CaseStudy mCaseStudy;
    private List<Exhibit> mExhibits;
    private List<Answer> mAnswers;
    private boolean mIsMarked = false;
    /**
     * Null until first read; getShuffledAnswersOrder fills it lazily, and setShuffledAnswersOrder
     * can supply a saved order instead.
     */
    private String mShuffledAnswersOrder = null;

    private boolean mIsAnswersShufflingAllowed;

    private String mCheckedAnswersLetters;
    private boolean mIsCorrected;


    private Question() {
    }


    public Question(String checkedAnswersLetters, boolean isCorrected) {
        mCheckedAnswersLetters = checkedAnswersLetters;
        mIsCorrected = isCorrected;
    }


    public void setQuestionOffset(int questionOffset) {
        mQuestionOffset = questionOffset;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void setAnswers(List<Answer> answers) {
        mAnswers = answers;
    }

    public void setSectionId(int sectionId) {
        mSectionId = sectionId;
    }

    public void setCaseStudy(CaseStudy caseStudy) {
        mCaseStudy = caseStudy;
    }

    public void setExhibits(List<Exhibit> exhibits) {
        mExhibits = exhibits;
    }


    public int getQuestionOffset() {
        return mQuestionOffset;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public boolean isSingleChoiceQuestion() {
        return mIsSingleChoiceQuestion;
    }

    public boolean hasCaseStudy() {
        return mCaseStudy != null;
    }

    public CaseStudy getCaseStudy() {
        return mCaseStudy;
    }

    /**
     * Needs mExhibits to be set; a null list throws instead of giving false.
     */
    public boolean hasExhibits() {
        return mExhibits.size() > 0;
    }

    public List<Exhibit> getExhibits() {
        return mExhibits;
    }

    public List<Answer> getAnswers() {
        return mAnswers;
    }

    public void setMarked(boolean isMarked) {
        mIsMarked = isMarked;
    }

    public boolean isMarked() {
        return mIsMarked;
    }

    public void setAnswersShufflingAllowed(boolean answersShufflingAllowed) {
        mIsAnswersShufflingAllowed = answersShufflingAllowed;
    }

    public boolean isAnswersShufflingAllowed() {
        return mIsAnswersShufflingAllowed;
    }

    public void setShuffledAnswersOrder(String shuffledAnswersOrder) {
        mShuffledAnswersOrder = shuffledAnswersOrder;
    }

    /**
     * Letters come from answer positions, not from Answer.getLetter: with 4 answers, A to D are
     * shuffled and joined, for example in C, A, D, B order. The result is reused on later calls.
     * mAnswers must be set.
     */
    public String getShuffledAnswersOrder() {
        if (mShuffledAnswersOrder == null) {
            List<String> answersOrder = new ArrayList<String>();
            for (int i = 0; i < mAnswers.size(); i++) {
                answersOrder.add(Character.toString((char) ('A' + i)));
            }
            Collections.shuffle(answersOrder);
            mShuffledAnswersOrder = StringUtil.join(answersOrder);
        }
        return mShuffledAnswersOrder;
    }

    /**
     * Returns the first answer whose letter equals the argument, or null when none does; the
     * filtered view is walked once for its size and again for the first element.
     */
    public Answer getAnswerByLetter(final String answerLetter) {
        Collection<Answer> answerResult = Collections2.filter(mAnswers, new Predicate<Answer>() {
            @Override
            public boolean apply(Answer answer) {
                return answer.getLetter().equals(answerLetter);
            }
        });

        return answerResult.size() > 0 ? answerResult.iterator().next() : null;
    }

    public String getCheckedAnswersLetters() {
        // Joins the checked answers' letters in list order; with A and C checked, the result joins
        // A then C.
        return mAnswers == null ? mCheckedAnswersLetters : StringUtil.join(Collections2.filter(mAnswers, new Predicate<Answer>() {
            @Override
            public boolean apply(Answer answer) {
                return answer.isChecked();
            }
        }), new StringUtil.GetTextValueCallback<Answer>() {
            @Override
            public String getValue(Answer item) {
                return item.getLetter();
            }
        });
    }

    public boolean isCorrected() {
        // An answer matches when its correct flag equals its checked flag, and the question is
        // right only if every answer matches. With A correct and B not, checking only A gives
        // true, while checking A and B gives false. An empty answer list counts as correct.
        return mAnswers == null ? mIsCorrected : Collections2.filter(mAnswers, new Predicate<Answer>() {
            @Override
            public boolean apply(Answer answer) {
                return !(answer.isCorrected() ^ answer.isChecked());
            }
        }).size() == mAnswers.size();
    }
}
