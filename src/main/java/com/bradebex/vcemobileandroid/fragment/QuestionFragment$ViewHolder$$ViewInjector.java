/*
 * Binds the three loading-state views of a QuestionFragment.ViewHolder by id from a source and
 * clears them again. Any lookup that finds nothing throws IllegalStateException, so the layout
 * must contain all three views.
 */
package com.bradebex.vcemobileandroid.fragment;

import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;

public class QuestionFragment$ViewHolder$$ViewInjector {
	public static void inject(Views.Finder finder, QuestionFragment.ViewHolder target, Object source) {
		View view;
		
		view = finder.findById(source, R.id.loadingProgressBar);
		if (view == null) {
			throw new IllegalStateException("Required view with id '2131099791' for field 'loadingProgressBar' was not found. If this field binding is optional add '@Optional'.");
		}
		target.loadingProgressBar = (ProgressBar) view;
		
		view = finder.findById(source, R.id.loadingMask);
		if (view == null) {
			throw new IllegalStateException("Required view with id '2131099792' for field 'loadingMask' was not found. If this field binding is optional add '@Optional'.");
		}
		target.loadingMask = view;
		
		view = finder.findById(source, R.id.questionStub);
		if (view == null) {
			throw new IllegalStateException("Required view with id '2131099793' for field 'questionStub' was not found. If this field binding is optional add '@Optional'.");
		}
		target.questionStub = (ViewStub) view;
	}
	
	/**
	 * Nulls the same three fields that inject sets; the holder's question HtmlView is not bound
	 * here, because it exists only after the stub is inflated.
	 */
	public static void reset(QuestionFragment.ViewHolder target) {
		target.loadingProgressBar = null;
		target.loadingMask = null;
		target.questionStub = null;
	}
}
