/*
 * Offers the list of modes in which the current exam can be taken, each mode paired with an action
 * that starts its activity through ActivityMediator. The items are fixed at construction: the
 * exams, range and random modes are always present. The sections mode is added only if the exam
 * structure has sections, and the incorrectly-answered mode only if the exam has completed
 * passages. Each row shows its mode's title, and the row's DataWrapper tag carries the mode's
 * Runnable, so a click handler can run it without knowing the position.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ActivityMediator;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.ArrayList;
import java.util.List;

public class ExamModesAdapter extends BaseAdapter {

	private final Context mContext;
	/**
	 * Each pair holds a string resource id for the row title and the action to run when the row is
	 * chosen.
	 */
	private List<Pair<Integer, Runnable>> mItems;
	
	public ExamModesAdapter(final Context context) {
		super();
		this.mContext = context;
		
		mItems = new ArrayList<Pair<Integer, Runnable>>();
		
		// Both conditions are read once here from the current exam singletons, so a passage
		// completed while this adapter lives does not add the incorrectly-answered mode until a
		// new adapter is made.
		boolean examHasSections = CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getSections().size() > 0;
		boolean examHasCompletedPassages = ExamPassage.getCompletedPassages(context, CurrentExamHolder.getInstance().get()).size() > 0;
		
		// Items are added in display order: exams, optional sections, range, random, optional
		// incorrectly answered, giving 3 to 5 rows.
		mItems.add(new Pair<Integer, Runnable>(R.string.examModes_examsMode, new Runnable() {
			@Override
			public void run() {
				// The Runnable captures the constructor's context, so the activity is started from
				// that context even when run later from a click.
				ActivityMediator.getInstance(context).startExamVariantsActivity();
			}
		}));
		if (examHasSections) {
			mItems.add(new Pair<Integer, Runnable>(R.string.examModes_sectionsMode, new Runnable() {
				@Override
				public void run() {
					ActivityMediator.getInstance(context).startExamSectionsActivity();
				}
			}));
		}
		mItems.add(new Pair<Integer, Runnable>(R.string.examModes_rangeMode, new Runnable() {
			@Override
			public void run() {
				ActivityMediator.getInstance(context).startQuestionsRangeActivity();
			}
		}));
		mItems.add(new Pair<Integer, Runnable>(R.string.examModes_randomMode, new Runnable() {
			@Override
			public void run() {
				ActivityMediator.getInstance(context).startRandomQuestionsExamModeActivity();
			}
		}));
		if (examHasCompletedPassages) {
			mItems.add(new Pair<Integer, Runnable>(R.string.examModes_incorrectlyAnsweredMode, new Runnable() {
				@Override
				public void run() {
					ActivityMediator.getInstance(context).startIncorrectlyAnsweredModeActivity();
				}
			}));
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Pair<Integer, Runnable> getItem(int i) {
		return mItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		DataWrapper dataWrapper = null;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.exam_modes_list_item, parent, false);
			viewHolder = new ViewHolder();
			dataWrapper = new DataWrapper(viewHolder);
			view.setTag(dataWrapper);
			Aibolit.doInjections(viewHolder, view);
		} else {
			view = convertView;
			dataWrapper = (DataWrapper) view.getTag();
			viewHolder = dataWrapper.getViewHolder();
		}

		Pair<Integer, Runnable> examMode = getItem(position);
		// The first element is a resource id, so it is passed to setText as a string resource, not
		// shown as a number.
		viewHolder.examMode.setText(examMode.first);
		// The action is stored on the tag on every bind so a recycled row always runs the action
		// of the mode it now shows.
		dataWrapper.setRunnable(examMode.second);
		
		return view;
	}

	private static class ViewHolder {
		@InjectView(R.id.examMode)
		TextView examMode;
	}

	public static class DataWrapper {

		private final ViewHolder mViewHolder;
		private Runnable mRunnable = null;
		
		protected DataWrapper(ViewHolder viewHolder) {
			mViewHolder = viewHolder;
		}

		public Runnable getRunnable() {
			return mRunnable;
		}

		protected void setRunnable(Runnable runnable) {
			this.mRunnable = runnable;
		}

		protected ViewHolder getViewHolder() {
			return mViewHolder;
		}

	}
	
}
