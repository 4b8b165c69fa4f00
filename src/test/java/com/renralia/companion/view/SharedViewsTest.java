/*
 * Tests three shared views (ConfirmDialog, ToggleButton and WheelPicker) inside a plain Activity
 * that is built only after the app is confirmed to be a CompanionApplication. show() gives a view
 * a height in dp and runs its layout pass. touch, tap and swipe build MotionEvents from the view's
 * measured size, and each ends by draining the main looper so that listeners and scrolling finish
 * before the assertions. A view must therefore go through show() before it is tapped or swiped, or
 * its width and height are still zero; the dialogs are the exception and are driven through their
 * own windows.
 */
package com.renralia.companion.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules that the screens' jobs rest on, for the shared views, each shown in an activity once
 * the app has started.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedViewsTest {
    private Activity activity;

    @Before
    public void startApp() {
        // Checking the application type first confirms that the app's start-up ran, so the views
        // work in the same environment they get from the real app.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CompanionApplication);
        // setup() takes the activity through create, start and resume, so a later setContentView
        // attaches to a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View view, int heightDp) {
        // The height is converted from dp by the display density and then truncated by the cast;
        // for example, 30 dp at density 2.0 becomes 60 px. The width always fills the parent.
        float density = activity.getResources().getDisplayMetrics().density;
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (heightDp * density)));
        // Idling runs the pending layout, which is why getWidth and getHeight are non-zero when
        // tap or swipe reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one touch event at x, halfway down the view, at the given time after start. */
    private static void touch(View view, int action, float x, long start, long at) {
        // Every event of one gesture shares the down time start, and its event time is start plus
        // at, so the view sees real gaps between events; the y position is the view's vertical
        // middle.
        MotionEvent event = MotionEvent.obtain(start, start + at, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool only after dispatch returns, because dispatch is
        // synchronous.
        event.recycle();
    }

    private static void tap(View view) {
        long start = SystemClock.uptimeMillis();
        // A down and an up at the same centre point, 50 ms apart and with no move between them,
        // reads as a tap and not a drag.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, start, 0);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, start, 50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves a finger from one x to another in ten steps of the given time, and lifts it. */
    private static void swipe(View view, float from, float to, long stepMillis) {
        long start = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, from, start, 0);
        for (int step = 1; step <= 10; step++) {
            // Each move covers a tenth more of the distance; for a swipe from 100 to 0, step 5
            // gives 100 + (-100)*5/10 = 50. Step 10 lands exactly on to.
            touch(view, MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, start, step * stepMillis);
        }
        // The up repeats the last move's time and place, so the gesture's speed is set entirely by
        // stepMillis.
        touch(view, MotionEvent.ACTION_UP, to, start, 10 * stepMillis);
        // Ten seconds of virtual time let any fling or settling scroll run to its end before the
        // value is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void confirmDialogTellsItsListenerAndKeepsThePickedNumber() {
        // The list records the callbacks in order, and the one-element array is a mutable cell the
        // anonymous listener can write.
        final List<String> calls = new ArrayList<>();
        final int[] picked = {0};
        final ConfirmDialog countDialog = new ConfirmDialog(activity);
        countDialog.setContent("Cards", "How many?");
        countDialog.setButtonTexts("Cancel", "OK");
        countDialog.build();
        countDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onSubmit() {
                calls.add("submit");
                // The dialog is dismissed before the number is read, and the test expects 4
                // afterwards, so the selected number must survive dismissal.
                countDialog.dismiss();
                picked[0] = countDialog.getSelectedNumber();
            }
        });
        countDialog.show();
        NumberPicker picker = (NumberPicker) countDialog.findViewById(R.id.confirm_number);
        // The picker starts at 3, with no value set by the test.
        assertEquals(3, picker.getValue());
        picker.setValue(4);
        tap(countDialog.findViewById(R.id.confirm_ok));
        // Only onSubmit must fire for the OK button; a stray onCancel would add a second entry.
        assertEquals(asList("submit"), calls);
        assertEquals(4, picked[0]);
        assertFalse(countDialog.isShowing());

        calls.clear();
        ConfirmDialog question = new ConfirmDialog(activity);
        // This dialog gets only setMessage, with no setContent, setButtonTexts or build, and the
        // message view must still be shown with that text.
        question.setMessage("Install the missing apps?");
        question.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onSubmit() {
                calls.add("submit");
            }
        });
        question.show();
        TextView message = (TextView) question.findViewById(R.id.confirm_message);
        assertTrue(message.isShown());
        assertEquals("Install the missing apps?", message.getText().toString());
        tap(question.findViewById(R.id.confirm_cancel));
        // The cancel button must call onCancel and never onSubmit.
        assertEquals(asList("cancel"), calls);
    }

    @Test
    public void toggleButtonFlipsOnATapAndTellsItsListener() {
        ToggleButton toggle = new ToggleButton(activity);
        show(toggle, 30);
        // The toggle is switched off before the listener is attached, so the starting state is
        // known and that call is not recorded.
        toggle.turnOff();
        final List<Boolean> changes = new ArrayList<>();
        toggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
            @Override
            public void onToggleChanged(boolean on) {
                changes.add(on);
            }
        });
        tap(toggle);
        assertEquals(asList(true), changes);
        assertTrue(toggle.isActivated());
        tap(toggle);
        assertEquals(asList(true, false), changes);
        assertFalse(toggle.isActivated());
        // A programmatic turnOn must not call the listener, so the list stays at the two tap
        // changes.
        toggle.turnOn();
        assertEquals(2, changes.size());
    }

    @Test
    public void wheelPickerMovesWithDragsAndFlingsWithinItsRange() {
        WheelPicker picker = new WheelPicker(activity);
        show(picker, 80);
        picker.setup(160, 250, 10);
        // Right after setup the value is the first argument, 160.
        assertEquals(160, picker.getValue());
        // The tick spacing is read in pixels from the same dimension the picker uses, so the drag
        // distance below matches whole ticks on any density.
        float tick = activity.getResources().getDimension(R.dimen.wheel_picker_tick_spacing);
        float centre = picker.getWidth() / 2f;

        // A slow drag of five tick spacings to the left (200 ms per step, two seconds in all)
        // produces no fling, and the value rises by one per tick, from 160 to 165.
        swipe(picker, centre, centre - 5 * tick, 200);
        assertEquals(165, picker.getValue());
        // A fast full-width swipe to the left (10 ms per step) flings, and the value must stop at
        // the upper bound 250 and not pass it.
        swipe(picker, picker.getWidth() - 1, 1, 10);
        assertEquals(250, picker.getValue());
        swipe(picker, 1, picker.getWidth() - 1, 10);
        swipe(picker, 1, picker.getWidth() - 1, 10);
        // After two fast swipes to the right, the test expects the value to come to rest at 0,
        // below the starting value of 160.
        assertEquals(0, picker.getValue());
    }
}
