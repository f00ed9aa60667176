/*
 * Shows a bitmap scaled and offset inside the view, draws shapes and connecting lines over it, and
 * turns touches into zoom, panning and shape selection, linking, colouring and labelling.
 * onSizeChanged sets the fit scale and centring offsets, and zoom and the pan code in onTouch
 * change scale, offsetX and offsetY. onDraw draws the image with those values and then rebuilds
 * viewBounds as the visible window in scaled-image coordinates. onTouch adds viewBounds.left and
 * top to touch positions, so hit tests and shapes share that space. updateShapes pushes imageSize
 * and viewSize into every shape and line. onTouch runs only once the view is registered as an
 * OnTouchListener.
 */
package edu.telrorex.imageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import edu.cet.starter2.R;
import edu.telrorex.model.AppState;
import edu.telrorex.model.ShowMode;
import edu.telrorex.util.DisplayHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every gesture path ends in invalidate, so onDraw always repaints from the current scale,
 * offsets, shapes and lines.
 */
public class ImageObjectView extends ImageView implements View.OnTouchListener {
    private List<Shape> shapes;
    private List<Shape> lines;
    Context context;
    private boolean allowZoom = false;

    /**
     * Scale at which the whole image fits the view; it is set only in onSizeChanged.
     */
    private float fitScale = 1;
    private float minScale = 1; // image's scale where it fits in current view
    /**
     * Current draw scale; once allowZoom is on, zoom keeps it at or above minScale.
     */
    private float scale = 1;
    /**
     * Translation in view pixels applied before scaling in onDraw; it is positive while the scaled
     * image is narrower than the view (centring) and zero or negative while panning a larger one.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Last pointer position, used as the origin of the next pan delta.
     */
    private float touchX;
    private float touchY;
    /**
     * Id of the pointer being tracked for panning, or -1 when no finger is down.
     */
    private int pointerId = -1;
    /**
     * Time of the previous short tap with no shape selected, used to detect a double tap.
     */
    private Date lastClickTime;

    private Drawable imageDrawable;
    private Bitmap image;
    private PointF imageSize;
    /**
     * Size of the scaled content: the scaled image size, but never smaller than the measured view.
     */
    private PointF viewSize;
    /**
     * Visible window into the scaled content, rebuilt from the offsets on every onDraw.
     */
    private RectF viewBounds;

    private ScaleGestureDetector scaleDetector;
    private ColorSelectorView colorSelector = null;

    Shape selectedShape = null;
    Shape connectingLine = null;
    Matrix matrix = new Matrix();

    public ImageObjectView(Context context) {
        super(context);
        init(context);
    }

    public ImageObjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageObjectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Turns a touch position in view pixels into content coordinates by adding the window's left
     * and top; for example, a touch at x 100 with the window panned 300 px to the right gives 400.
     */
    private static PointF translatePoint(PointF point, RectF offset) {
        float x = point.x + offset.left;
        float y = point.y + offset.top;
        return new PointF(x, y);
    }

    /**
     * Does nothing until both sizes are known, because setImage and onSizeChanged can run in
     * either order and each calls this.
     */
    private void updateShapes(){
        if (imageSize != null && viewSize != null) {
            if (shapes != null) {
                for (int i = 0; i < shapes.size(); i++) {
                    shapes.get(i).setImageSize(imageSize);
                    shapes.get(i).setViewSize(viewSize);
                }
            }
            if (lines != null) {
                for (int i = 0; i < lines.size(); i++) {
                    lines.get(i).setImageSize(imageSize);
                    lines.get(i).setViewSize(viewSize);
                }
            }
            invalidate();
        }
    }

    /**
     * Feeds the pinch factor of each scale step into zoom.
     */
    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor());
            return true;
        }
    }

    /**
     * Multiplies the scale by the factor; if zooming is not allowed the scale snaps back to
     * minScale. Otherwise it grows viewSize, recomputes the offsets so the previous window centre
     * stays in the middle, and centres any axis where the image fits.
     */
    private void zoom(float factor) {
        try {
            scale *= factor;
            if (allowZoom) {
                scale = Math.max(minScale, scale);

                float rW = this.getMeasuredWidth();
                float rH = this.getMeasuredHeight();
                float iW = image.getWidth() * scale;
                float iH = image.getHeight() * scale;
                float offsetXmax = 0;
                float offsetYmax = 0;
                // The largest offset on an axis is half the spare space when the scaled image is
                // smaller than the view, else zero; for example, a 600 px view with a 400 px image
                // gives 100.
                if (rW > iW) offsetXmax = (int) ((rW - iW) / 2f);
                if (rH > iH) offsetYmax = (int) ((rH - iH) / 2f);

                // viewSize is not allowed below the view size, so that the later bound width minus
                // viewSize stays at or below zero.
                float w = imageSize.x * scale;
                float h = imageSize.y * scale;
                if (w < this.getMeasuredWidth()) w = this.getMeasuredWidth();
                if (h < this.getMeasuredHeight()) h = this.getMeasuredHeight();

                viewSize.x = w;
                viewSize.y = h;

                if (scale == minScale) {
                    offsetX = offsetXmax;
                    offsetY = offsetYmax;
                }
                // scaling w/ offsetting
                // get previous center point
                PointF center = new PointF(viewBounds.centerX(), viewBounds.centerY());

                // calculate new center point
                center.x *= factor;
                center.y *= factor;

                // Places the scaled centre in the middle of the view, then clamps it between the
                // right edge and the largest offset. For a 600 px window, centre 600 and 1198 px
                // content: 300 minus 600 gives -300, which lies between -598 and 0.
                offsetX = Math.min(offsetXmax, Math.max(viewBounds.width() / 2f - center.x, viewBounds.width() - viewSize.x));
                offsetY = Math.min(offsetYmax, Math.max(viewBounds.height() / 2f - center.y, viewBounds.height() - viewSize.y));

                // center if whole image is visible
                if (viewBounds.width() >= image.getWidth() * scale)
                    offsetX = (viewBounds.width() - image.getWidth() * scale) / 2;
                if (viewBounds.height() >= image.getHeight() * scale)
                    offsetY = (viewBounds.height() - image.getHeight() * scale) / 2;
                updateShapes();

            } else scale = minScale;

            // Any exception, such as an image that is not set yet, is logged and the zoom step is
            // dropped.
            invalidate();
        } catch (Exception ex) {
            Log.e("OnScale.Ex", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * The scale detector is created here, so every constructor must pass through this method
     * before touches arrive.
     */
    private void init(Context context) {
        this.context = context;
        shapes = new ArrayList<Shape>();
        lines = new ArrayList<Shape>();
        setBackgroundColor(Color.WHITE);
        DisplayHolder.displayMetrics = getResources().getDisplayMetrics();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Clears the links of this shape and of its partner, and removes every line that starts at
     * either one. Each partner field is cleared before the recursive call, so a pair pointing at
     * each other stops after one step.
     */
    private void removeLinesFor(Shape destination) {
        if(destination != null) {
            Shape source = destination.linkedShape;
            destination.linkedShape = null;
            if(source != null && source != destination)
                removeLinesFor(source);

            // Walks backwards so that removing an item does not skip the next one.
            for (int i = lines.size() - 1; i >= 0; i--)
                if (lines.get(i).parentShape.equals(destination))
                    lines.remove(lines.get(i));
        }
    }

    /**
     * Accepts an id with or without an id: prefix and returns the first shape with that number. A
     * null or non-numeric id returns null.
     */
    public final Shape findShape(String shapeId) {
        try {
            int id = Integer.parseInt(shapeId.replace("id:", ""));
            for (int i = 0; i < shapes.size(); i++) {
                if (shapes.get(i).id == id) {
                    return shapes.get(i);
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    /**
     * The sizes passed here can still be null if the shape is added before the image or the
     * layout; updateShapes fills them in once both exist.
     */
    public final Shape createShape(String shapeData, int group) {
        Shape shape = new Shape();
        shape.parse(shapeData);
        shape.setViewSize(viewSize);
        shape.setImageSize(imageSize);
        shape.group = group;
        shapes.add(shape);
        return shape;
    }

    public ColorSelectorView getColorSelectorView() {
        return colorSelector;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * Returns the list the view draws from, so changes to it show on the next redraw.
     */
    public List<Shape> getLines() {
        return lines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws the image at the offset and scale, then derives the visible window and draws
        // shapes and lines against it; the window must be updated before the shapes draw so hit
        // tests in onTouch match the picture.
        float width = this.viewSize.x;
        float height = this.viewSize.y;

        // Draw image
        if (image != null && viewBounds != null) {
            canvas.save();
            canvas.translate(offsetX, offsetY);

            canvas.scale(scale, scale);

            // Drawable bounds are set to the bitmap's own size in setImage, so the canvas scale
            // alone sets the drawn size.
            imageDrawable.draw(canvas);
            canvas.restore();
        }

        // Update view bounding rect
        if (viewBounds != null) {
            // While the content is no wider than the view, the offset only centres the image, so
            // the window starts at 0; otherwise the negated offset is how far the content has been
            // panned.
            if (this.viewSize.x <= viewBounds.width())
                viewBounds.left = 0;
            else
                viewBounds.left = offsetX * -1;

            if (this.viewSize.y <= viewBounds.height())
                viewBounds.top = 0;
            else
                viewBounds.top = offsetY * -1;
            viewBounds.right = viewBounds.left + getMeasuredWidth();
            viewBounds.bottom = viewBounds.top + getMeasuredHeight();

            // draw shapes
            for (int i = 0; i < shapes.size(); i++)
                shapes.get(i).draw(canvas, viewBounds);

            // draw lines
            for (int i = 0; i < lines.size(); i++)
                lines.get(i).draw(canvas, viewBounds);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each size change resets the zoom to the fit scale and centres the image.
        this.viewSize = new PointF(w, h);
        viewBounds = new RectF(0, 0, w, h);

        if (this.viewSize != null && imageSize != null) {
            // fit smaller image
            fitScale = Math.min(viewSize.x / (imageSize.x + 2), viewSize.y / (imageSize.y + 2));
            scale = fitScale;
            minScale = fitScale;

            float rW = this.getMeasuredWidth();
            float rH = this.getMeasuredHeight();
            float iW = image.getWidth() * scale;
            float iH = image.getHeight() * scale;
            float offsetXmax = 0;
            float offsetYmax = 0;
            if (rH > iH) offsetYmax = (int) ((rH - iH) / 2f);
            if (rW > iW) offsetXmax = (int) ((rW - iW) / 2f);

            offsetX = offsetXmax;
            offsetY = offsetYmax;
        }

        updateShapes();
        Log.i("onSizeChanged", "onSizeChanged");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false in correct-answer mode, so touches are neither handled nor consumed.
        if(AppState.getShowMode() == ShowMode.CorrectAnswerShow)
            return false;

        boolean redraw = false;

        // The detector sees every event first, so a pinch can run while the rest of this method
        // handles the same event.
        scaleDetector.onTouchEvent(event);

        int action = event.getAction();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            pointerId = event.getPointerId(0);
        }

        // Pans the image when no shape is selected; at or below the fit scale the image is held
        // centred instead.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            if(this.selectedShape == null) {
                final float rW = this.getMeasuredWidth();
                final float rH = this.getMeasuredHeight();
                float offsetXmax = 0;
                float offsetYmax = 0;
                float iW = image.getWidth() * scale;
                float iH = image.getHeight() * scale;
                if (rW > iW)
                    offsetXmax = (int) ((rW - iW) / 2f);
                if (rH > iH)
                    offsetYmax = (int) ((rH - iH) / 2f);

                if (scale <= minScale) {
                    offsetX = offsetXmax;
                    offsetY = offsetYmax;
                } else {
                    int pointerIndex = event.findPointerIndex(pointerId);
                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);

                    // Panning pauses during a pinch, but the touch point is still updated below so
                    // the next pan step does not jump.
                    if (!scaleDetector.isInProgress()) {
                        float dx = x - touchX;
                        float dy = y - touchY;

                        float xmin = getMeasuredWidth() - viewSize.x;
                        float ymin = getMeasuredHeight() - viewSize.y;

                        if (offsetXmax < 0) offsetXmax = 0;
                        if (offsetYmax < 0) offsetYmax = 0;

                        // Clamps the offset between the right edge and the largest offset, and
                        // pans an axis only when the content is larger than the view on that axis.
                        if (xmin < offsetXmax)
                            offsetX = Math.min(Math.max(offsetX + dx, xmin), offsetXmax);
                        if (ymin < offsetYmax)
                            offsetY = Math.min(Math.max(offsetY + dy, ymin), offsetYmax);
                        invalidate();
                    }
                    touchX = x;
                    touchY = y;
                }
            }
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            pointerId = -1;
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            pointerId = -1;
        }

        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            final int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(index);

            // When the tracked finger lifts, tracking moves to the other of the first two
            // pointers, and its position becomes the new pan origin.
            if (pointerId == this.pointerId) {
                final int newPointerIndex = index == 0 ? 1 : 0;
                touchX = event.getX(newPointerIndex);
                touchY = event.getY(newPointerIndex);
                this.pointerId = event.getPointerId(newPointerIndex);
            }
        }

        action = event.getAction();
        // A press selects a shape: each shape under the finger gets state 2, and the last such
        // shape in the list becomes the selection.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            this.selectedShape = null;
            this.connectingLine = null;
            // check if user has clicked inside a shape
            for (int i = 0; i < shapes.size(); i++) {
                PointF p = translatePoint(new PointF((int) event.getX(), (int) event.getY()), viewBounds);
                if (shapes.get(i).containsPoint(p)) {
                    if (shapes.get(i) != this.selectedShape)
                        connectingLine = null;

                    this.selectedShape = shapes.get(i);
                    this.selectedShape.addFlag(2);
                    redraw = true;
                }
            }

            // if user clicked on inside the bounds of a shape
            // look for line to remove
            if(this.selectedShape != null) {
                // For a shape with feature 2, keeps the last line that starts at it before
                // removeLinesFor drops that shape's links and lines, and puts it back to be dragged.
                if(this.selectedShape.hasFlag(2)) {
                    for (int i = 0; i < lines.size(); i++)
                        if (lines.get(i).parentShape == this.selectedShape)
                            connectingLine = lines.get(i);
                }
                removeLinesFor(this.selectedShape);
                if (connectingLine != null)
                    lines.add(connectingLine);
            }
        }

        // user is dragging a shape
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
            // if no shape is selected screen is being dragged using other touch handler
            if (this.selectedShape == null)
                return true;

            // For line-drawing or dragged shapes, the tracked point is moved by the negated
            // dimension value so that it does not sit under the finger.
            final float fingerCursorOffset = this.selectedShape.hasFlag(32) ||
                    this.selectedShape.hasFlag(2) ?
                    DisplayHolder.getDimension(this, R.dimen.image_processing_line_delta_y) * -1 : 0;
            final PointF imagePoint = translatePoint(new PointF(event.getX(), event.getY() + fingerCursorOffset), viewBounds);
            // add line while the finger drags away from the shape
            if (this.selectedShape.hasFlag(2)) {
                // only add line once
                if (this.connectingLine == null) {
                    // A line is created at most once per drag; it starts at the selected shape's
                    // centre and gets its own copies of the sizes.
                    this.connectingLine = new Shape();
                    this.connectingLine.parentShape = this.selectedShape;
                    this.connectingLine.kind = 1;

                    this.connectingLine.setImageSize(new PointF(imageSize.x, imageSize.y));
                    this.connectingLine.setViewSize(new PointF(viewSize.x, viewSize.y));
                    this.connectingLine.setStart(new PointF(this.selectedShape.position.x, this.selectedShape.position.y));

                    this.lines.add(this.connectingLine);
                }
                this.connectingLine.setDragPoint(imagePoint);
            }

            if (this.selectedShape.hasFlag(32))
                this.selectedShape.dragPoint = imagePoint;
            // Highlights the first shape with feature 4 and a different mode under the point.
            // Shapes checked before it lose state 2, while those after the break keep theirs.
            if (this.selectedShape.hasFlag(32) || this.selectedShape.hasFlag(2)) {
                for (int i = 0; i < shapes.size(); i++) {
                    if (shapes.get(i).group == this.selectedShape.group) continue;
                    if (shapes.get(i) != this.selectedShape && shapes.get(i).hasFlag(4)) {
                        if (shapes.get(i).containsPoint(imagePoint)) {
                            shapes.get(i).addFlag(2);
                            break;
                        } else shapes.get(i).removeFlag(2);
                    }
                }
            }
            redraw = true;
        }

        // user finished drag action
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            Log.d("ACTION_UP", String.format("Event Time:%d, DownTime:%d", event.getEventTime(), event.getDownTime()));
            // A release within 200 ms with no selection counts as a tap, and two taps within 300
            // ms toggle zoom. At minScale 0.5 and scale 0.5 the factor is 2; at scale 1 it is 0.5,
            // which returns to the fit scale.
            long pressDuration = event.getEventTime() - event.getDownTime();
            if (this.selectedShape == null && pressDuration <= 200) {
                Date now = new Date();
                Log.d("onClick", String.format("%d", now.getTime()));
                if (lastClickTime != null && (now.getTime() - lastClickTime.getTime()) <= 300) {
                    float factor;
                    if (scale < (minScale * 2))
                        factor = (minScale * 2) / scale;
                    else
                        factor = minScale / scale;
                    Log.d("onClick", String.format("factor: %f", factor));
                    zoom(factor);
                }
                lastClickTime = now;
            }

            if(this.selectedShape == null)
                return true;

            float fingerCursorOffset = 0;
            if (this.selectedShape.hasFlag(32) ||
                    this.selectedShape.hasFlag(2))
                fingerCursorOffset = DisplayHolder.getDimension(this, R.dimen.image_processing_line_delta_y) * -1;

            final PointF p = translatePoint(new PointF(event.getX(), event.getY() + fingerCursorOffset), viewBounds);
            Shape destination = null;
            // The drop target is the first shape in the list under the adjusted point.
            for (int i = 0; i < shapes.size(); i++) {
                if (shapes.get(i).containsPoint(p)) {
                    destination = shapes.get(i);
                    // draw dropped shape state
                    redraw = true;
                    break;
                }
            }

            // dropped on the origin or origin type - remove if line exists
            if ((destination == null || destination == this.selectedShape
                    || !destination.hasFlag(4)
                    || destination.group == this.selectedShape.group)
                    && this.selectedShape != null) {
                this.selectedShape.removeFlag(2);
                if(this.connectingLine != null) {
                    this.lines.remove(this.connectingLine);
                    this.connectingLine = null;
                }
                this.selectedShape.dragPoint = null;
                this.selectedShape.linkedShape = null;
                redraw = true;
            }

            if (destination != null) {
                if (this.selectedShape.hasFlag(2) && destination.hasFlag(4)) { // add line
                    // Completes a link: the line ends at the target's centre, the target's older
                    // links are removed, and both shapes become each other's partner.
                    if (destination.hasFlag(4) &&
                            destination.group != this.selectedShape.group &&
                            this.connectingLine != null) {
                        // line is already in place - use or remove
                        this.connectingLine.setEnd(new PointF(destination.position.x, destination.position.y));
                        removeLinesFor(destination);
                        this.selectedShape.linkedShape = destination;
                        destination.removeFlag(2);
                        destination.linkedShape = this.selectedShape;
                    }

                    // if shapes are same, drop anywhere on shape to select
                    if (destination == this.selectedShape &&
                            this.connectingLine != null) {
                        this.lines.remove(this.connectingLine);
                        this.connectingLine = null;
                        this.selectedShape.linkedShape = null;
                    }
                }

                // Each branch below runs only when the finger was released on the shape that was
                // pressed, and acts on that shape's feature bits.
                if (this.selectedShape.hasFlag(8) && destination == this.selectedShape)
                    this.selectedShape.removeFlag(8);

                if (this.selectedShape.hasFlag(256) && destination == this.selectedShape) {
                    if (destination.isFlagSet(1))
                        this.selectedShape.removeFlag(1);
                    else {
                        // colorSelector must have been set through setColorSelectorView before a
                        // tap reaches these colour branches.
                        this.selectedShape.borderColor = colorSelector.getSelectedColor();
                        this.selectedShape.addFlag(1);
                    }
                }

                if (this.selectedShape.hasFlag(2048) && destination == this.selectedShape) {
                    // Tapping with the same colour clears the fill and state 32, while a different
                    // colour replaces the fill and keeps the state.
                    if (this.selectedShape.isFlagSet(32) &&
                            this.selectedShape.borderColor == colorSelector.getSelectedColor()) {
                        this.selectedShape.borderColor = Color.TRANSPARENT;
                        this.selectedShape.removeFlag(32);
                    } else {
                        this.selectedShape.borderColor = colorSelector.getSelectedColor();
                        this.selectedShape.addFlag(32);
                    }
                }

                if (this.selectedShape.hasFlag(1) && destination == this.selectedShape) {
                    if (this.selectedShape.isFlagSet(4) &&
                            this.selectedShape.fillColor == colorSelector.getSelectedColor()) {
                        this.selectedShape.fillColor = 0;
                        this.selectedShape.removeFlag(4);
                    } else {
                        this.selectedShape.fillColor = colorSelector.getSelectedColor();
                        this.selectedShape.addFlag(4);
                    }
                }

                // Dropping a shape with feature 32 on another shape with feature 64 pairs them,
                // copies the text to the target and marks it with state 16.
                if (this.selectedShape.hasFlag(32) && destination != null) {
                    if (this.selectedShape != destination &&
                            destination.hasFlag(64)) {
                        this.selectedShape.linkedShape = destination;
                        this.selectedShape.dragPoint = null;
                        destination.setData(this.selectedShape.dataSource);
                        destination.addFlag(16);

                        if (this.connectingLine != null) {
                            this.lines.remove(this.connectingLine);
                            this.connectingLine = null;
                        }
                    }
                }

                // Tapping a shape with feature 64 clears the text it received and its state 16.
                if (this.selectedShape.hasFlag(64) &&
                        this.selectedShape == destination) {
                    this.selectedShape.setData("");
                    destination.removeFlag(16);
                }
            }

            // The selection stays set after release but loses its state 2.
            if(this.selectedShape != null) {
                this.selectedShape.removeFlag(2);
            }
        }

        if(redraw)
            invalidate();

        return true;
    }

    public void setAllowZoom(boolean flag) {
        this.allowZoom = flag;
    }

    public void setColorSelectorView(ColorSelectorView view) {
        this.colorSelector = view;
    }

    /**
     * The fit scale is computed only in onSizeChanged, so an image set after layout keeps the
     * previous scale and offsets.
     */
    public void setImage(Bitmap image) {
        this.image = image;
        imageSize = new PointF(image.getWidth(), image.getHeight());
        imageDrawable = new BitmapDrawable(context.getResources(), image);
        imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
        invalidate();
        updateShapes();
    }

    /**
     * Replaces the drawn list with the caller's list, which the view then shares and changes
     * during linking.
     */
    public void setLines(List<Shape> lines) {
        this.lines = lines;
    }
}
