// Stand-in for the unavailable lightfuldesigns NumberPicker widget: a "-" button, a number field and a "+" button kept within a range.
package com.lightfuldesigns.library.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Horizontal integer picker. The value always stays within [start, end] of the last
 * {@link #setRange(int, int)} call; typed text is read back and clamped when the field loses
 * focus, on its editor action, and on {@link #getCurrent()}. Its child views are built in code.
 */
public class NumberPicker extends LinearLayout {
    private static final int DEFAULT_START = 0;
    private static final int DEFAULT_END = Integer.MAX_VALUE;
    private static final int EDIT_TEXT_MIN_EMS = 3;

    private Button mDecrementButton;
    private EditText mValueEditText;
    private Button mIncrementButton;
    private int mStart = DEFAULT_START;
    private int mEnd = DEFAULT_END;
    private int mCurrent = DEFAULT_START;

    public NumberPicker(Context context) {
        super(context);
        init(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Sets the allowed range, both ends included, and clamps the current value into it. An end
     * below start collapses the range to start.
     */
    public void setRange(int start, int end) {
        mStart = start;
        mEnd = Math.max(start, end);
        updateInputType();
        setCurrent(mCurrent);
    }

    /**
     * Sets the value, clamped to the range, and shows it.
     */
    public void setCurrent(int current) {
        mCurrent = clamp(current);
        String text = String.valueOf(mCurrent);
        if (!text.equals(mValueEditText.getText().toString())) {
            mValueEditText.setText(text);
            mValueEditText.setSelection(text.length());
        }
        updateButtons();
    }

    /**
     * Returns the value, taking in any number typed into the field first.
     */
    public int getCurrent() {
        commitTypedValue();
        return mCurrent;
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mDecrementButton = new Button(context);
        mDecrementButton.setText("-");
        mDecrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });

        mValueEditText = new EditText(context);
        mValueEditText.setGravity(Gravity.CENTER);
        mValueEditText.setSingleLine(true);
        mValueEditText.setMinEms(EDIT_TEXT_MIN_EMS);
        mValueEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    commitTypedValue();
                }
            }
        });
        mValueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                commitTypedValue();
                return false;
            }
        });

        mIncrementButton = new Button(context);
        mIncrementButton.setText("+");
        mIncrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });

        addView(mDecrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mValueEditText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mIncrementButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        updateInputType();
        setCurrent(mCurrent);
    }

    private void step(int delta) {
        commitTypedValue();
        if (delta > 0 && mCurrent < mEnd) {
            setCurrent(mCurrent + 1);
        } else if (delta < 0 && mCurrent > mStart) {
            setCurrent(mCurrent - 1);
        }
    }

    private void commitTypedValue() {
        String text = mValueEditText.getText().toString().trim();
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // Empty or unparsable text (e.g. too long): keep the last valid value.
            value = mCurrent;
        }
        setCurrent(value);
    }

    private void updateInputType() {
        // A minus sign can only be typed when the range allows negative values.
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (mStart < 0) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        mValueEditText.setInputType(inputType);
    }

    private int clamp(int value) {
        return Math.max(mStart, Math.min(mEnd, value));
    }

    private void updateButtons() {
        mDecrementButton.setEnabled(mCurrent > mStart);
        mIncrementButton.setEnabled(mCurrent < mEnd);
    }
}
