package edu.telrorex.model;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import edu.telrorex.render.ExamRenderer;

/**
 * The loaded exam, its renderer and the show mode, shared by every screen.
 */
public class AppState {
	/**
	 * The application context, set by MainActivity; exam files are read from its assets.
	 */
	public static Context context;
	public static ExamRenderer renderer;
	private static Exam exam;
	private static ShowMode showMode = ShowMode.Normal;

	/**
	 * Reads the named exam file from the assets and makes it the current exam, shown in Normal
	 * mode. A file that cannot be read leaves the previous exam in place.
	 */
	public static void loadExam(String file) {
		try {
			InputStream in = context.getAssets().open(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			exam = Exam.fromJson(new JSONObject(out.toString("UTF-8")));
			renderer = new ExamRenderer(context, exam);
			showMode = ShowMode.Normal;
		} catch (Exception ex) {
			Log.e("AppState.loadExam", file + ": " + ex);
		}
	}

	public static Exam getExam() {
		return exam;
	}

	public static ShowMode getShowMode() {
		return showMode;
	}

	public static void setShowMode(ShowMode mode) {
		showMode = mode;
	}
}
