/*
 * A list row for one suspended session that shows its date/time and progress text, together with
 * either a checkbox or an arrow. The row implements Checkable by passing every call to the
 * checkbox, so a ListView in multiple choice mode controls the box. setListView decides between
 * checkbox and arrow and records where the row sits. The checkbox click handler needs that record,
 * so setListView must be called before the checkbox can be clicked.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.view_suspended_session_item)
public class SuspendedSessionItemView extends RelativeLayout implements Checkable {

    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Set only by setListView. The click handler dereferences it to send a checkbox tap back to
     * the list.
     */
    private ListView listView;

    /**
     * The row's adapter position. It is passed back to the list when the checkbox is clicked.
     */
    private int position;

    public SuspendedSessionItemView(Context context) {
        super(context);
    }

    public SuspendedSessionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuspendedSessionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void setChecked(boolean checked) {
        viewHolder.checkbox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return viewHolder.checkbox.isChecked();
    }

    @Override
    public void toggle() {
        viewHolder.checkbox.toggle();
    }

    public void setSessionProgressVisible(boolean sessionProgressVisible) {
        viewHolder.sessionProgress.setVisibility(sessionProgressVisible ? VISIBLE : GONE);
    }

    public void setArrowIndicatorVisible(boolean arrowVisible) {
        viewHolder.arrow.setVisibility(arrowVisible ? VISIBLE : GONE);
    }

    public void setSessionDateTimeText(int textId) {
        setSessionDateTimeText(getContext().getString(textId));
    }

    public void setSessionDateTimeText(CharSequence text) {
        viewHolder.sessionDateTime.setText(text);
    }

    /**
     * The arguments fill the resource's format placeholders. For example, a resource like "%1$d of
     * %2$d" with 3 and 10 becomes "3 of 10".
     */
    public void setSessionProgressText(int textId, Object... formatArgs) {
        setSessionProgressText(getContext().getString(textId, formatArgs));
    }

    public void setSessionProgressText(CharSequence text) {
        viewHolder.sessionProgress.setText(text);
    }

    public void setSessionDateTimeTextColor(int colorResId) {
        // The argument is a color resource id, not a color value, so it is resolved through the
        // resources first.
        viewHolder.sessionDateTime.setTextColor(getContext().getResources().getColor(colorResId));
    }

    public void setListView(ListView listView, int position) {
        this.listView = listView;
        this.position = position;

        // The checkbox and arrow never show together: multiple choice mode shows only the
        // checkbox, and any other mode shows only the arrow. A later setArrowIndicatorVisible call
        // can still change the arrow.
        boolean checkMode = listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
        viewHolder.checkbox.setVisibility(checkMode ? VISIBLE : GONE);
        viewHolder.arrow.setVisibility(checkMode ? GONE : VISIBLE);
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);
    }

    @Click(R.id.check)
    void checkboxClicked() {
        listView.performItemClick(null, position, 0);
    }

    static final class ViewHolder {
        @InjectView(R.id.check)
        CheckBox checkbox;

        @InjectView(R.id.arrow)
        ImageView arrow;

        @InjectView(R.id.sessionDateTime)
        TextView sessionDateTime;

        @InjectView(R.id.sessionProgress)
        TextView sessionProgress;
    }
}
