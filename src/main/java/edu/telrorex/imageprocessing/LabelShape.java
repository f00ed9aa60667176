package edu.telrorex.imageprocessing;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import edu.telrorex.base.listener.ShapeListener;
import edu.telrorex.model.Exam;

/**
 * A shape answered by choosing another shape of the question: the chosen shape's text becomes
 * this label's text.
 */
public class LabelShape extends Shape {
	public TextView labelView;
	protected Exam boundQuestion;

	/**
	 * The question whose shapes the choice dialog shows.
	 */
	public void bindQuestion(Exam question) {
		this.boundQuestion = question;
	}

	@Override
	public void setData(String data) {
		super.setData(data);
		if (labelView != null) {
			labelView.setText(data);
		}
	}

	/**
	 * Once the TextView exists it shows the text, so only the frame is drawn.
	 */
	@Override
	public void draw(Canvas canvas, RectF bounds) {
		String text = dataSource;
		dataSource = labelView == null ? text : "";
		super.draw(canvas, bounds);
		dataSource = text;
	}

	/**
	 * Opens ShapeDialogFragment over the bound question's image and shapes; when it closes on a
	 * shape click, that shape's text becomes the label's answer and the label's listener is told.
	 */
	public static class LabelShapeClickListener implements View.OnClickListener {
		private final LabelShape label;

		public LabelShapeClickListener(LabelShape label) {
			this.label = label;
		}

		@Override
		public void onClick(View v) {
			final ShapeDialogFragment dialog = new ShapeDialogFragment();
			dialog.colorView = new ImageShapeEditView(v.getContext());
			dialog.colorView.setImage(((ImageShapeEditView) v.getParent()).getImage());
			dialog.colorView.setQuestion(label.boundQuestion);
			Activity activity = (Activity) v.getContext();
			dialog.show(activity.getFragmentManager(), "shapes");
			activity.getFragmentManager().executePendingTransactions();
			// The dialog's own click handling closes it and keeps the shape; this runs after it.
			final ShapeListener close = dialog.colorView.shapeClickListener;
			dialog.colorView.setOnShapeClickListener(new ShapeListener() {
				@Override
				public void onShapeEvent(Object value) {
					close.onShapeEvent(value);
					if (dialog.selectedShape != null) {
						label.setData(dialog.selectedShape.dataSource);
						if (label.listener != null) {
							label.listener.onShapeEvent(label);
						}
					}
				}
			});
		}
	}
}
