/*
 * Exercises ScrollNumberPicker inside a 200 by 100 frame on a Robolectric activity, with a range
 * of 1 to 12 and a listener that records every number it reports. The tests cover one visible row
 * filling the height, clamping when the range narrows, typed entry through an EditText that
 * replaces the list while editing, and a locked picker that takes touches without scrolling. The
 * main looper is idled after layout changes so list rows exist before they are read.
 */
package com.zenrirex.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrirex.rblibv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollNumberPickerTest {

    /**
     * Numbers passed to the listener, in order; each test builds its own picker but shares this
     * list within the test.
     */
    private final List<Integer> reported = new ArrayList<>();

    private ScrollNumberPicker picker(boolean editable) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollNumberPicker picker = new ScrollNumberPicker(activity);
        // Range 1 to 12; editable decides whether clicking a row opens the text editor used by
        // type.
        picker.configure(R.layout.rblib_number_picker_item, 1, 12, editable);
        picker.setOnNumberChangedListener(new ScrollNumberPicker.OnNumberChangedListener() {
            @Override
            public void onNumberChanged(ScrollNumberPicker p, int number) {
                reported.add(number);
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(picker, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        // Runs pending layout so the list has its rows before the test reads them.
        ShadowLooper.idleMainLooper();
        return picker;
    }

    private static TextView row(ScrollNumberPicker picker) {
        // The first visible list child is a row ViewGroup whose first child is the number's
        // TextView.
        return (TextView) ((ViewGroup) picker.getListView().getChildAt(0)).getChildAt(0);
    }

    @Test
    public void showsOneNumberPerRowAndKeepsTheRange() {
        ScrollNumberPicker picker = picker(false);
        assertEquals(1, picker.getListView().getChildCount());
        // The single row takes the whole 100-pixel height of the frame.
        assertEquals(100, picker.getListView().getChildAt(0).getHeight());
        assertEquals("1", row(picker).getText().toString());

        picker.setCurrentNumber(10);
        picker.setMaxNumber(6);
        picker.setCurrentNumber(2);
        picker.setMinNumber(4);
        assertEquals(4, picker.getCurrentNumber());
        // Each change is reported even when it comes from a clamp: max 6 pulls 10 down to 6, and
        // min 4 pushes 2 up to 4.
        assertEquals("[10, 6, 2, 4]", reported.toString());
        ShadowLooper.idleMainLooper();
        // After layout the list holds one row per number from 4 to 6, so three.
        assertEquals(3, picker.getListView().getCount());
        assertEquals("4", row(picker).getText().toString());
    }

    private void type(ScrollNumberPicker picker, String text) {
        // Clicking the first row swaps the list for an EditText as child 0.
        picker.getListView().performItemClick(picker.getListView().getChildAt(0), 0, 0);
        EditText editText = (EditText) picker.getChildAt(0);
        editText.setText(text);
        // Losing focus commits the text and puts the list back at child 0, which the next line
        // checks.
        editText.clearFocus();
        assertSame(picker.getListView(), picker.getChildAt(0));
    }

    @Test
    public void typedNumberIsClampedToTheRange() {
        ScrollNumberPicker picker = picker(true);
        type(picker, "40");
        // 40 is above the maximum 12, so it is clamped to 12.
        assertEquals(12, picker.getCurrentNumber());
        type(picker, "");
        // Empty text gives the minimum, 1.
        assertEquals(1, picker.getCurrentNumber());
        assertEquals("[12, 1]", reported.toString());
    }

    @Test
    public void lockedPickerIgnoresTouches() {
        ScrollNumberPicker picker = picker(false);
        picker.setLocked(true);
        // A locked picker still reports the touch as consumed.
        assertTrue(picker.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        // A drag upward from y 90 to y 5, 10 ms apart, starting with ACTION_DOWN and ending with
        // ACTION_UP.
        int[] ys = {90, 60, 30, 5};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            picker.getListView().dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, 50, ys[i], 0));
        }
        // The list has not scrolled: the first row is still at position 0 with its top at 0, and
        // no number was reported.
        assertEquals(0, picker.getListView().getFirstVisiblePosition());
        assertEquals(0, picker.getListView().getChildAt(0).getTop());
        assertTrue(reported.isEmpty());
    }
}
