/*
 * Shows the case study that belongs to one question of the open exam, and opens any image tapped
 * in it in the image viewer. Once the views are bound, it reads the question at the passed offset
 * from the shared exam file reader and takes the case study from it. The subtitle numbers come
 * from the shared exam manager, so both holders must be set before this activity starts.
 */
package com.bradebex.vcemobileandroid.activity;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.examparser.CaseStudy;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.HtmlView;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Opened with the offset of the question whose case study it shows; the exam name, question
 * position and count come from the current exam. The back arrow just finishes.
 */
@EActivity(R.layout.activity_case_study)
public class CaseStudyActivity extends VceMobileActivity implements HtmlView.OnImageClickedListener {

	@Extra("question_offset")
	int questionOffset;
	@ViewById(R.id.caseStudyContent)
	HtmlView caseStudyContentView;

	@Override
	public void onImageClicked(String src) {
		ActivityMediator.getInstance(this).startImageViewerActivity(src);
	}

	@AfterViews
	void afterViews() {
		CaseStudy caseStudy = CurrentExamFileReaderHolder.getInstance().get().getQuestion(this, questionOffset).getCaseStudy();
		ExamManager examManager = CurrentExamManagerHolder.getInstance().get();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());
		// The question index is zero-based, so index 4 of 20 questions shows as 5 of 20, followed
		// by the case study title.
		getSupportActionBar().setSubtitle(getString(R.string.caseStudy_subtitle, examManager.getCurrentQuestionIndex() + 1, examManager.getQuestionCount(), caseStudy.getTitle()));

		// The page address is the question offset, a slash, then the case study file name; offset
		// 7 gives "7/" plus that name.
		caseStudyContentView.loadAddress(String.format("%s/%s", questionOffset, caseStudy.getFileName()));
		caseStudyContentView.setOnImageClickedListener(this);
	}

	@OptionsItem(android.R.id.home)
	void homeItemClicked() {
		finish();
	}
}
