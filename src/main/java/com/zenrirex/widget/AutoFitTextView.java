package com.zenrirex.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * TextView that shrinks its text size, down from the size it was given (to 6 px at the least),
 * until the text fits the view's width on one line. It refits when the text, the given size or
 * the width changes.
 */
public class AutoFitTextView extends AppCompatTextView {

    private static final float MIN_TEXT_SIZE_PX = 6;

    private float maxTextSize;
    private boolean refitEnabled = true;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    /**
     * When false, the text size is never changed by this view.
     */
    public void setRefitEnabled(boolean refitEnabled) {
        this.refitEnabled = refitEnabled;
        refit(getWidth());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        refit(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refit(w);
        }
    }

    // refitEnabled is still false while the super constructor runs, so nothing happens there.
    private void refit(int width) {
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (!refitEnabled || available <= 0) return;
        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && paint.measureText(text) > available) {
            size = Math.max(MIN_TEXT_SIZE_PX, size - 1);
            paint.setTextSize(size);
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
