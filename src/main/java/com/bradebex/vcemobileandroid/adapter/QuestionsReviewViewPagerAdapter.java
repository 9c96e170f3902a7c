/*
 * Pages through questions for review, keeping the parent pager's setup and changing only the
 * fragment each page creates.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.bradebex.vcemobileandroid.fragment.QuestionReviewFragment;

public class QuestionsReviewViewPagerAdapter extends QuestionsViewPagerAdapter {
    public QuestionsReviewViewPagerAdapter(FragmentManager fm, int questionCount) {
        super(fm, questionCount);
    }

    @Override
    public Fragment getItem(int position) {
        return QuestionReviewFragment.newInstance(position);
    }
}
