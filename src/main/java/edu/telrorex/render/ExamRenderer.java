package edu.telrorex.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import edu.telrorex.model.Exam;
import edu.telrorex.model.ExamItem;
import edu.telrorex.util.image.AssetBitmapLoader;

/**
 * Renders an exam's image: item type 10 names an asset, item type 1 holds a base64 image.
 */
public class ExamRenderer {
	private final Context context;
	private final Exam exam;
	private Bitmap image;

	public ExamRenderer(Context context, Exam exam) {
		this.context = context;
		this.exam = exam;
	}

	/**
	 * Decodes the image once; the last image item wins.
	 */
	public void prepare() {
		if (image != null) {
			return;
		}
		for (ExamItem item : exam.getItems()) {
			if (item.getType() == 10) {
				image = AssetBitmapLoader.load(context, item.getValue(0));
			}
			if (item.getType() == 1) {
				byte[] bytes = Base64.decode(item.getValue(0), Base64.NO_WRAP);
				image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		}
	}

	public Bitmap getImage() {
		return image;
	}

	/**
	 * An ImageView showing the prepared image, fitted to the view.
	 */
	public ImageView createView() {
		ImageView view = new ImageView(context);
		view.setImageBitmap(image);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return view;
	}
}
