/*
 * Shows a range of integers as a vertical ListView whose rows are each as large as the picker, so
 * one number fills the view at a time. The selected value is minNumber plus offset, where offset
 * is the selected row's position. When a user scroll or fling stops, the list snaps to the nearer
 * row, reports the new number to the listener and eases the row into place with a Scroller driven
 * by a self-posting runnable. If the picker is editable, tapping a row swaps the list for a number
 * field; when that field loses focus, its value is parsed, clamped to the range and selected.
 * configure must run before the other methods, because it creates the list and the adapter.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ScrollNumberPicker extends FrameLayout {

    private ListView listView;
    /**
     * offset is the selected row's position; setMaxNumber and setMinNumber set it to -1 so that
     * the next setCurrentNumber never takes its early return.
     */
    private int minNumber, maxNumber, offset;
    private Scroller scroller;
    private NumberAdapter adapter;
    /**
     * The pattern "0" formats each value as a plain integer with no grouping or decimals.
     */
    private DecimalFormat numberFormat = new DecimalFormat("0");
    /**
     * While locked, touches on the list and on the picker are consumed and ignored.
     */
    private boolean locked;
    /**
     * Null means rows keep the text size from their layout.
     */
    private Float lockedTextSize;
    private OnNumberChangedListener onNumberChangedListener;
    private boolean editable;
    private boolean configured;

    public ScrollNumberPicker(Context context) {
        super(context);
    }

    public ScrollNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Background drawables can supply padding; it is reset to zero so the list keeps filling the
     * whole picker.
     */
    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        setPadding(0, 0, 0, 0);
    }

    /**
     * Builds the list and adapter for minNumber to maxNumber inclusive, using resourceId as the
     * row layout, which must inflate to a TextView; editable decides whether rows respond to taps.
     */
    public void configure(int resourceId, int minNumber, int maxNumber, boolean editable) {
        this.configured = true;
        this.editable = editable;
        setPadding(0, 0, 0, 0);
        this.minNumber = minNumber;
        this.maxNumber = maxNumber;

        listView = new ListView(getContext());

        LayoutParams layoutParams = new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.TOP;
        layoutParams.bottomMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        addView(listView);

        listView.setCacheColorHint(Color.TRANSPARENT);
        // Asking the parent not to intercept stops an enclosing scroll container from taking the
        // vertical drag; returning false lets the list scroll normally.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (locked) {
                    return true;
                }
                ScrollNumberPicker.this.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalFadingEdgeEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
        // scrolling is set only by touch scrolls and flings, so the snap runs once per user
        // gesture and not on idle states that follow no motion.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private View child;
            boolean scrolling;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (scrolling) {
                            int top;
                            child = view.getChildAt(0);
                            // Rows scrolled up have a negative top. With a 100 px row at top -60
                            // and bottom 40, 60 >= 40, so the next row is chosen with top 40. At
                            // top -30 and bottom 70, the same row stays with top -30.
                            if (Math.abs(child.getTop()) >= Math.abs(child.getBottom())) { // First item mostly scrolled out, snap to the next one
                                offset = listView.getPositionForView(child) + 1;
                                top = child.getBottom();
                            } else { // Snap back to the first visible item
                                offset = listView.getPositionForView(child);
                                top = child.getTop();
                            }
                            // The listener hears the final number before the settling animation
                            // runs.
                            if (onNumberChangedListener != null) {
                                onNumberChangedListener.onNumberChanged(ScrollNumberPicker.this,
                                        getCurrentNumber());
                            }
                            // currY runs from top to 0, so the chosen row starts where it is and
                            // slides to the top; the first frame is drawn now and the runnable
                            // posts the rest.
                            scroller.startScroll(0, top, 0, -top, 500);
                            scrollRunnable.run();
                        }
                        scrolling = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // A new touch or fling stops any settling animation so that the two don't
                        // fight over the list position.
                        scroller.forceFinished(true);
                        scrolling = true;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Nothing to do
            }
        });

        scroller = new Scroller(getContext(), easeOutCubic);
        adapter = new NumberAdapter(resourceId, minNumber, maxNumber);
        listView.setAdapter(adapter);

        if (this.editable) {
            // Rows are enabled only when the picker is editable. This handler swaps the list for
            // an EditText that copies the tapped row's size, color, gravity, typeface and paint
            // flags, so the field looks like the row.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    removeView(listView);
                    TextView tv = (TextView) ((FrameLayout) view).getChildAt(0);
                    final EditText editText = new EditText(getContext());
                    addView(editText);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize());
                    editText.setTextColor(tv.getTextColors());
                    editText.setGravity(tv.getGravity());
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                    if (tv.getTypeface() != null) {
                        editText.setTypeface(tv.getTypeface(), tv.getTypeface().getStyle());
                    }
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    // Sized to the picker's current width and height, like a row.
                    editText.setLayoutParams(new LayoutParams(getWidth(), getHeight()));
                    editText.setPaintFlags(tv.getPaintFlags());
                    editText.setIncludeFontPadding(false);
                    editText.setLineSpacing(0, 1);
                    editText.setPadding(0, 0, 0, 0);
                    editText.setText(tv.getText());
                    editText.requestFocus();
                    editText.selectAll();
                    // The keyboard is requested implicitly, and IME_FLAG_NO_EXTRACT_UI above stops
                    // it from opening a full-screen editor.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                    editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            // On losing focus the text is parsed and clamped, and empty or
                            // non-numeric input gives minNumber; e.g. with a range of 1900 to
                            // 2100, 3000 becomes 2100 and "abc" becomes 1900.
                            if (!hasFocus) {
                                int value = ScrollNumberPicker.this.minNumber;
                                try {
                                    value = Integer.valueOf(editText.getText().toString());
                                } catch (Exception e) {
                                    // Invalid value
                                }
                                if (value < ScrollNumberPicker.this.minNumber) {
                                    value = ScrollNumberPicker.this.minNumber;
                                } else if (value > ScrollNumberPicker.this.maxNumber) {
                                    value = ScrollNumberPicker.this.maxNumber;
                                }
                                // The list is restored before setCurrentNumber, which positions it
                                // and fires the number listener.
                                removeView(editText);
                                if (listView.getParent() == null) {
                                    addView(listView);
                                }
                                setCurrentNumber(value);
                                // The picker's own focus listener is told the edit has ended, just
                                // as it was told when the field opened.
                                if (getOnFocusChangeListener() != null) {
                                    getOnFocusChangeListener().onFocusChange(ScrollNumberPicker.this, false);
                                }
                            }
                        }
                    });

                    // Lets outside code follow edit sessions through the picker's focus listener.
                    if (getOnFocusChangeListener() != null) {
                        getOnFocusChangeListener().onFocusChange(ScrollNumberPicker.this, true);
                    }
                }
            });
        }
    }

    public int getMinNumber() {
        return minNumber;
    }

    public int getMaxNumber() {
        return maxNumber;
    }

    /**
     * E.g. min 1900 and offset 24 give 1924.
     */
    public int getCurrentNumber() {
        return minNumber + offset;
    }

    /**
     * Does nothing when the value is unchanged, so the listener fires only on a real change. The
     * number maps to row number - minNumber. The selection is applied now and again in a posted
     * runnable, so it also holds after a pending layout from an adapter change.
     */
    public void setCurrentNumber(final int number) {
        if (getCurrentNumber() == number) return;
        final int position = number - minNumber;
        offset = position;
        listView.setSelectionFromTop(position, 0);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelectionFromTop(position, 0);
            }
        });
        if (onNumberChangedListener != null) {
            onNumberChangedListener.onNumberChanged(ScrollNumberPicker.this, getCurrentNumber());
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Each run advances the scroller, places the offset row currY pixels below the list's top, and
     * posts itself again until the scroller finishes.
     */
    private Runnable scrollRunnable = new Runnable() {

        @Override
        public void run() {
            scroller.computeScrollOffset();
            listView.setSelectionFromTop(offset, scroller.getCurrY());
            if (!scroller.isFinished()) {
                listView.post(this);
            }
        }

    };

    /**
     * Ease-out cubic, f(t) = (t-1)^3 + 1: f(0)=0, f(1)=1 and f(0.5)=0.875, so motion starts fast
     * and slows at the end.
     */
    private static final Interpolator easeOutCubic = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };

    /**
     * Supplies one row per value from minValue to maxValue; a position's item is the position
     * itself, and its text is minValue + position.
     */
    private class NumberAdapter extends BaseAdapter {
        private int minValue, maxValue;
        private int itemLayout;

        public NumberAdapter(int itemLayout, int minValue, int maxValue) {
            this.itemLayout = itemLayout;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public void setMinValue(int minValue) {
            this.minValue = minValue;
            notifyDataSetChanged();
        }

        public void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
            notifyDataSetChanged();
        }

        /**
         * Rows accept clicks only when the picker is editable, which gates the tap-to-edit
         * handler.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return editable;
        }

        @Override
        public boolean isEnabled(int position) {
            return editable;
        }

        /**
         * Inclusive count, e.g. 1900 to 2100 gives 201 rows.
         */
        @Override
        public int getCount() {
            return maxValue - minValue + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row is a FrameLayout sized to the picker's current width and height, so one row
         * fills the viewport; recycled rows get that size again in case the picker was resized.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                FrameLayout fl = new FrameLayout(getContext());
                fl.setLayoutParams(new AbsListView.LayoutParams(getWidth(), getHeight()));
                TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(itemLayout, fl, false);
                // The locked size is set when a row is created and when it is rebound. Auto-fit is
                // turned off so it doesn't change the text size.
                if (lockedTextSize != null) {
                    if (tv instanceof AutoFitTextView) {
                        ((AutoFitTextView) tv).setRefitEnabled(false);
                    }
                    tv.setTextSize(lockedTextSize);
                }
                tv.setText(numberFormat.format(minValue + position));
                fl.addView(tv);
                return fl;
            } else {
                FrameLayout fl = (FrameLayout) convertView;
                fl.setLayoutParams(new AbsListView.LayoutParams(getWidth(), getHeight()));
                TextView tv = (TextView) fl.getChildAt(0);
                if (lockedTextSize != null) {
                    if (tv instanceof AutoFitTextView) {
                        ((AutoFitTextView) tv).setRefitEnabled(false);
                    }
                    tv.setTextSize(lockedTextSize);
                }
                tv.setText(numberFormat.format(minValue + position));
                return fl;
            }
        }
    }

    /**
     * The current value is clamped before the field changes, e.g. 31 with a new max of 30 becomes
     * 30. Setting offset to -1 forces setCurrentNumber to reposition the list after the adapter
     * changes size, and that call fires the listener.
     */
    public void setMaxNumber(int maxNumber) {
        if (this.maxNumber == maxNumber) return;
        int current = Math.min(getCurrentNumber(), maxNumber);
        this.maxNumber = maxNumber;
        offset = -1;
        adapter.setMaxValue(this.maxNumber);
        setCurrentNumber(current);
    }

    /**
     * current is read while the old minNumber still applies, since getCurrentNumber depends on it.
     * E.g. old min 1 with offset 4 gives 5; with a new min of 2, setCurrentNumber(5) selects row
     * 3, so the value stays 5.
     */
    public void setMinNumber(int minNumber) {
        if (this.minNumber == minNumber) return;
        int current = Math.max(getCurrentNumber(), minNumber);
        this.minNumber = minNumber;
        offset = -1;
        adapter.setMinValue(this.minNumber);
        setCurrentNumber(current);
    }

    /**
     * invalidateViews rebinds the visible rows so they take the size at once;
     * TextView.setTextSize(float) reads the value in scaled pixels.
     */
    public void setLockedTextSize(float lockedTextSize) {
        this.lockedTextSize = lockedTextSize;
        listView.invalidateViews();
    }

    public void setOnNumberChangedListener(OnNumberChangedListener onNumberChangedListener) {
        this.onNumberChangedListener = onNumberChangedListener;
    }

    /**
     * Rows already shown keep their text until they are rebound, e.g. by refresh().
     */
    public void setDecimalFormat(DecimalFormat decimalFormat) {
        numberFormat = decimalFormat;
    }

    /**
     * Called with the new value after a scroll settles and whenever setCurrentNumber changes it,
     * which includes edits and range changes.
     */
    public interface OnNumberChangedListener {
        void onNumberChanged(ScrollNumberPicker scrollNumberPicker, int number);
    }

    /**
     * Rebinds the visible rows through getView without changing the data.
     */
    public void refresh() {
        listView.invalidateViews();
    }

    /**
     * ScrollDatePicker forwards its label touches to this list.
     */
    public ListView getListView() {
        return listView;
    }
}
