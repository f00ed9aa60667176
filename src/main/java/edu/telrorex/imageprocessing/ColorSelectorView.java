package edu.telrorex.imageprocessing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of colour swatches; the picked one is shown solid, the others faded.
 */
public class ColorSelectorView extends LinearLayout {
	private static final int[] COLORS = {0xFFF44336, 0xFF4CAF50, 0xFF2196F3, 0xFFFFEB3B};
	private int selectedColor = COLORS[0];

	public ColorSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (final int color : COLORS) {
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setAlpha(color == selectedColor ? 1f : 0.3f);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedColor = color;
					for (int i = 0; i < getChildCount(); i++) {
						getChildAt(i).setAlpha(getChildAt(i) == v ? 1f : 0.3f);
					}
				}
			});
			LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			params.setMargins(4, 4, 4, 4);
			addView(swatch, params);
		}
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	/**
	 * Reads the hex colour that Shape.getAnswer writes, such as "ff2196f3" (no '#').
	 */
	public static int parseColor(String color) {
		return (int) Long.parseLong(color, 16);
	}
}
