/*
 * Same review list as InExamModeReviewAdapter, except that each row shows its correct or incorrect
 * badge.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;

public class InResultsModeReviewAdapter extends InExamModeReviewAdapter {
    public InResultsModeReviewAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean isCorrectIndicatorVisible() {
        return true;
    }
}
