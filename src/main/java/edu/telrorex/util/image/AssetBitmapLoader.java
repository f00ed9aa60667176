package edu.telrorex.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * Decodes an image from the app's assets.
 */
public class AssetBitmapLoader {
	/**
	 * Returns null when the asset is missing or is not an image.
	 */
	public static Bitmap load(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception ex) {
			Log.e("AssetBitmapLoader", name + ": " + ex);
			return null;
		}
	}
}
