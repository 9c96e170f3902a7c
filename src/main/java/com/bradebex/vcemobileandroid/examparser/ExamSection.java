/*
 * Holds a named, numbered group of question offsets. The getter returns the stored list itself, so
 * ExamStructure's lite trimming edits that list in place and stores it back through the protected
 * setter.
 */
package com.bradebex.vcemobileandroid.examparser;

import java.io.Serializable;
import java.util.List;

public class ExamSection implements Serializable {
    private static final long serialVersionUID = 7312291902042726429L;

    private String mSectionName;
    private int mSectionId;
    private List<Integer> mQuestionsOffsets;


    private ExamSection() {
    }


    public String getName() {
        return mSectionName;
    }

    public int getId() {
        return mSectionId;
    }


    public List<Integer> getQuestionsOffsets() {
        return mQuestionsOffsets;
    }

    protected void setQuestionsOffsets(List<Integer> questionsOffsets) {
        mQuestionsOffsets = questionsOffsets;
    }
}
