/*
 * A rectangle on the exam image, or a line (kind 1) between two shapes. Its place is kept in image
 * pixels and scaled to the view as one fitted, centred image; touch points and drag points are in
 * view content pixels. Features (hasFlag) are what the shape can do, parsed from its data; states
 * (isFlagSet, addFlag, removeFlag) are what it is now: 1 border shown, 2 pressed or highlighted,
 * 4 filled, 16 holds dropped text, 32 coloured border.
 */
package edu.telrorex.imageprocessing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import edu.telrorex.base.listener.ShapeListener;
import edu.telrorex.model.Exam;

import java.util.ArrayList;
import java.util.List;

public class Shape {
	public int id;
	/**
	 * 0 for a rectangle, 1 for a line.
	 */
	public int kind;
	/**
	 * The item type the shape came from; drops only link shapes of different groups.
	 */
	public int group;
	/**
	 * The anchor of lines, in image pixels: the centre of the rectangle.
	 */
	public PointF position = new PointF();
	/**
	 * Where a dragged shape or the open end of a line is, in view content pixels.
	 */
	public PointF dragPoint;
	public Shape linkedShape;
	/**
	 * The shape a line starts from.
	 */
	public Shape parentShape;
	public int borderColor = 0xFF1565C0;
	public int fillColor;
	public float strokeWidth = 4;
	public String dataSource = "";
	public ShapeListener listener;
	/**
	 * The view size the shape is scaled to; null until the view knows it.
	 */
	public PointF containerSize;

	protected int features;
	protected int states;
	protected RectF place = new RectF();
	protected PointF imageSize;
	protected Exam question;
	private PointF start;
	private PointF end;

	/**
	 * Reads colon-separated key/value data such as "id:3:type:100:features:5:x:10:y:20:w:80:h:40:
	 * text:Paris": place and size are in image pixels, and text can hold no colon.
	 */
	public void parse(String data) {
		String[] ss = data.split(":");
		float x = 0, y = 0, w = 0, h = 0;
		for (int i = 0; i + 1 < ss.length; i += 2) {
			String key = ss[i].toLowerCase();
			if (key.equals("text")) {
				dataSource = ss[i + 1];
			} else if (key.equals("id") || key.equals("features") || key.equals("type")) {
				int value = Integer.parseInt(ss[i + 1]);
				if (key.equals("id")) id = value;
				if (key.equals("features")) features = value;
			} else {
				float value = Float.parseFloat(ss[i + 1]);
				if (key.equals("x")) x = value;
				if (key.equals("y")) y = value;
				if (key.equals("w")) w = value;
				if (key.equals("h")) h = value;
			}
		}
		place = new RectF(x, y, x + w, y + h);
		position = new PointF(place.centerX(), place.centerY());
	}

	public void setImageSize(PointF imageSize) {
		this.imageSize = imageSize;
	}

	public void setViewSize(PointF viewSize) {
		this.containerSize = viewSize;
	}

	private float scale() {
		if (imageSize == null || containerSize == null || imageSize.x <= 0 || imageSize.y <= 0) {
			return 1;
		}
		return Math.min(containerSize.x / imageSize.x, containerSize.y / imageSize.y);
	}

	/**
	 * An image point in view content pixels: the image fitted to the view and centred in it.
	 */
	private PointF toView(float x, float y) {
		float s = scale();
		if (imageSize == null || containerSize == null) {
			return new PointF(x * s, y * s);
		}
		return new PointF((containerSize.x - imageSize.x * s) / 2 + x * s,
				(containerSize.y - imageSize.y * s) / 2 + y * s);
	}

	private RectF viewPlace() {
		PointF topLeft = toView(place.left, place.top);
		float s = scale();
		return new RectF(topLeft.x, topLeft.y, topLeft.x + place.width() * s, topLeft.y + place.height() * s);
	}

	/**
	 * Top-left corner in view pixels.
	 */
	public PointF getPosition() {
		RectF r = viewPlace();
		return new PointF(r.left, r.top);
	}

	/**
	 * Width and height in view pixels.
	 */
	public PointF getSize() {
		RectF r = viewPlace();
		return new PointF(r.width(), r.height());
	}

	/**
	 * point is in view content pixels, as the views' touch handlers give it.
	 */
	public boolean containsPoint(PointF point) {
		return kind != 1 && viewPlace().contains(point.x, point.y);
	}

	/**
	 * bounds is the visible window of the view content; its corner is subtracted.
	 */
	public void draw(Canvas canvas, RectF bounds) {
		float left = bounds == null ? 0 : bounds.left;
		float top = bounds == null ? 0 : bounds.top;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		if (kind == 1) {
			if (start == null || (end == null && dragPoint == null)) {
				return;
			}
			PointF a = toView(start.x, start.y);
			PointF b = end != null ? toView(end.x, end.y) : dragPoint;
			paint.setColor(borderColor);
			canvas.drawLine(a.x - left, a.y - top, b.x - left, b.y - top, paint);
			return;
		}
		RectF r = viewPlace();
		if (dragPoint != null) {
			r.offsetTo(dragPoint.x - r.width() / 2, dragPoint.y - r.height() / 2);
		}
		r.offset(-left, -top);
		if (isFlagSet(4)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(fillColor);
			canvas.drawRect(r, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		boolean bordered = isFlagSet(1) || isFlagSet(32);
		paint.setColor(isFlagSet(2) ? 0xFFFF9800 : bordered ? borderColor : 0xFF9E9E9E);
		paint.setStrokeWidth(isFlagSet(2) || bordered ? strokeWidth : 2);
		canvas.drawRect(r, paint);
		if (!TextUtils.isEmpty(dataSource)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF212121);
			paint.setTextSize(Math.max(12, r.height() / 3));
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(dataSource, r.centerX(), r.centerY() + paint.getTextSize() / 3, paint);
		}
	}

	/**
	 * A feature, parsed from the data.
	 */
	public boolean hasFlag(int feature) {
		return (features & feature) != 0;
	}

	/**
	 * A state.
	 */
	public boolean isFlagSet(int state) {
		return (states & state) != 0;
	}

	public void addFlag(int state) {
		states |= state;
	}

	public void removeFlag(int state) {
		states &= ~state;
	}

	/**
	 * The answer the shape holds, parts joined by ';': "fill:AARRGGBB", the linked "id:N",
	 * "data:TEXT", "state:showborder", "color:AARRGGBB". Colours are hex without '#', since '#'
	 * ends the answer in stored entries.
	 */
	public String getAnswer() {
		List<String> parts = new ArrayList<String>();
		if (hasFlag(1) && isFlagSet(4)) parts.add("fill:" + Integer.toHexString(fillColor));
		if (hasFlag(2) && linkedShape != null) parts.add("id:" + linkedShape.id);
		if ((hasFlag(64) || hasFlag(512) || hasFlag(1024)) && !TextUtils.isEmpty(dataSource))
			parts.add("data:" + dataSource);
		if (hasFlag(256) && isFlagSet(1)) parts.add("state:showborder");
		if (hasFlag(2048) && isFlagSet(32)) parts.add("color:" + Integer.toHexString(borderColor));
		return TextUtils.join(";", parts);
	}

	/**
	 * The part of an answer that a feature reads, prefix included ("fill:..." for 1, "id:N" for 2,
	 * "data:..." for 64, "state:..." for 256, "color:..." for 2048), or "" when it has none.
	 */
	public static String getStyle(String answer, int feature) {
		String prefix = feature == 1 ? "fill:" : feature == 2 ? "id:" : feature == 256 ? "state:"
				: feature == 2048 ? "color:" : "data:";
		if (answer != null) {
			for (String part : answer.split(";")) {
				if (part.startsWith(prefix)) {
					return part;
				}
			}
		}
		return "";
	}

	public void setData(String data) {
		this.dataSource = data;
	}

	public Exam getQuestion() {
		return question;
	}

	public void setQuestion(Exam question) {
		this.question = question;
	}

	/**
	 * Makes this a line between two image points.
	 */
	public void setEndpoints(PointF from, PointF to) {
		kind = 1;
		start = from;
		end = to;
	}

	public void setStart(PointF point) {
		start = point;
	}

	/**
	 * The line's open end follows this view point until setEnd closes it.
	 */
	public void setDragPoint(PointF point) {
		dragPoint = point;
		end = null;
	}

	public void setEnd(PointF point) {
		end = point;
		dragPoint = null;
	}
}
