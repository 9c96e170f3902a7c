/*
 * Describes a parsed exam: number, name, passing score, an optional description offset, and its
 * variants and sections, each holding question offsets. In the lite version, the first call to
 * getExams, getSections or getQuestionsOffsets trims the data once. It keeps only the first few
 * variants and the first few offsets of each, removes the dropped offsets from sections, and
 * discards sections left empty. mRealQuestionCount keeps the untrimmed total.
 */
package com.bradebex.vcemobileandroid.examparser;

import com.bradebex.vcemobileandroid.Constants;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExamStructure implements Serializable {
    private static final long serialVersionUID = 651513699130805940L;

    /**
     * -1 means not yet trimmed; it stays -1 outside the lite version and until a trimming getter
     * runs, which getRealQuestionCount itself does not do.
     */
    private int mRealQuestionCount = -1;

    private String mExamNumber;
    private String mExamName;
    private List<ExamVariant> mExams;
    private List<ExamSection> mSections;
    private int mPassingScore;
    private boolean mHasDescription;
    private int mDescriptionOffset;


    private ExamStructure() {
    }


    public String getExamNumber() {
        return mExamNumber;
    }

    public String getExamName() {
        return mExamName;
    }

    public int getPassingScore() {
        return mPassingScore;
    }

    public boolean hasDescription() {
        return mHasDescription;
    }

    public int getDescriptionOffset() {
        return mDescriptionOffset;
    }

    public List<ExamVariant> getExams() {
        removeQuestionsForLiteVersion();
        return mExams;
    }

    public List<ExamSection> getSections() {
        removeQuestionsForLiteVersion();
        return mSections;
    }

    /**
     * Concatenates the variants' offsets in order, so an offset shared by two variants appears
     * twice.
     */
    public List<Integer> getQuestionsOffsets() {
        removeQuestionsForLiteVersion();
        List<Integer> questionsOffsets = new ArrayList<Integer>();
        for (ExamVariant examVariant : mExams) {
            questionsOffsets.addAll(examVariant.getQuestionsOffsets());
        }
        return questionsOffsets;
    }

    public int getQuestionCount() {
        return getQuestionsOffsets().size();
    }

    public int getRealQuestionCount() {
        return mRealQuestionCount;
    }

    /**
     * Returns the first section with that id; when none matches, next() throws
     * NoSuchElementException.
     */
    public ExamSection getSectionById(final int sectionId) {
        return Collections2.filter(mSections, new Predicate<ExamSection>() {
            @Override
            public boolean apply(ExamSection examSection) {
                return examSection.getId() == sectionId;
            }
        }).iterator().next();
    }

    private void removeQuestionsForLiteVersion() {
        if (Constants.IS_LITE_VERSION && mRealQuestionCount == -1) {
            Set<Integer> questionsOffsetsToRemove;

            // set before counting so that the nested call from getQuestionCount() returns at once
            mRealQuestionCount = 0;
            mRealQuestionCount = getQuestionCount();

            // remove redundant exams
            questionsOffsetsToRemove = new HashSet<Integer>();
            // Walks backwards so that removals do not shift indices still to be visited; with 5
            // variants and a limit of 2, indices 4, 3 and 2 are removed.
            for (int i = mExams.size() - 1; i >= Constants.LiteVersionLimitations.MAX_AVAILABLE_EXAMS_FROM_FILE; i--) {
                ExamVariant examVariant = mExams.get(i);
                questionsOffsetsToRemove.addAll(examVariant.getQuestionsOffsets());
                mExams.remove(i);
            }

            // remove redundant questions for each exam
            for (ExamVariant examVariant : mExams) {
                int questionsCount = examVariant.getQuestionsOffsets().size();
                if (questionsCount > Constants.LiteVersionLimitations.MAX_AVAILABLE_QUESTIONS_PER_EXAM) {
                    List<Integer> questionsOffsets = examVariant.getQuestionsOffsets();
                    // Both are subList views of the same list: the dropped offsets are copied into
                    // the set, and the variant keeps a view of the first entries.
                    questionsOffsetsToRemove.addAll(questionsOffsets.subList(Constants.LiteVersionLimitations.MAX_AVAILABLE_QUESTIONS_PER_EXAM, questionsCount));
                    examVariant.setQuestionsOffsets(questionsOffsets.subList(0, Constants.LiteVersionLimitations.MAX_AVAILABLE_QUESTIONS_PER_EXAM));
                }
            }

            // remove redundant questions for each section
            for (ExamSection examSection : mSections) {
                List<Integer> questionsOffsets = examSection.getQuestionsOffsets();
                // Edits the section's own list in place; offsets not collected in the set stay in
                // it.
                questionsOffsets.removeAll(questionsOffsetsToRemove);
                examSection.setQuestionsOffsets(questionsOffsets);
            }

            // remove redundant empty sections
            mSections = new ArrayList<ExamSection>(Collections2.filter(mSections, new Predicate<ExamSection>() {
                @Override
                public boolean apply(ExamSection examSection) {
                    return examSection.getQuestionsOffsets().size() > 0;
                }
            }));
        }
    }
}
