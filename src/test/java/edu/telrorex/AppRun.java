/*
 * Robolectric helpers that launch MainActivity with a launcher intent, click rows of the
 * navigation list, start the activity that a step asked for, and send touches to a view. Each step
 * idles the main looper, so posted work such as fragment transactions and started intents has run
 * before the test looks. clickRowAndFollow needs the fragment at R.id.navigation_drawer to have a
 * ListView as its view, as NavigationFragment builds it.
 */
package edu.telrorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import edu.cet.starter2.R;
import edu.telrorex.main.MainActivity;

/**
 * Drives the app as a user does, from the launcher start.
 */
public class AppRun {
	public static MainActivity startMain() {
		return launchMain().get();
	}

	public static ActivityController<MainActivity> launchMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("edu.cet.starter2", MainActivity.class.getName());
		// setup drives the activity through create, start and resume until it is visible.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}


	/**
	 * Clicks a navigation row and starts the activity that it asked for.
	 */
	public static <T extends Activity> T clickRowAndFollow(MainActivity main, int row, Class<T> type) {
		ListView list = (ListView) ((android.app.Fragment) main.getFragmentManager()
				.findFragmentById(R.id.navigation_drawer)).getView();
		// getChildAt(row) is a visible child, so the row must be on screen; child index and
		// position match only while the list is scrolled to the top.
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		return follow(main, type);
	}

	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails when nothing was started or another activity was, naming the intent that was got.
		if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("not started: " + type.getSimpleName() + ", got " + next);
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each call takes its own down time; an UP is stamped 50 ms after it, every other action
		// at it.
		MotionEvent event = MotionEvent.obtain(now, now + (action == MotionEvent.ACTION_UP ? 50 : 0), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Presses at one point, moves and releases at another.
	 */
	public static void drag(View view, float x1, float y1, float x2, float y2) {
		touch(view, MotionEvent.ACTION_DOWN, x1, y1);
		// Two moves, the midpoint and then the end, so the view sees motion before the release.
		touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(view, MotionEvent.ACTION_MOVE, x2, y2);
		touch(view, MotionEvent.ACTION_UP, x2, y2);
	}
}
