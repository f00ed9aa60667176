/*
 * Robolectric tests that open exams through the navigation list (rows 1 to 3), act on the exam's
 * ImageShapeEditView by typing, dragging and tapping, and then read back the answers stored in
 * AppState's exam. Two places are checked: the type-1 item of the top exam's first answer set,
 * which lists "question:id:N#answer:A" entries, and the user answer in the first answer set of a
 * page. Other tests cover the show-answers mode, the label choice dialog and the two image screens
 * opened from the menu.
 */
package edu.telrorex.examlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import edu.cet.starter2.R;
import edu.telrorex.AppRun;
import edu.telrorex.imageprocessing.EditTextShape;
import edu.telrorex.imageprocessing.ImageShapeEditView;
import edu.telrorex.imageprocessing.LabelShape;
import edu.telrorex.imageprocessing.Shape;
import edu.telrorex.imageprocessing.ShapeDialogFragment;
import edu.telrorex.main.ImageObjectViewerActivity;
import edu.telrorex.main.ImageViewerActivity;
import edu.telrorex.model.AppState;
import edu.telrorex.model.Exam;
import edu.telrorex.model.ExamItem;

@RunWith(RobolectricTestRunner.class)
public class ExamScreenTest {

	/**
	 * Row 1 is the exam whose shape 1 is typed into, shape 2 is a label and shapes 3 and 4 take a
	 * dragged text.
	 */
	private static ExamActivity openCapitals() {
		return AppRun.clickRowAndFollow(AppRun.startMain(), 1, ExamActivity.class);
	}

	/**
	 * Looks shapes up by id rather than list index; a missing id fails with that id named.
	 */
	private static Shape shape(ImageShapeEditView view, int id) {
		for (Shape s : view.getShapes()) {
			if (s.id == id) return s;
		}
		throw new AssertionError("no shape " + id);
	}

	/**
	 * The type-1 entries as List.toString, such as "[question:id:1#answer:data:Paris]"; "" when
	 * the set has no such item.
	 */
	private static String userEntries(Exam exam) {
		for (ExamItem item : exam.getAnswerSet(0).getItems()) {
			if (item.getType() == 1) return item.getValues().toString();
		}
		return "";
	}

	@Test
	public void examShowsImageShapesAndTypedAnswerLandsInAnswerSets() {
		ExamActivity activity = openCapitals();
		ImageShapeEditView view = activity.examView;
		assertNotNull(view.getImage());
		assertEquals(6, view.getShapes().size());
		EditText box = ((EditTextShape) shape(view, 1)).editText;
		// The EditText is laid over the shape as a child of the exam view itself.
		assertTrue(box.getParent() == view);

		// setText runs the shape's TextWatcher, which stores the answer; the later "Lyon" replaces
		// the id 1 entry rather than adding a second.
		box.setText("Paris");
		Exam exam = AppState.getExam();
		assertEquals("[question:id:1#answer:data:Paris]", userEntries(exam));
		assertEquals("data:Paris", exam.getPages().get(0).getAnswerSet(0).getUserAnswer());
		box.setText("Lyon");
		assertEquals("[question:id:1#answer:data:Lyon]", userEntries(exam));

		android.graphics.PointF rome = center(shape(view, 4)), target = center(shape(view, 3));
		// Dropping shape 4 ("Rome") onto shape 3 gives shape 3 that text, so a second entry for id
		// 3 appears and page 2 holds "data:Rome".
		AppRun.drag(view, rome.x, rome.y, target.x, target.y);
		assertEquals("[question:id:1#answer:data:Lyon, question:id:3#answer:data:Rome]", userEntries(exam));
		assertEquals("data:Rome", exam.getPages().get(2).getAnswerSet(0).getUserAnswer());
	}

	@Test
	public void lineDraggedBetweenShapesLandsInAnswerSetsAndShowsRight() {
		ExamActivity activity = AppRun.clickRowAndFollow(AppRun.startMain(), 2, ExamActivity.class);
		ImageShapeEditView view = activity.examView;
		android.graphics.PointF dog = center(shape(view, 1)), woof = center(shape(view, 4));
		// A line dragged from shape 1 to shape 4 links them, so shape 1's answer is "id:4".
		AppRun.drag(view, dog.x, dog.y, woof.x, woof.y);

		Exam exam = AppState.getExam();
		assertEquals("[question:id:1#answer:id:4]", userEntries(exam));
		assertEquals("id:4", exam.getPages().get(0).getAnswerSet(0).getUserAnswer());
		// Show answers rebuilds the exam view, so examView is read again after it; the one line is
		// redrawn and shape 1 is filled green as right.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_answers));
		assertEquals(1, activity.examView.getLines().size());
		assertEquals(activity.getResources().getColor(R.color.sys_green), shape(activity.examView, 1).fillColor);
	}

	@Test
	public void tapFillsShapeInPickedColourAndWritesItBack() {
		ExamActivity activity = AppRun.clickRowAndFollow(AppRun.startMain(), 3, ExamActivity.class);
		ImageShapeEditView view = activity.examView;
		// Child 0 of the container is the exam view, child 1 the colour row, present because this
		// exam is not in DrawLine mode; swatch 2 is 0xFF2196F3.
		LinearLayout colours = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.linearContainer)).getChildAt(1);
		colours.getChildAt(2).performClick();
		android.graphics.PointF sky = center(shape(view, 1));
		// A press and release at one point is a tap, which fills the shape; getAnswer writes the
		// colour through Integer.toHexString as "ff2196f3".
		AppRun.touch(view, MotionEvent.ACTION_DOWN, sky.x, sky.y);
		AppRun.touch(view, MotionEvent.ACTION_UP, sky.x, sky.y);

		assertEquals(0xFF2196F3, shape(view, 1).fillColor);
		assertEquals("fill:ff2196f3", AppState.getExam().getPages().get(0).getAnswerSet(0).getUserAnswer());
	}

	@Test
	public void labelTakesTheShapeChosenInTheDialog() {
		ExamActivity activity = openCapitals();
		LabelShape label = (LabelShape) shape(activity.examView, 2);
		// The click opens ShapeDialogFragment under the tag "shapes"; idling lets the dialog show.
		label.labelView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ShapeDialogFragment fragment = (ShapeDialogFragment) activity.getFragmentManager().findFragmentByTag("shapes");

		// The dialog's exam view is child 0 of its container; tapping shape 4 there closes the
		// dialog and hands its text to the label.
		ImageShapeEditView choices = (ImageShapeEditView) ((LinearLayout) dialog.findViewById(R.id.linearContainer)).getChildAt(0);
		android.graphics.PointF rome = center(shape(choices, 4));
		AppRun.touch(choices, MotionEvent.ACTION_DOWN, rome.x, rome.y);
		AppRun.touch(choices, MotionEvent.ACTION_UP, rome.x, rome.y);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertEquals("Rome", label.labelView.getText().toString());
		assertEquals("[question:id:2#answer:data:Rome]", userEntries(AppState.getExam()));
		assertEquals("data:Rome", AppState.getExam().getPages().get(1).getAnswerSet(0).getUserAnswer());

		// The same fragment can be shown again after closing on a pick.
		fragment.show(activity.getFragmentManager(), "shapes");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fragment.getDialog().isShowing());
	}

	/**
	 * Centre in view pixels, from the top-left corner and the size.
	 */
	private static android.graphics.PointF center(Shape s) {
		return new android.graphics.PointF(s.getPosition().x + s.getSize().x / 2, s.getPosition().y + s.getSize().y / 2);
	}

	@Test
	public void showAnswersColoursRightGreenWrongRedAndLocksEditing() {
		ExamActivity activity = openCapitals();
		((EditTextShape) shape(activity.examView, 1)).editText.setText("paris");
		// Lowercase "paris" is still shown as right; unanswered shape 2 shows red, the typed text
		// stays, the field loses focus and the label loses its click listener.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_answers));

		ImageShapeEditView view = activity.examView;
		int green = activity.getResources().getColor(R.color.sys_green);
		int red = activity.getResources().getColor(R.color.sys_red);
		assertEquals(green, shape(view, 1).fillColor);
		assertEquals(red, shape(view, 2).fillColor);
		assertEquals("paris", ((EditTextShape) shape(view, 1)).editText.getText().toString());
		assertFalse(((EditTextShape) shape(view, 1)).editText.isFocusable());
		TextView label = ((LabelShape) shape(view, 2)).labelView;
		assertFalse(label.hasOnClickListeners());
	}

	@Test
	public void imageViewerShowsImageWithFixFullAndClose() {
		ExamActivity activity = openCapitals();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_image));
		ImageViewerActivity viewer = AppRun.follow(activity, ImageViewerActivity.class);
		ImageView image = (ImageView) ((LinearLayout) viewer.findViewById(R.id.dataContainer)).getChildAt(0);
		assertNotNull(image.getDrawable());

		// Fix shows the image unscaled and centred, Full fits it again, Close finishes the viewer.
		viewer.findViewById(R.id.btnFix).performClick();
		assertEquals(ImageView.ScaleType.CENTER, image.getScaleType());
		viewer.findViewById(R.id.btnFull).performClick();
		assertEquals(ImageView.ScaleType.FIT_CENTER, image.getScaleType());
		viewer.findViewById(R.id.btnClose).performClick();
		assertTrue(viewer.isFinishing());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_answer_on_image));
		assertNotNull(AppRun.follow(activity, ImageObjectViewerActivity.class).findViewById(R.id.imageView));

		// With no renderer the viewer adds nothing to its container.
		AppState.renderer = null;
		LinearLayout empty = (LinearLayout) Robolectric.buildActivity(ImageViewerActivity.class).setup().get()
				.findViewById(R.id.dataContainer);
		assertEquals(0, empty.getChildCount());
	}
}
