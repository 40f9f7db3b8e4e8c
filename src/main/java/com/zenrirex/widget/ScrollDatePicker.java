/*
 * Combines three ScrollNumberPicker wheels into a month/day/year picker whose selection lives in
 * one shared Calendar. The constructor only stores defaults. build() must run before any getter or
 * setDate, because it creates the wheels, the columns and the calendar (set to the current time),
 * then lays the columns out in the device's date order. Each wheel's listener edits the calendar
 * in place and calls setDate, which detaches all listeners, resyncs the three ranges and values,
 * and reattaches them. Most setters store their value and update views only once build has
 * finished, as tracked by initialized.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;

import java.util.Calendar;

@Deprecated
public class ScrollDatePicker extends LinearLayout {

    /**
     * Wheels for the 1-based month, the day within the current month, and the year; every call to
     * build() creates new ones.
     */
    private ScrollNumberPicker monthPicker;
    private ScrollNumberPicker dayPicker;
    private ScrollNumberPicker yearPicker;

    /**
     * Vertical columns that each hold one label and one wheel; layoutColumns adds them to this
     * view in date-format order.
     */
    private LinearLayout monthColumn;
    private LinearLayout dayColumn;
    private LinearLayout yearColumn;

    private TextView monthLabelView;
    private TextView dayLabelView;
    private TextView yearLabelView;

    /**
     * The selected date, shared with the wheel listeners, which change it in place; setDate keeps
     * the caller's object itself, so that object follows the wheels.
     */
    private Calendar calendar;
    /**
     * False until the first build() ends; setters check it to decide whether there are views to
     * update.
     */
    private boolean initialized;

    private int spinnerItemLayout;
    private int labelLayout;
    private boolean labelsAbove;
    /**
     * Background resource for the wheels; null means none is applied.
     */
    private Integer spinnerBg;
    private String monthLabel, dayLabel, yearLabel;

    /**
     * Only stores defaults; no child views exist until build() is called.
     */
    public ScrollDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDefaults();
    }

    private void initDefaults() {
        spinnerItemLayout = R.layout.rblib_number_picker_item;
        labelLayout = R.layout.rblib_number_picker_label;
        labelsAbove = true;
        spinnerBg = null;
        monthLabel = "Month";
        dayLabel = "Day";
        yearLabel = "Year";
    }

    /**
     * Creates the wheels and columns and resets the selection to the current date, so calling it
     * again (as setLabelsAbove does) discards the earlier date. On the first call, setters run
     * from here see initialized as false and only store their values.
     */
    public void build() {
        monthPicker = new ScrollNumberPicker(getContext());
        dayPicker = new ScrollNumberPicker(getContext());
        yearPicker = new ScrollNumberPicker(getContext());

        monthColumn = new LinearLayout(getContext());
        dayColumn = new LinearLayout(getContext());
        yearColumn = new LinearLayout(getContext());

        calendar = Calendar.getInstance();

        setOrientation(HORIZONTAL);

        monthColumn.setOrientation(VERTICAL);
        dayColumn.setOrientation(VERTICAL);
        yearColumn.setOrientation(VERTICAL);

        // Month and day columns get weight 2 and the year column 3, so widths split 2:2:3; the
        // month and day columns share one params object.
        LayoutParams textLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 2f);
        textLayoutParams.setMargins(10, 10, 10, 10);
        monthColumn.setLayoutParams(textLayoutParams);
        dayColumn.setLayoutParams(textLayoutParams);

        textLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 3f);
        textLayoutParams.setMargins(10, 10, 10, 10);
        yearColumn.setLayoutParams(textLayoutParams);

        // Calendar.MONTH is 0-based, so adding 1 shows the months as 1 to 12.
        monthPicker.configure(spinnerItemLayout,
                calendar.getActualMinimum(Calendar.MONTH) + 1,
                calendar.getActualMaximum(Calendar.MONTH) + 1,
                true);

        // The range of the current month, e.g. 1 to 30 in April; setDate adjusts it when the month
        // changes.
        dayPicker.configure(spinnerItemLayout,
                calendar.getActualMinimum(Calendar.DAY_OF_MONTH),
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH),
                true);

        // Years run from 1900 to 2100, the same bounds that setDate enforces.
        yearPicker.configure(spinnerItemLayout, 1900, 2100, true);

        setLabelLayout(labelLayout);

        // Zero height with weight 4 lets each wheel fill the column height left after its
        // wrap-content label.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 4f);
        monthPicker.setLayoutParams(layoutParams);
        dayPicker.setLayoutParams(layoutParams);
        yearPicker.setLayoutParams(layoutParams);

        setSpinnerBg(spinnerBg);

        setDate(calendar);
        setLabelsAbove(labelsAbove);

        setLabelTexts(yearLabel, monthLabel, dayLabel);

        layoutColumns();

        // Set last so that setters called during build only store their values.
        initialized = true;
    }

    /**
     * Detaches everything and rebuilds the columns with freshly inflated labels, so it can run
     * repeatedly; the label layout must inflate to a TextView or the casts fail.
     */
    private void layoutColumns() {
        removeAllViews();

        monthColumn.removeAllViews();
        dayColumn.removeAllViews();
        yearColumn.removeAllViews();

        monthLabelView = (TextView) LayoutInflater.from(getContext()).inflate(labelLayout, monthColumn, false);
        dayLabelView = (TextView) LayoutInflater.from(getContext()).inflate(labelLayout, dayColumn, false);
        yearLabelView = (TextView) LayoutInflater.from(getContext()).inflate(labelLayout, yearColumn, false);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        monthLabelView.setLayoutParams(layoutParams);
        dayLabelView.setLayoutParams(layoutParams);
        yearLabelView.setLayoutParams(layoutParams);

        monthLabelView.setText(monthLabel);
        dayLabelView.setText(dayLabel);
        yearLabelView.setText(yearLabel);

        // Touches on a label are handed to its wheel's list, so dragging a label scrolls the
        // wheel; returning true stops the label from handling them itself.
        monthLabelView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                monthPicker.getListView().onTouchEvent(event);
                return true;
            }
        });
        dayLabelView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dayPicker.getListView().onTouchEvent(event);
                return true;
            }
        });
        yearLabelView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                yearPicker.getListView().onTouchEvent(event);
                return true;
            }
        });

        // labelsAbove decides whether each label goes above or below its wheel.
        if (labelsAbove) {
            monthColumn.addView(monthLabelView);
            monthColumn.addView(monthPicker);
            dayColumn.addView(dayLabelView);
            dayColumn.addView(dayPicker);
            yearColumn.addView(yearLabelView);
            yearColumn.addView(yearPicker);
        } else {
            monthColumn.addView(monthPicker);
            monthColumn.addView(monthLabelView);
            dayColumn.addView(dayPicker);
            dayColumn.addView(dayLabelView);
            yearColumn.addView(yearPicker);
            yearColumn.addView(yearLabelView);
        }

        // Column order follows the device's date format, e.g. d, M, y gives day, month, year; the
        // layout editor preview and any failure both fall back to month, day, year.
        char[] order;
        if (isInEditMode()) {
            order = new char[]{'M', 'd', 'y'};
        } else {
            try {
                order = DateFormat.getDateFormatOrder(getContext());
            } catch (Exception e) {
                order = new char[]{'M', 'd', 'y'};
            }
        }

        for (char c : order) {
            switch (c) {
                case 'M':
                    addView(monthColumn);
                    break;
                case 'd':
                    addView(dayColumn);
                    break;
                case 'y':
                    addView(yearColumn);
                    break;
                // Any character other than M, d or y stops layout with an exception.
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Makes the given calendar the selection and resyncs all wheels to it; the wheels must exist,
     * so build() must have run.
     */
    public void setDate(Calendar calendar) {
        if (calendar.get(Calendar.YEAR) < 1900 || calendar.get(Calendar.YEAR) > 2100) {
            throw new IllegalArgumentException("Year range is 1900-2100");
        }

        this.calendar = calendar;

        // Listeners are removed first because setMaxNumber, setMinNumber and setCurrentNumber each
        // fire the change listener; without this, resyncing would re-enter the handlers below.
        monthPicker.setOnNumberChangedListener(null);
        dayPicker.setOnNumberChangedListener(null);
        yearPicker.setOnNumberChangedListener(null);

        monthPicker.setMaxNumber(this.calendar.getActualMaximum(Calendar.MONTH) + 1);
        monthPicker.setMinNumber(this.calendar.getActualMinimum(Calendar.MONTH) + 1);
        monthPicker.setCurrentNumber(this.calendar.get(Calendar.MONTH) + 1);

        // Day bounds follow the stored month, e.g. 1 to 29 for February 2024.
        dayPicker.setMaxNumber(this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        dayPicker.setMinNumber(this.calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        dayPicker.setCurrentNumber(this.calendar.get(Calendar.DAY_OF_MONTH));

        yearPicker.setCurrentNumber(this.calendar.get(Calendar.YEAR));

        monthPicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
            @Override
            public void onNumberChanged(ScrollNumberPicker picker, int number) {
                // Works on a clone with the day set to 1, so setting the new month cannot roll
                // over; otherwise January 31 set to February would move into March.
                Calendar calendar = (Calendar) ScrollDatePicker.this.calendar.clone();
                calendar.set(Calendar.DATE, 1);
                number--; // Correct for display index
                calendar.set(Calendar.MONTH, number);
                // Clamps the stored day before changing the month: moving March 31 to April gives
                // a max of 30, so the day becomes 30 and the result is April 30.
                int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                dayPicker.setMaxNumber(max);
                if (ScrollDatePicker.this.calendar.get(Calendar.DAY_OF_MONTH) > max) {
                    ScrollDatePicker.this.calendar.set(Calendar.DAY_OF_MONTH, max);
                }
                ScrollDatePicker.this.calendar.set(Calendar.MONTH, number);
                // Runs setDate again to resync all wheels and reattach these listeners.
                setDate(ScrollDatePicker.this.calendar);
            }
        });

        dayPicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
            @Override
            public void onNumberChanged(ScrollNumberPicker picker, int number) {
                // The day wheel's range already matches the stored month, so the number is stored
                // unchanged.
                ScrollDatePicker.this.calendar.set(Calendar.DAY_OF_MONTH, number);
                setDate(ScrollDatePicker.this.calendar);
            }
        });

        yearPicker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
            @Override
            public void onNumberChanged(ScrollNumberPicker picker, int number) {
                // The day is clamped too: 29 February in a year without it becomes the 28th.
                int day = ScrollDatePicker.this.calendar.get(Calendar.DAY_OF_MONTH);
                // Setting day 1 before the year stops 29 February from rolling into March when the
                // year changes; the day is restored afterwards.
                ScrollDatePicker.this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                ScrollDatePicker.this.calendar.set(Calendar.YEAR, number);
                ScrollDatePicker.this.calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, ScrollDatePicker.this.calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                setDate(ScrollDatePicker.this.calendar);
            }
        });
    }

    /**
     * Returns Calendar.MONTH, which is 0-based, unlike the 1-based month wheel.
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * refresh only rebinds the existing rows; each wheel's adapter keeps the item layout it was
     * given in configure, so a new id reaches the wheels when build() next runs.
     */
    public void setSpinnerItemLayout(int spinnerItemLayout) {
        if (spinnerItemLayout == this.spinnerItemLayout) return;
        this.spinnerItemLayout = spinnerItemLayout;
        if (initialized) {
            monthPicker.refresh();
            dayPicker.refresh();
            yearPicker.refresh();
        }
    }

    /**
     * After build, the columns are rebuilt with labels inflated from the new layout.
     */
    public void setLabelLayout(int labelLayout) {
        if (labelLayout == this.labelLayout) return;
        this.labelLayout = labelLayout;
        if (initialized) {
            layoutColumns();
        }
    }

    /**
     * After build, changing this runs build() again, which also resets the date to now.
     */
    public void setLabelsAbove(boolean labelsAbove) {
        if (this.labelsAbove == labelsAbove) return;
        this.labelsAbove = labelsAbove;
        if (initialized) {
            build();
        }
    }

    /**
     * Null is ignored, so a set background can't be cleared here; before build the value is only
     * stored, and build applies it.
     */
    public void setSpinnerBg(Integer spinnerBg) {
        if (spinnerBg == null) return;
        this.spinnerBg = spinnerBg;
        if (monthPicker == null || dayPicker == null || yearPicker == null) return;
        monthPicker.setBackgroundResource(this.spinnerBg);
        dayPicker.setBackgroundResource(this.spinnerBg);
        yearPicker.setBackgroundResource(this.spinnerBg);
    }

    /**
     * Parameters come in year, month, day order; before build they are only stored, and
     * layoutColumns applies them.
     */
    public void setLabelTexts(String year, String month, String day) {
        this.yearLabel = year;
        this.monthLabel = month;
        this.dayLabel = day;

        if (initialized) {
            monthLabelView.setText(monthLabel);
            dayLabelView.setText(dayLabel);
            yearLabelView.setText(yearLabel);
        }
    }
}
