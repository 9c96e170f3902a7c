/*
 * Subclass that inflates view_completed_session_item into itself, wires the checkbox click and
 * then calls afterViews. Inflation happens in onFinishInflate, guarded by mAlreadyInflated_, so it
 * runs once whether the view comes from XML inflation or from a build method.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bradebex.vcemobileandroid.R;

public final class CompletedSessionItemView_ extends CompletedSessionItemView
{
  private Context context_;
  private boolean mAlreadyInflated_ = false;

  public CompletedSessionItemView_(Context context)
  {
    super(context);
    init_();
  }

  public CompletedSessionItemView_(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init_();
  }

  public CompletedSessionItemView_(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init_();
  }

  /**
   * Runs right after inflation. The click listener forwards to checkboxClicked, and afterViews
   * binds the ViewHolder, so the setters work only after this step.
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
          CompletedSessionItemView_.this.checkboxClicked();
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
   * A view constructed in code gets no onFinishInflate call from an inflater. build therefore
   * calls it itself, so the layout is inflated and the views bound before the instance is
   * returned.
   */
  public static CompletedSessionItemView build(Context context)
  {
    CompletedSessionItemView_ instance = new CompletedSessionItemView_(context);
    instance.onFinishInflate();
    return instance;
  }

  public static CompletedSessionItemView build(Context context, AttributeSet attrs)
  {
    CompletedSessionItemView_ instance = new CompletedSessionItemView_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }

  public static CompletedSessionItemView build(Context context, AttributeSet attrs, int defStyle)
  {
    CompletedSessionItemView_ instance = new CompletedSessionItemView_(context, attrs, defStyle);
    instance.onFinishInflate();
    return instance;
  }

  /**
   * The flag is set before inflating, and super.onFinishInflate runs on every call, whether or not
   * inflation happened.
   */
  @Override
  public void onFinishInflate()
  {
    if (!this.mAlreadyInflated_)
    {
      this.mAlreadyInflated_ = true;
      inflate(getContext(), R.layout.view_completed_session_item, this);
      afterSetContentView_();
    }
    super.onFinishInflate();
  }
}
