/*
 * Holds one answer choice: its letter, a position letter that can be set later, whether it is a
 * correct choice, and whether the user checked it.
 */
package com.bradebex.vcemobileandroid.examparser;

import java.io.Serializable;

public class Answer implements Serializable {
    private static final long serialVersionUID = 7398404319192581314L;

    private String mLetter;
    private String mPositionLetter;
    private boolean mIsCorrected;

    /**
     * Starts unchecked; Question.isCorrected counts this answer as right only when this flag
     * equals mIsCorrected.
     */
    private boolean mIsChecked = false;


    private Answer() {
    }


    public String getLetter() {
        return mLetter;
    }

    public void setPositionLetter(String positionLetter) {
        mPositionLetter = positionLetter;
    }

    public String getPositionLetter() {
        return mPositionLetter;
    }

    public boolean isCorrected() {
        return mIsCorrected;
    }

    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
    }

    public boolean isChecked() {
        return mIsChecked;
    }
}
