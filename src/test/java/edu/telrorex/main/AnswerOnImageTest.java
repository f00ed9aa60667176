/*
 * Drives the answer-on-image screen end to end under Robolectric. Each test opens an exam row from
 * the main screen, asks for the image viewer through the options menu, acts on shapes with
 * simulated touches, then closes the viewer and checks what the exam model saved. Shapes are found
 * by their "id:N" text and touched at their centres in view coordinates. The exam activity is kept
 * in a field, so a second open within a test reuses it rather than starting the main screen again.
 */
package edu.telrorex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import edu.cet.starter2.R;
import edu.telrorex.AppRun;
import edu.telrorex.examlayout.ExamActivity;
import edu.telrorex.imageprocessing.ColorSelectorView;
import edu.telrorex.imageprocessing.Shape;
import edu.telrorex.model.AppState;
import edu.telrorex.model.Exam;
import edu.telrorex.model.ShowMode;

@RunWith(RobolectricTestRunner.class)
public class AnswerOnImageTest {
	/**
	 * Null at the start of each test because JUnit makes a new instance per test; open fills it
	 * once.
	 */
	private ExamActivity exam;

	private ImageObjectViewerActivity open(int row) {
		if (exam == null) {
			exam = AppRun.clickRowAndFollow(AppRun.startMain(), row, ExamActivity.class);
		}
		exam.onOptionsItemSelected(new RoboMenuItem(R.id.action_answer_on_image));
		return AppRun.follow(exam, ImageObjectViewerActivity.class);
	}

	private static PointF center(ImageObjectViewerActivity viewer, int id) {
		Shape s = viewer.imageView.findShape("id:" + id);
		return new PointF(s.getPosition().x + s.getSize().x / 2, s.getPosition().y + s.getSize().y / 2);
	}

	/**
	 * Drags from one shape to another as a finger does: the drag point sits above the finger.
	 */
	private static void dragShape(ImageObjectViewerActivity viewer, int from, int to) {
		PointF a = center(viewer, from), b = center(viewer, to);
		float below = viewer.getResources().getDimension(R.dimen.image_processing_line_delta_y);
		// The end point is moved down by the line offset dimension so that the drag point, drawn
		// that far above the finger, lands on the target's centre.
		AppRun.drag(viewer.imageView, a.x, a.y, b.x, b.y + below);
	}

	private static void tap(ImageObjectViewerActivity viewer, float x, float y) {
		AppRun.touch(viewer.imageView, MotionEvent.ACTION_DOWN, x, y);
		AppRun.touch(viewer.imageView, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Reads the saved pairs as text, such as "question:id:1#answer:id:4", from the first item of
	 * the first answer set.
	 */
	private static String entries(Exam exam) {
		return exam.getAnswerSet(0).getItems().get(0).getValues().toString();
	}

	@Test
	public void lineDrawnSavedOnCloseAndShownAgain() {
		ImageObjectViewerActivity viewer = open(2);
		assertNull(viewer.findViewById(R.id.colorSelector));
		// Dragging 1 to 6 and then 1 to 4 leaves a single line, so the second link replaces the
		// first.
		dragShape(viewer, 1, 6);
		dragShape(viewer, 1, 4);
		assertEquals(1, viewer.imageView.getLines().size());
		assertEquals(4, viewer.imageView.findShape("id:1").linkedShape.id);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
		assertTrue(viewer.isFinishing());

		Exam matching = AppState.getExam();
		assertTrue(entries(matching).contains("question:id:1#answer:id:4"));
		assertEquals("id:4", matching.getPages().get(0).getAnswerSet(0).getUserAnswer());
		assertTrue(matching.getPages().get(0).isCorrect());

		// In this show mode the reopened line takes the green colour of a correct answer.
		AppState.setShowMode(ShowMode.CorrectAnswerShow);
		viewer = open(2);
		assertEquals(1, viewer.imageView.getLines().size());
		assertEquals(exam.getResources().getColor(R.color.sys_green), viewer.imageView.getLines().get(0).borderColor);
		assertEquals(4, viewer.imageView.findShape("id:1").linkedShape.id);
	}

	@Test
	public void pageListingAShapeNotOnTheImageFirstStillSavesTheNextOne() {
		ImageObjectViewerActivity viewer = open(2);
		Exam dog = AppState.getExam().getPages().get(0);
		// Putting "id:9", which is not on the image, first and clearing the answer sets makes the
		// dragged shape's answer land in set 1, after the slot of the absent shape.
		dog.getItems().get(0).getValues().add(0, "id:9");
		dog.getAnswerSets().clear();
		dragShape(viewer, 1, 4);
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
		assertTrue(viewer.isFinishing());
		assertEquals("id:4", dog.getAnswerSet(1).getUserAnswer());
	}

	@Test
	public void pickedColourFillsAndBordersShapesZoomsAndComesBack() {
		ImageObjectViewerActivity viewer = open(3);
		ColorSelectorView colors = (ColorSelectorView) viewer.findViewById(R.id.colorSelector);
		// Child 2 of the colour selector is the colour 0xFF2196F3 that shape 1 ends up filled
		// with.
		colors.getChildAt(2).performClick();
		PointF sky = center(viewer, 1), frame = center(viewer, 3);
		tap(viewer, sky.x, sky.y);
		tap(viewer, frame.x, frame.y);
		Shape skyShape = viewer.imageView.findShape("id:1");
		assertEquals(0xFF2196F3, skyShape.fillColor);

		float width = skyShape.getSize().x;
		// Two taps in the corner zoom the image, nearly doubling the shape's width.
		tap(viewer, 1, 1);
		tap(viewer, 1, 1);
		assertTrue(skyShape.getSize().x > width * 1.9f);

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_close));
		assertTrue(AppState.getExam().getPages().get(0).isCorrect());
		assertTrue(AppState.getExam().getPages().get(2).isCorrect());
		viewer = open(3);
		assertEquals(0xFF2196F3, viewer.imageView.findShape("id:1").fillColor);
		assertTrue(viewer.imageView.findShape("id:1").isFlagSet(4));
		assertTrue(viewer.imageView.findShape("id:3").isFlagSet(1));
	}

	@Test
	public void textDroppedOnTargetIsSavedAndShownAgain() {
		ImageObjectViewerActivity viewer = open(1);
		assertNotNull(viewer.findViewById(R.id.colorSelector));
		dragShape(viewer, 5, 3);
		assertEquals("Madrid", viewer.imageView.findShape("id:3").dataSource);
		// Finishing and destroying the viewer without the close menu item also saves the answer.
		viewer.finish();
		viewer.onDestroy();

		assertTrue(entries(AppState.getExam()).contains("question:id:3#answer:data:Madrid"));
		assertTrue(AppState.getExam().getPages().get(2).isCorrect());
		assertEquals("Madrid", open(1).imageView.findShape("id:3").dataSource);
	}
}
