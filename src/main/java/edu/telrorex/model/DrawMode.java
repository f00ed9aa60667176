package edu.telrorex.model;

/**
 * The exam's drawMode value as the image screen reads it. Other values give null: colours, no
 * zoom.
 */
public enum DrawMode {
	DrawLine(1), DrawLineAndFillZoom(2);

	private final int value;

	DrawMode(int value) {
		this.value = value;
	}

	public static DrawMode fromValue(int value) {
		for (DrawMode mode : values()) {
			if (mode.value == value) {
				return mode;
			}
		}
		return null;
	}
}
