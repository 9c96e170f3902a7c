/*
 * A concrete row class that inflates the file-item layout into itself and then runs afterViews so
 * the holder is filled. Code creates rows through the static build methods. Each one constructs
 * the view and calls onFinishInflate by hand, because a view built in code never gets that
 * callback from an inflater. A flag makes sure inflation and injection happen only once per
 * instance.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.bradebex.vcemobileandroid.R;

public final class MoveExamFilesItemView_
    extends MoveExamFilesItemView {

    private Context context_;

    /**
     * Guards against inflating the layout twice when onFinishInflate is reached more than once,
     * for example through build and then again through the framework.
     */
    private boolean mAlreadyInflated_ = false;

    public MoveExamFilesItemView_(Context context) {
        super(context);
        init_();
    }

    public MoveExamFilesItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MoveExamFilesItemView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            // Passing this as the root attaches the layout's children directly to this
            // LinearLayout.
            inflate(getContext(), R.layout.view_move_exam_files_item, this);
            // Injection needs the children that were just inflated, so it has to run after the
            // inflate call.
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Returns a row that is fully inflated and injected, so bind can be called on it right away.
     */
    public static MoveExamFilesItemView build(Context context) {
        MoveExamFilesItemView_ instance = new MoveExamFilesItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static MoveExamFilesItemView build(Context context, AttributeSet attrs) {
        MoveExamFilesItemView_ instance = new MoveExamFilesItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static MoveExamFilesItemView build(Context context, AttributeSet attrs, int defStyle) {
        MoveExamFilesItemView_ instance = new MoveExamFilesItemView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }
}
