package edu.telrorex.imageprocessing;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * A shape answered by typing into the EditText that ImageShapeEditView lays over it.
 */
public class EditTextShape extends Shape {
	public EditText editText;

	@Override
	public void setData(String data) {
		super.setData(data);
		if (editText != null && !editText.getText().toString().equals(data)) {
			editText.setText(data);
		}
	}

	/**
	 * Once the EditText exists it shows the text, so only the frame is drawn.
	 */
	@Override
	public void draw(Canvas canvas, RectF bounds) {
		String text = dataSource;
		dataSource = editText == null ? text : "";
		super.draw(canvas, bounds);
		dataSource = text;
	}

	/**
	 * Puts the typed text into the shape and tells the shape's listener.
	 */
	public static class EditTextShapeTextWatcher implements TextWatcher {
		private final EditTextShape shape;

		public EditTextShapeTextWatcher(EditTextShape shape) {
			this.shape = shape;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			shape.dataSource = s.toString();
			if (shape.listener != null) {
				shape.listener.onShapeEvent(shape);
			}
		}
	}
}
