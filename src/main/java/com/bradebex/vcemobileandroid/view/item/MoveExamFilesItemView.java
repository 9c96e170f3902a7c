/*
 * A LinearLayout row that shows a file name pushed right by an indent whose width grows with a
 * nesting level. After the layout is inflated, afterViews fills the holder with the row's indent
 * spacer and name label. bind then resizes the spacer and sets the text, so bind only works once
 * afterViews has run.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.view_move_exam_files_item)
public class MoveExamFilesItemView extends LinearLayout {

    private final ViewHolder viewHolder = new ViewHolder();

    public MoveExamFilesItemView(Context context) {
        super(context);
    }

    public MoveExamFilesItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoveExamFilesItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(CharSequence fileName, int level) {
        ViewGroup.LayoutParams layoutParams = viewHolder.indent.getLayoutParams();
        // The width is the mediumPaddingValue dimension times the level, rounded to whole pixels.
        // For example, 16px at level 3 gives 48px, and level 0 shrinks the indent to nothing.
        layoutParams.width = Math.round(getResources().getDimension(R.dimen.mediumPaddingValue) * level);

        // Passing the params back through setLayoutParams requests a new layout, so the new width
        // takes effect.
        viewHolder.indent.setLayoutParams(layoutParams);

        viewHolder.name.setText(fileName);
    }

    @AfterViews
    void afterViews() {
        // Butter Knife finds each annotated holder field by id among this view's children, so the
        // layout must be inflated first.
        Views.inject(viewHolder, this);
    }

    static final class ViewHolder {
        @InjectView(R.id.indent)
        View indent;
        @InjectView(R.id.name)
        TextView name;
    }
}
