package com.bradebex.vcemobileandroid.activity;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.app.BaseActivity;
import com.bradebex.vcemobileandroid.reader.image.Image;
import com.bradebex.vcemobileandroid.reader.question.component.CaseStudy;
import com.bradebex.vcemobileandroid.util.ContentImagesUtils;
import com.bradebex.vcemobileandroid.view.ContentView;
import com.bradebex.vcemobileandroid.view.htmlview.HtmlView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Opened with a case study and the exam name, question position and count it belongs to. The back
 * arrow just finishes.
 */
@EActivity(R.layout.activity_case_study)
public class CaseStudyActivity extends BaseActivity implements HtmlView.ImageClickListener {

	@Extra
	CaseStudy caseStudy;
	@Extra
	String examDisplayName;
	@Extra
	int currentQuestionIndex;
	@Extra
	int questionCount;
	@ViewById(R.id.caseStudyContent)
	ContentView caseStudyContentView;

	@Override
	public void imageClicked(String src) {
		// Looks up the clicked image source among the case study content's images. A null result
		// means no match, and nothing opens.
		Image image = ContentImagesUtils.getImages(src, caseStudy.getContent());

		if (image != null) {
			ImageActivity_.intent(this).examDisplayName(examDisplayName).currentQuestionIndex(currentQuestionIndex).questionCount(questionCount).image(image).start();
		}
	}

	@AfterViews
	void afterViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(examDisplayName);
		// The index is zero-based, so index 0 of 10 questions shows as question 1 of 10.
		getSupportActionBar().setSubtitle(getString(R.string.caseStudy_subtitle, currentQuestionIndex + 1, questionCount, caseStudy.getTitle()));

		caseStudyContentView.setContent(caseStudy.getContent());
		caseStudyContentView.setImageClickListener(this);
	}

	@OptionsItem(android.R.id.home)
	void homeItemClicked() {
		finish();
	}
}
