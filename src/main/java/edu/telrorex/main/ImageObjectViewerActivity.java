/*
 * Displays an exam's image with answer shapes on it, restores earlier answers onto those shapes,
 * and writes the shapes' answers back into the exam when the screen closes. onCreate must run
 * first. It sets the exam and imageView fields that every other method reads, loads the image, and
 * creates shapes from item types 100 and 110, tying each one to the exam or page whose type-120
 * item lists its id. showSavedAnswers then styles the shapes through showExamAnswers and
 * applyAnswerStyle. saveAnswers runs from the close action and from onDestroy; it copies each
 * shape's answer into per-question answer sets and into one user item on answer set 0.
 */
package edu.telrorex.main;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import edu.cet.starter2.R;
import edu.telrorex.util.image.AssetBitmapLoader;
import edu.telrorex.model.AnswerSet;
import edu.telrorex.model.AppState;
import edu.telrorex.model.DrawMode;
import edu.telrorex.model.Exam;
import edu.telrorex.model.ExamItem;
import edu.telrorex.model.ShowMode;
import edu.telrorex.render.ExamRenderer;
import edu.telrorex.imageprocessing.ColorSelectorView;
import edu.telrorex.imageprocessing.ImageObjectView;
import edu.telrorex.imageprocessing.Shape;

import java.util.ArrayList;
import java.util.List;

public class ImageObjectViewerActivity extends Activity {
	private Exam exam;
	/**
	 * Set in onCreate; every lookup by shape id goes through its findShape, so none of the answer
	 * methods may run before onCreate.
	 */
	ImageObjectView imageView = null;

	// Returns null if no exam holds the shape tag.
	private Exam findExamByShapeTag(String shape) {
		// The exam's own items are checked before any page, so a tag listed at both levels
		// resolves to the whole exam, and among pages the first match wins. The match ignores
		// case: "id:5" finds a listed "ID:5".
		for (int i = 0; i < exam.getItems().size(); i++) {
			// Item type 120: list of shape ids answering this question
			if (exam.getItems().get(i).getType() == 120) {
				if (exam.getItems().get(i).getValues().size() > 0) {
					for (int j = 0; j < exam.getItems().get(i).getValues().size(); j++) {
						if (exam.getItems().get(i).getValue(j).equalsIgnoreCase(shape)) {
							return exam;
						}
					}
				}
			}
		}
		for (int i = 0; i < exam.getPages().size(); i++) {
			Exam page = exam.getPages().get(i);
			for (int j = 0; j < page.getItems().size(); j++) {
				if (page.getItems().get(j).getType() == 120) {
					if (page.getItems().get(j).getValues().size() > 0) {
						for (int z = 0; z < page.getItems().get(j).getValues().size(); z++) {
							if (page.getItems().get(j).getValue(z).equalsIgnoreCase(shape)) {
								return page;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Works in two passes. linkShapeAnswers first puts each shape's answer into its own question's
	 * answer sets, on the exam and on every page. Then one item is built listing every shape named
	 * by a type-100 item, which showSavedAnswers reads back on the next opening.
	 */
	private void saveAnswers() {
		linkShapeAnswers(exam);
		for (int i = 0; i < exam.getPages().size(); i++) {
			linkShapeAnswers(exam.getPages().get(i));
		}
		ExamItem xUser = new ExamItem();
		xUser.reset();
		xUser.setValues(new ArrayList<String>());
		for (int i = 0; i < exam.getItems().size(); i++) {
			// Item type 100: main question shapes
			if (exam.getItems().get(i).getType() == 100) {
				for (int j = 0; j < exam.getItems().get(i).getValues().size(); j++) {
					String value = exam.getItems().get(i).getValue(j);
					// The lookup key is the first two colon-separated fields of the value, so
					// "id:7:rest" becomes "id:7"; a value with no colon throws
					// ArrayIndexOutOfBoundsException.
					String key = value.split(":")[0] + ":" + value.split(":")[1];
					Shape shape = imageView.findShape(key);
					if (shape != null) {
						// A shape with id 7 gives "question:id:7#answer:<answer>", the form
						// showSavedAnswers splits on "#".
						xUser.getValues().add("question:id:" + shape.id + "#answer:" + shape.getAnswer());
					}
				}
			}
		}
		// An existing item of type 1 in answer set 0 receives the new values, and xUser is cleared
		// so that it is not appended as well.
		if (exam.getAnswerSets().size() > 0) {
			for (int j = 0; j < exam.getAnswerSet(0).getItems().size(); j++) {
				// Answer item type 1: the user's shape answers
				if (exam.getAnswerSet(0).getItem(j).getType() == 1) {
					exam.getAnswerSet(0).getItem(j).setValues(xUser.getValues());
					xUser = null;
				}
			}
			if (xUser != null) {
				exam.getAnswerSet(0).addItem(xUser);
			}
		} else {
			AnswerSet as0 = new AnswerSet();
			as0.addItem(xUser);
			exam.getAnswerSets().add(as0);
		}
	}

	/**
	 * Only the first type-120 item is read, since the method returns after it. The n-th shape id
	 * maps to the n-th answer set, and new empty sets are added until that index exists. With ids
	 * ["id:3", "id:4"], no sets, and only id:4 found, sets 0 and 1 are created and set 1 gets the
	 * answer.
	 */
	private void linkShapeAnswers(Exam question) {
		for (int i = 0, yIndex = 0; i < question.getItems().size(); i++) {
			if (question.getItems().get(i).getType() == 120) {
				for (; yIndex < question.getItems().get(i).getValues().size(); yIndex++) {
					String xValue = question.getItems().get(i).getValues().get(yIndex);
					Shape xShape = imageView.findShape(xValue);
					if (xShape != null) {
						while (question.getAnswerSets().size() < yIndex + 1) {
							question.getAnswerSets().add(new AnswerSet());
						}
						question.getAnswerSet(yIndex).setAnswer(xShape.getAnswer());
					}
				}
				return;
			}
		}
	}

	/**
	 * shapeShowMode is 0 for plain display, 1 for a red wrong mark and 2 for a green right mark,
	 * and it is only set in CorrectAnswerShow mode. There, a shape with a question takes that
	 * question's result, and a shape without one but with a non-empty user answer is marked red.
	 */
	private void applyAnswerStyle(Shape shape, Exam question, String userAnswer, String rightAnswer) {
		int shapeShowMode = 0;
		if (AppState.getShowMode() == ShowMode.CorrectAnswerShow) {
			if (question != null) {
				if (question.isCorrect()) {
					shapeShowMode = 2;
				} else {
					shapeShowMode = 1;
				}
			}
			if (question == null && userAnswer != null && !userAnswer.equals("")) {
				shapeShowMode = 1;
			}
			if (userAnswer == null) {
				userAnswer = "";
			}
			if (rightAnswer == null) {
				rightAnswer = "";
			}
			if (question != null) {
				Log.d("showAnswerResultShape-CorrectAnswerShowMod", "qType:" + question.getQuestionType() + ":title:" + question.getTitle()
						+ "right:" + rightAnswer + ":User:" + userAnswer + ":IsOK:" + question.isCorrect().toString() + ":Mode" + shapeShowMode);
			}
			if (shape != null) {
				Log.d("showAnswerResultShape-CorrectAnswerShowMod", "Shape:" + shape.id);
			}
		}

		// Flag 1: fill colour from the answer, result shown on the border
		if (shape.hasFlag(1)) {
			String xStyle = Shape.getStyle(userAnswer, 1);
			if (xStyle != null && xStyle != "") {
				shape.fillColor = ColorSelectorView.parseColor(xStyle.replace("fill:", ""));
				shape.addFlag(4);
			}
			if (shapeShowMode == 2) {
				shape.borderColor = this.getResources().getColor(R.color.sys_green);
				shape.strokeWidth = 6;
				shape.addFlag(1);
			}
			if (shapeShowMode == 1) {
				shape.borderColor = this.getResources().getColor(R.color.sys_red);
				shape.strokeWidth = 6;
				shape.addFlag(1);
			}
		}

		// Flag 2 (without flag 32): line linking to another shape
		if (shape.hasFlag(2) && !shape.hasFlag(32)) {
			String xStyle = Shape.getStyle(userAnswer, 2);
			if (xStyle != null && xStyle != "") {
				// The style names another shape by id; when it is found, a separate line shape
				// from this shape's position to that one is added to imageView's lines. If it is
				// not found, no line is drawn, but the result colouring below still applies.
				Shape xShape = imageView.findShape(xStyle);
				if (xShape != null) {
					shape.linkedShape = xShape;
					Shape vLine = new Shape();
					vLine.setEndpoints(shape.position, xShape.position);
					vLine.parentShape = shape;
					vLine.linkedShape = xShape;
					imageView.getLines().add(vLine);
					if (shapeShowMode == 2) {
						vLine.borderColor = getResources().getColor(R.color.sys_green);
					}
					if (shapeShowMode == 1) {
						vLine.borderColor = getResources().getColor(R.color.sys_red);
					}
				}
			}
			if (shapeShowMode == 2) {
				shape.fillColor = getResources().getColor(R.color.sys_green);
				shape.addFlag(4);
			}
			if (shapeShowMode == 1) {
				shape.fillColor = getResources().getColor(R.color.sys_red);
				shape.addFlag(4);
			}
		}

		// Flag 64: text data of the shape
		if (shape.hasFlag(64)) {
			String xStyle = Shape.getStyle(userAnswer, 64);
			shape.setData(xStyle.replace("data:", ""));
			if (shapeShowMode == 2) {
				shape.fillColor = getResources().getColor(R.color.sys_green);
				shape.addFlag(4);
			}
			if (shapeShowMode == 1) {
				shape.fillColor = getResources().getColor(R.color.sys_red);
				shape.addFlag(4);
			}
		}

		// Flag 256: border visibility state
		if (shape.hasFlag(256)) {
			String xStyle = Shape.getStyle(userAnswer, 256);
			// The comparison ignores case, and any other style removes flag 1. A result below
			// still turns flag 1 back on, so a marked answer shows its coloured border.
			if (xStyle.equalsIgnoreCase("state:showborder")) {
				shape.addFlag(1);
			} else {
				shape.removeFlag(1);
			}
			if (shapeShowMode == 2) {
				shape.borderColor = getResources().getColor(R.color.sys_green);
				shape.addFlag(1);
			}
			if (shapeShowMode == 1) {
				shape.borderColor = getResources().getColor(R.color.sys_red);
				shape.addFlag(1);
			}
		}

		// Flag 2048: border colour
		if (shape.hasFlag(2048)) {
			String xStyle = Shape.getStyle(userAnswer, 2048);
			if (xStyle != null && xStyle != "") {
				shape.borderColor = ColorSelectorView.parseColor(xStyle.replace("color:", ""));
				// Flag 32 is the one the flag-2 block tests before drawing a link line; that block
				// runs earlier in this call, so the flag only matters on a later call for the same
				// shape.
				shape.addFlag(32);
			}
			if (shapeShowMode == 2) {
				shape.fillColor = getResources().getColor(R.color.sys_green);
				shape.addFlag(4);
			}
			if (shapeShowMode == 1) {
				shape.fillColor = getResources().getColor(R.color.sys_red);
				shape.addFlag(4);
			}
		}
	}

	private void showSavedAnswers() {
		showExamAnswers(exam);
		if (exam.getPages() != null) {
			for (Exam page : exam.getPages()) {
				showExamAnswers(page);
			}
			// The user-item stage needs a non-null pages list and at least one answer set;
			// otherwise only question shapes are restored.
			if (exam.getAnswerSets().size() == 0) {
				return;
			}
			AnswerSet xAnswers = exam.getAnswerSet(0);
			ExamItem xUser = null;
			for (int i = 0; i < xAnswers.getItems().size(); i++) {
				if (xAnswers.getItem(i).getType() == 1) {
					xUser = xAnswers.getItem(i);
				}
			}
			if (xUser != null) {
				Shape shp;
				for (int i = 0; i < xUser.getValues().size(); i++) {
					String xText = xUser.getValue(i);
					Log.d("showAnswerResultParent->LoopAnswerText", xText);
					if (xText == null || xText == "") {
						continue;
					}
					{
						// "question:id:7#answer:abc" gives the id "id:7" and the answer "abc";
						// text after a second "#" is dropped, and an entry without "#" throws,
						// which onCreate's catch logs.
						String xShapeId = xText.split("#")[0].replace("question:", "");
						shp = imageView.findShape(xShapeId);
						if (shp != null) {
							// Shapes with a question were already styled from their question's
							// answer sets above, so only free shapes take their answer from here.
							if (shp.getQuestion() == null) {
								applyAnswerStyle(shp, null, xText.split("#")[1].replace("answer:", ""), "");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles every type-120 item, not only the first as linkShapeAnswers does; an id with no
	 * answer set at its index is styled with empty answers.
	 */
	private void showExamAnswers(Exam question) {
		List<ExamItem> questionItems = question.getItems();
		if (questionItems == null || questionItems.size() == 0) {
			return;
		}
		List<String> xIds;
		AnswerSet answerSet = null;
		Shape shp;
		for (int eItem = 0; eItem < questionItems.size(); eItem++) {
			if (questionItems.get(eItem).getType() == 120) {
				xIds = questionItems.get(eItem).getValues();
				for (int eIds = 0; eIds < xIds.size(); eIds++) {
					shp = imageView.findShape(xIds.get(eIds));
					if (shp != null) {
						answerSet = null;
						if (question.getAnswerSets().size() > eIds) {
							answerSet = question.getAnswerSet(eIds);
						}
						if (answerSet != null) {
							applyAnswerStyle(shp, question, answerSet.getUserAnswer(), answerSet.getRightAnswer());
						} else {
							applyAnswerStyle(shp, question, "", "");
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_object_viewer_activity);
		// Prepare Data
		ExamRenderer renderer = AppState.renderer;
		this.exam = AppState.getExam();
		renderer.prepare();
		// Get Controls
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_container);
		imageView = (ImageObjectView) findViewById(R.id.imageView);
		ColorSelectorView colorSelector = (ColorSelectorView) findViewById(R.id.colorSelector);
		imageView.setColorSelectorView(colorSelector);
		imageView.setOnTouchListener(imageView);
		DrawMode xMode = DrawMode.fromValue(exam.getDrawMode());
		if (xMode == DrawMode.DrawLine) {
			// Remove Color Selector if draw line
			layout.removeView(colorSelector);
		}
		if (xMode == DrawMode.DrawLineAndFillZoom) {
			imageView.setAllowZoom(true);
		}
		ArrayList<ExamItem> items = exam.getItems();
		// One try covers every item and the restore, so the first exception, such as bad Base64 or
		// an item with no values, skips all later items and showSavedAnswers and is only logged.
		try {
			for (int i = 0; i < items.size(); i++) {
				// Item type 10: image from assets
				if (items.get(i).getType() == 10) {
					// Each image item replaces the previous image, so the last one in item order
					// is shown.
					Bitmap bitmap = AssetBitmapLoader.load(this, items.get(i).getValues().get(0));
					imageView.setImage(bitmap);
				}
				// Item type 1: Base64 encoded image
				if (items.get(i).getType() == 1) {
					String base = items.get(i).getValues().get(0);
					byte[] b = Base64.decode(base, Base64.NO_WRAP);
					Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
					imageView.setImage(bitmap);
				}
				// Types 100 and 110 take the same steps; each shape is tied to the question
				// listing "id:" plus its id, or to null.
				if (items.get(i).getType() == 100) {
					for (int j = 0; j < items.get(i).getValues().size(); j++) {
						Shape shp = imageView.createShape(items.get(i).getValues().get(j), items.get(i).getType());
						shp.setQuestion(findExamByShapeTag("id:" + shp.id));
						if (shp.getQuestion() != null) {
							Log.d("Add Polygon", "setQuestion:" + shp.id + "->" + shp.getQuestion().getTitle());
						} else {
							Log.d("Add Polygon", "setQuestion:" + shp.id + "-> null");
						}
						Log.e("Add Polygon", items.get(i).getValues().get(j));
					}
				}
				if (items.get(i).getType() == 110) {
					for (int j = 0; j < items.get(i).getValues().size(); j++) {
						Shape shp = imageView.createShape(items.get(i).getValues().get(j), items.get(i).getType());
						shp.setQuestion(findExamByShapeTag("id:" + shp.id));
						if (shp.getQuestion() != null) {
							Log.d("Add Polygon", "setQuestion:" + shp.id + "->" + shp.getQuestion().getTitle());
						} else {
							Log.d("Add Polygon", "setQuestion:" + shp.id + "-> null");
						}
						Log.e("Add Polygon", items.get(i).getValues().get(j));
					}
				}
			}
			showSavedAnswers();
		} catch (Exception ex) {
			Log.e("Add Polygon", String.valueOf(ex.getMessage()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.exam_image_processing_run, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also runs after the close action has already saved, so the second run rebuilds the
		// answers from the shapes' current state.
		saveAnswers();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_close) {
			try {
				// If saving throws, onBackPressed is never reached; the error shows as a toast and
				// the screen stays open.
				saveAnswers();// First Save,
				this.onBackPressed();// then: Close Screen.
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), "ERROR.ERA.Done " + ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
