/*
 * Subclass that inflates view_exam_file_item into itself, attaches the checkbox click listener and
 * calls afterViews. The inflate step sits in onFinishInflate behind mAlreadyInflated_, so views
 * from XML and from build both inflate exactly once.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bradebex.vcemobileandroid.R;

public final class ExamFileItemView_ extends ExamFileItemView
{
  private Context context_;
  private boolean mAlreadyInflated_ = false;

  public ExamFileItemView_(Context context)
  {
    super(context);
    init_();
  }

  public ExamFileItemView_(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init_();
  }

  public ExamFileItemView_(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init_();
  }

  /**
   * The listener forwards to checkboxClicked; afterViews then binds the ViewHolder, which bind
   * needs.
   */
  private void afterSetContentView_()
  {
    View view = findViewById(R.id.check);
    if (view != null)
      view.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View clickedView)
        {
          ExamFileItemView_.this.checkboxClicked();
        }
      });
    afterViews();
  }

  private void init_()
  {
    this.context_ = getContext();
    if ((this.context_ instanceof Activity));
  }

  /**
   * Calls onFinishInflate directly because an inflater never does so for a view made in code. The
   * returned view is already inflated and bound.
   */
  public static ExamFileItemView build(Context context)
  {
    ExamFileItemView_ instance = new ExamFileItemView_(context);
    instance.onFinishInflate();
    return instance;
  }

  public static ExamFileItemView build(Context context, AttributeSet attrs)
  {
    ExamFileItemView_ instance = new ExamFileItemView_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }

  public static ExamFileItemView build(Context context, AttributeSet attrs, int defStyle)
  {
    ExamFileItemView_ instance = new ExamFileItemView_(context, attrs, defStyle);
    instance.onFinishInflate();
    return instance;
  }

  /**
   * The flag is set before inflating, and super.onFinishInflate is called every time.
   */
  @Override
  public void onFinishInflate()
  {
    if (!this.mAlreadyInflated_)
    {
      this.mAlreadyInflated_ = true;
      inflate(getContext(), R.layout.view_exam_file_item, this);
      afterSetContentView_();
    }
    super.onFinishInflate();
  }
}
