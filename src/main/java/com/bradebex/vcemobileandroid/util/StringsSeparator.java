/*
 * Holds state: the first toString call flips the flag, so one instance serves one joined list and
 * a new list needs a new instance.
 */
package com.bradebex.vcemobileandroid.util;

/**
 * Appended before each item of a list: gives "" the first time and the separator every time
 * after, so "A", "B" joined with ", " reads "A, B".
 */
public class StringsSeparator {
    private final String mSeparator;
    /**
     * Starts true, so only the very first call gives the empty string.
     */
    private boolean mIsFirst = true;

    public StringsSeparator(String separator) {
        mSeparator = separator;
    }

    @Override
    public String toString() {
        if (mIsFirst) {
            mIsFirst = false;
            return "";
        }
        return mSeparator;
    }
}
