/*
 * Lets the user pick a text size as a percentage between configured minimum and maximum values,
 * with a live HTML preview inside the preference dialog. Building the dialog view loads the saved
 * value, or the default, into a seek bar whose progress is offset by the minimum. Each slider move
 * updates the percentage label and the preview's font size. Only a positive close saves the value
 * and notifies listeners, and the summary shows the saved value.
 */
package com.bradebex.vcemobileandroid.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.util.ColorUtil;

public class FontSizePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    /**
     * The %s takes the background color, and zeroed margins and padding keep the preview free of a
     * page border.
     */
    private static final String CSS_BLOCK = "<style type=\"text/css\">* { margin: 0; padding: 0; background: %s !important; }</style>";
    /**
     * The doubled %% signs are needed so String.format emits literal 100% sizes; the table centers
     * the sample text in the preview.
     */
    private static final String SAMPLE_TEXT_WRAPPER = "<table _id=\"wrapper-table\" width=\"100%%\" height=\"100%%\"><tr align=\"center\" valign=\"center\"><td>%s</td></tr></table>";

    private final int mMinValue;
    private final int mMaxValue;
    private final int mDefaultValue;

    private HtmlView mPreviewText;
    private SeekBar mSeekBar;
    private TextView mValueText;

    private int mCurrentValue;

    public FontSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMinValue = getContext().getResources().getInteger(R.integer.preference_fontSizeMinValue);
        mMaxValue = getContext().getResources().getInteger(R.integer.preference_fontSizeMaxValue);
        mDefaultValue = getContext().getResources().getInteger(R.integer.preference_fontSizeDefaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        // Reads the saved value each time the dialog is built, so a slider change from a cancelled
        // dialog is not carried over.
        mCurrentValue = getPersistedInt(mDefaultValue);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.font_size_preference, null);

        ((TextView) layout.findViewById(R.id.minValue)).setText(Integer.toString(mMinValue) + "%");
        ((TextView) layout.findViewById(R.id.maxValue)).setText(Integer.toString(mMaxValue) + "%");

        mSeekBar = (SeekBar) layout.findViewById(R.id.seekBar);
        // Seek bar progress starts at 0, so the range is shifted by the minimum: with a minimum of
        // 50 and a maximum of 200, max progress is 150 and a stored 100 becomes progress 50.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mCurrentValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);

        mValueText = (TextView) layout.findViewById(R.id.currentValue);
        mValueText.setText(Integer.toString(mCurrentValue) + "%");

        mPreviewText = (HtmlView) layout.findViewById(R.id.preview);
        mPreviewText.setVerticalScrollBarEnabled(false);
        // HtmlView.loadData applies the saved preference size, so the slider's current value is
        // reapplied once the page has loaded.
        mPreviewText.setOnContentLoadedListener(new HtmlView.OnContentLoadedListener() {
            @Override
            public void onContentLoaded() {
                updatePreviewTextFontSize();
            }
        });
        String cssBlock = String.format(CSS_BLOCK, ColorUtil.colorToHtmlColor(getContext().getResources().getColor(android.R.color.darker_gray)));
        String tableWrapperHtml = String.format(SAMPLE_TEXT_WRAPPER, getContext().getString(R.string.preference_fontSizePreviewSampleText));
        mPreviewText.loadData(cssBlock + tableWrapperHtml);

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // On cancel nothing is saved; mCurrentValue lives only in memory until the next dialog
        // rebuild resets it.
        if (positiveResult) {
            if (shouldPersist()) {
                persistInt(mCurrentValue);
            }
            notifyChanged();
        }
    }

    @Override
    public CharSequence getSummary() {
        // The summary resource acts as a format pattern, filled with the saved value rather than
        // the unsaved slider value.
        String summary = super.getSummary().toString();
        int value = getPersistedInt(mDefaultValue);
        return String.format(summary, value);
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // Undoes the offset: progress 50 with a minimum of 50 gives 100%.
        mCurrentValue = mMinValue + value;
        mValueText.setText(Integer.toString(mCurrentValue) + "%");
        updatePreviewTextFontSize();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updatePreviewTextFontSize() {
        mPreviewText.setPercentageFontSize(mCurrentValue);
    }
}
