/*
 * Gives the pager a fixed number of pages, each a question fragment built from its zero-based
 * position. The count is set once in the constructor, so a new adapter is needed if it changes.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bradebex.vcemobileandroid.fragment.QuestionFragment;

/**
 * One page per question of the current exam manager, each a question fragment for that index.
 */
public class QuestionsViewPagerAdapter extends FragmentStatePagerAdapter {
    private final int mQuestionCount;

    public QuestionsViewPagerAdapter(FragmentManager fm, int questionCount) {
        super(fm);
        mQuestionCount = questionCount;
    }

    @Override
    public Fragment getItem(int position) {
        // The state adapter may drop a page's fragment and call this again when the page returns,
        // so each call builds a fresh fragment.
        return QuestionFragment.createInstance(position);
    }

    @Override
    public int getCount() {
        return mQuestionCount;
    }
}
