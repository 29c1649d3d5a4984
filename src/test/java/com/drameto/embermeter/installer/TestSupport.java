package com.drameto.embermeter.installer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drameto.embermeter.installer.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives MainActivity as an installer does, and reads what its screen shows.
 */
public class TestSupport {
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock keeping up with the app's threads that talk to the meter,
     * until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20, condition);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The view with that id in the dialog on show, else on the activity's screen.
     */
    public static View find(int id) {
        Dialog dialog = shownDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        return view != null ? view : controller.get().findViewById(id);
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static void click(int id) {
        find(id).performClick();
        idle();
    }

    /**
     * Touches the middle of the view and lets go, as a finger does: whatever takes touches there
     * gets the tap.
     */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    public static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /**
     * Picks a row of the list in the dialog on show: the alert dialog's own list, else the one
     * with that id.
     */
    public static void pick(int listId, int position) {
        Dialog dialog = shownDialog();
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : (ListView) find(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    public static void pick(int position) {
        pick(0, position);
    }

    public static void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    /**
     * Types into the alert dialog's own text field and presses its OK button.
     */
    public static void enter(String text) {
        AlertDialog dialog = (AlertDialog) shownDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        click(android.R.id.button1);
    }

    public static void login(String installerID) {
        type(R.id.installer_id, installerID);
        click(R.id.loginBtn);
    }

    /**
     * The texts (or, when empty, the hints) of the shown text views, one a line.
     */
    public static String screen() {
        Dialog dialog = shownDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : controller.get().getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
