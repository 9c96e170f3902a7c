/*
 * Holds one exam variant's name and its ordered question offsets. ExamStructure concatenates these
 * lists for the full question order, and in the lite version replaces each with a shortened view
 * through the protected setter.
 */
package com.bradebex.vcemobileandroid.examparser;

import java.io.Serializable;
import java.util.List;

public class ExamVariant implements Serializable {
    private static final long serialVersionUID = -1881508953587938533L;

    private String mExamVariantName;
    private List<Integer> mQuestionsOffsets;


    private ExamVariant() {
    }


    public String getName() {
        return mExamVariantName;
    }


    public List<Integer> getQuestionsOffsets() {
        return mQuestionsOffsets;
    }

    protected void setQuestionsOffsets(List<Integer> questionsOffsets) {
        mQuestionsOffsets = questionsOffsets;
    }
}
