/*
 * Exercises the main screen under Robolectric: its title, navigation list and home buttons,
 * opening an exam from a list row or a button, background loading across recreation, the run-test
 * menu item and the store link. Activities are started through the AppRun helpers, and later
 * starts are read with follow or getNextStartedActivity. Results of background loads arrive on the
 * main looper, so tests idle it before checking.
 */
package edu.telrorex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import edu.cet.starter2.R;
import edu.telrorex.AppRun;
import edu.telrorex.examlayout.ExamActivity;
import edu.telrorex.model.AppState;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The README's start: the launcher start, and a PNG of what the window shows.
	 */
	@Test
	public void startShowsTitleExamListAndHomeButtons() throws Exception {
		MainActivity main = AppRun.startMain();
		assertEquals("Exam Starter", main.getTitle().toString());
		// The drawer fragment's view is the list itself: four rows, row 1 titled "Capitals", row 0
		// checked at start.
		ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		assertEquals(4, list.getCount());
		assertEquals("Capitals", list.getItemAtPosition(1));
		assertEquals(0, list.getCheckedItemPosition());
		assertNotNull(main.findViewById(R.id.btnTest1));
		assertNotNull(main.findViewById(R.id.btnMoreApp));

		View window = main.getWindow().getDecorView();
		// Draws the whole decor view into an ARGB bitmap and writes it as a PNG, checked only for
		// being a non-empty file.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(png.length() > 0);
	}

	@Test
	public void navigationRowOpensItsExamOnceAndNotAgainOnRotation() {
		ActivityController<MainActivity> main = AppRun.launchMain();
		ExamActivity exam = AppRun.clickRowAndFollow(main.get(), 2, ExamActivity.class);
		assertEquals("Matching", exam.getTitle().toString());
		// After recreation the new instance must not open the exam a second time from its restored
		// state.
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void homeButtonLoadsInBackgroundBehindProgressDialog() throws Exception {
		MainActivity main = AppRun.startMain();
		main.findViewById(R.id.btnTest3).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Polls at most 100 times with 20 ms sleeps, about two seconds, idling the main looper
		// each time so the task's result can close the dialog.
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		assertEquals("Colours", AppRun.follow(main, ExamActivity.class).getTitle().toString());
	}

	@Test
	public void loadEndingAfterRotationOpensNothingFromTheOldScreen() {
		// The paused executor holds the background load until runAll, so the activity can be
		// recreated while the load waits.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MainActivity> main = AppRun.launchMain();
		MainActivity old = main.get();
		old.findViewById(R.id.btnTest2).performClick();
		main.recreate();
		// Exactly one task ran; afterwards the old instance starts nothing, yet the loaded exam is
		// still stored in AppState.
		assertEquals(1, background.runAll());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(old).getNextStartedActivity());
		assertEquals("Matching", AppState.getExam().getTitle());
	}

	@Test
	public void runTestOpensLoadedExamAndIsHarmlessBeforeAnyLoad() throws Exception {
		// Clears the static exam field of AppState by reflection so the test starts with nothing
		// loaded, whatever earlier tests left.
		java.lang.reflect.Field loaded = AppState.class.getDeclaredField("exam");
		loaded.setAccessible(true);
		loaded.set(null, null);
		MainActivity main = AppRun.startMain();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_run_test));
		// A missing file leaves no exam, and the ExamActivity then opened finishes at once.
		AppState.loadExam("missing.json");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_run_test));
		assertNull(AppState.getExam());
		assertTrue(AppRun.follow(main, ExamActivity.class).isFinishing());

		AppState.loadExam("exam1.json");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_run_test));
		assertEquals("Capitals", AppRun.follow(main, ExamActivity.class).getTitle().toString());
	}

	@Test
	public void moreAppsSendsStoreSearchAndToastsWithoutStore() {
		MainActivity main = AppRun.startMain();
		main.findViewById(R.id.btnMoreApp).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals("market", store.getData().getScheme());

		// With checkActivities on, Robolectric fails a start that no activity resolves, so the
		// second click reaches the error toast.
		shadowOf(main.getApplication()).checkActivities(true);
		main.findViewById(R.id.btnMoreApp).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in Open Play: "));
	}
}
