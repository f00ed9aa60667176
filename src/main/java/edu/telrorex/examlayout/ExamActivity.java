package edu.telrorex.examlayout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import edu.cet.starter2.R;
import edu.telrorex.imageprocessing.ColorSelectorView;
import edu.telrorex.imageprocessing.ImageShapeEditView;
import edu.telrorex.main.ImageObjectViewerActivity;
import edu.telrorex.main.ImageViewerActivity;
import edu.telrorex.model.AppState;
import edu.telrorex.model.DrawMode;
import edu.telrorex.model.Exam;
import edu.telrorex.model.ShowMode;

/**
 * Shows the loaded exam: its title in the action bar, its image and shapes to answer on. The menu
 * opens the two image screens and switches to showing the answers. With no exam loaded yet it
 * closes at once.
 */
public class ExamActivity extends Activity {
	ImageShapeEditView examView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Exam exam = AppState.getExam();
		if (exam == null) {
			finish();
			return;
		}
		setTitle(exam.getTitle());
		setContentView(R.layout.exam_linearcontainer);
		showExam();
	}

	/**
	 * Builds the exam view anew, so the current show mode applies to it.
	 */
	void showExam() {
		LinearLayout container = (LinearLayout) findViewById(R.id.linearContainer);
		container.removeAllViews();
		AppState.renderer.prepare();
		examView = new ImageShapeEditView(this);
		examView.setImage(AppState.renderer.getImage());
		examView.setQuestion(AppState.getExam());
		examView.updateLayoutSize();
		examView.setOnTouchListener(examView);
		container.addView(examView);
		// The colours that taps fill and border shapes with; as on the answer-on-image screen, none
		// in DrawMode.DrawLine.
		ColorSelectorView colorSelector = new ColorSelectorView(this, null);
		examView.setColorSelectorView(colorSelector);
		if (DrawMode.fromValue(AppState.getExam().getDrawMode()) != DrawMode.DrawLine) {
			container.addView(colorSelector, LinearLayout.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(R.dimen.color_selector_height));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.exam, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_view_image:
			startActivity(new Intent(this, ImageViewerActivity.class));
			break;
		case R.id.action_answer_on_image:
			startActivity(new Intent(this, ImageObjectViewerActivity.class));
			break;
		case R.id.action_show_answers:
			AppState.setShowMode(ShowMode.CorrectAnswerShow);
			showExam();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
