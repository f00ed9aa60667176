/*
 * Shows the view built by the renderer held in AppState, stretched over the data container, with
 * one button that closes the screen and two that switch the image's scale type. Without a renderer
 * the container stays empty, but the buttons are still wired.
 */
package edu.telrorex.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import edu.cet.starter2.R;
import edu.telrorex.model.AppState;
import edu.telrorex.render.ExamRenderer;

public class ImageViewerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);
		LinearLayout container = (LinearLayout) findViewById(R.id.dataContainer);
		LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		ExamRenderer rd = AppState.renderer;
		if (rd != null) {
			rd.prepare();
			View frame = rd.createView();
			container.addView(frame, frameParams);
		}
		
		Button btnClose=(Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new Button.OnClickListener() {
		      @Override
		      public final void onClick(View v) {
		    	  ((Activity)v.getContext()).onBackPressed();
		      }
		});
		
		Button btnFix=(Button)findViewById(R.id.btnFix);
		btnFix.setOnClickListener(new Button.OnClickListener() {
		      @Override
		      public final void onClick(View v) {
		    	// Walks from the button up two parents, then takes the first child twice; that
		    	// view must be an ImageView, so moving the buttons or the image in the layout
		    	// breaks these casts.
		    	LinearLayout xParent=(LinearLayout)((LinearLayout)v.getParent().getParent()).getChildAt(0);
				View imageView=xParent.getChildAt(0);
				((ImageView)imageView).setScaleType(ImageView.ScaleType.CENTER);
		      }
		});
		
		Button btnFull=(Button)findViewById(R.id.btnFull);
		btnFull.setOnClickListener(new Button.OnClickListener() {
		      @Override
		      public final void onClick(View v) {
		    	// Same lookup as the fix button; FIT_CENTER scales the image to fit while keeping
		    	// its proportions, whereas CENTER shows it unscaled.
		    	LinearLayout xParent=(LinearLayout)((LinearLayout)v.getParent().getParent()).getChildAt(0);
				View imageView=xParent.getChildAt(0);
				((ImageView)imageView).setScaleType(ImageView.ScaleType.FIT_CENTER);
		      }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_viewer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
