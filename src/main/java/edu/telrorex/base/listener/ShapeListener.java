package edu.telrorex.base.listener;

/**
 * Told when a shape is clicked or its answer changes; the subject is the shape.
 */
public interface ShapeListener {
	void onShapeEvent(Object subject);
}
