/*
 * A concrete session-row class that inflates its layout into itself, connects the checkbox's click
 * to checkboxClicked and then fills the holder. The static build methods construct the view and
 * call onFinishInflate by hand so the row is ready at once. A flag stops a second call from
 * inflating the layout again or attaching the listener twice.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bradebex.vcemobileandroid.R;

public final class SuspendedSessionItemView_
    extends SuspendedSessionItemView {

    private Context context_;

    /**
     * Becomes true on the first onFinishInflate, so later calls only reach the superclass.
     */
    private boolean mAlreadyInflated_ = false;

    public SuspendedSessionItemView_(Context context) {
        super(context);
        init_();
    }

    public SuspendedSessionItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public SuspendedSessionItemView_(Context context, AttributeSet attrs, int defStyle) {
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
        // The listener is attached only when the layout contains a view with id check. Without it,
        // taps are not sent to the list, but afterViews still runs.
        if ((findViewById(R.id.check) != null)) {
            findViewById(R.id.check).setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view_) {
                    checkboxClicked();
                }
            });
        }
        // Runs after the listener is attached and after the children exist, which Butter Knife
        // injection needs.
        afterViews();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            // Passing this as the root attaches the inflated children directly to this
            // RelativeLayout.
            inflate(getContext(), R.layout.view_suspended_session_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Returns a row that is fully inflated, wired and injected. Callers still need to call
     * setListView before the checkbox is tapped.
     */
    public static SuspendedSessionItemView build(Context context) {
        SuspendedSessionItemView_ instance = new SuspendedSessionItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static SuspendedSessionItemView build(Context context, AttributeSet attrs) {
        SuspendedSessionItemView_ instance = new SuspendedSessionItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SuspendedSessionItemView build(Context context, AttributeSet attrs, int defStyle) {
        SuspendedSessionItemView_ instance = new SuspendedSessionItemView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }
}
