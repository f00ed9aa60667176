/*
 * Runs the start screen: a navigation drawer swaps in section fragments, and exam files named in
 * the exam_files resource are loaded into AppState before ExamActivity is started to run them.
 * Sections after the first load their exam on the main thread when attached, once per fragment
 * arguments. The three test buttons load through LoadExamTask instead, which shows a progress
 * dialog and starts ExamActivity when loading ends. onCreate also fills the static DisplayHolder
 * and AppState fields that other classes read.
 */
package edu.telrorex.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import edu.cet.starter2.R;
import edu.telrorex.model.AppState;
import edu.telrorex.util.DisplayHolder;
import edu.telrorex.examlayout.ExamActivity;

public class MainActivity extends Activity implements
			NavigationFragment.NavigationDrawerCallbacks {
		    CharSequence sectionTitle;

		    @Override
		    public final void onNavigationDrawerItemSelected(int position) {
		        // update the main content by replacing fragments
		        FragmentManager fragmentManager = getFragmentManager();
		        // Drawer positions start at 0 and sections at 1, so position 0 opens section 1,
		        // which onAttach maps back to index 0 of the resource arrays and which never loads
		        // an exam.
		        fragmentManager.beginTransaction()
		                .replace(R.id.container, ExamSectionFragment.newInstance(position + 1))
		                .commit();
		    }

		    @Override
		    protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        setContentView(R.layout.main_activity);
		        this.setTitle(this.getResources().getString(R.string.app_dialog_title));
		        sectionTitle = getTitle();
		        
		        DisplayHolder.displayMetrics=this.getResources().getDisplayMetrics();
		        // The application context is stored rather than the activity, so keeping it in a
		        // static field does not hold this screen alive.
		        AppState.context=this.getApplicationContext();
		    }

		    @Override
		    public boolean onCreateOptionsMenu(Menu menu) {
		        getMenuInflater().inflate(R.menu.main, menu);
		        return true;
		    }

		    @Override
		    public boolean onOptionsItemSelected(MenuItem item) {
		        switch (item.getItemId()) {
		        case R.id.action_run_test:
		        	// Starts ExamActivity with whatever exam AppState already holds; nothing is
		        	// loaded here.
		        	Intent intent = new Intent(this, ExamActivity.class);
		           	startActivity(intent);
		           	break;
		        default:
		        	break;
		        }
		        return super.onOptionsItemSelected(item);
		    }

		    /**
		     * doInBackground loads the file named by the first parameter off the main thread, so
		     * execute needs at least one name; onPreExecute and onPostExecute run on the main
		     * thread around it.
		     */
		    public static final class LoadExamTask extends AsyncTask<String, Void, Void> {
		    	ProgressDialog progressDialog = null;
		    	Activity context;
		        public LoadExamTask(Activity context) {
		            this.context = context;
		        }

		        @Override
		        protected final Void doInBackground(String... params) {
		        	AppState.loadExam(params[0]);
					return null;
		        }

		        @Override
		        protected final void onPostExecute(Void result) {
		            super.onPostExecute(result);
		            // A screen destroyed meanwhile, as by rotation, neither dismisses nor starts.
		            // The loaded exam stays open to Run test.
		            if (context.isDestroyed()) {
		                return;
		            }
		            if (this.progressDialog!=null) {
		                this.progressDialog.dismiss();	
		            }
		            
		            Intent intent = new Intent(context, ExamActivity.class);
		        	context.startActivity(intent);
		        }

		        @Override
		        protected final void onPreExecute() {
		            super.onPreExecute();
		            
		            // Each click builds a new task, so the field is null here and the dialog is
		            // shown for every load.
		            if(progressDialog == null || !progressDialog.isShowing()) {
		                progressDialog = ProgressDialog.show(context, "Please wait...", "Loading exam...", true);
		            }
		        }
		    }

		    public static final class ExamSectionFragment extends Fragment {
		        /**
		         * The fragment argument representing the section number for a fragment.
		         */
		        private static final String ARG_SECTION_NUMBER = "section_number";
		        // Set once the section has opened its exam, so a fragment restored after the
		        // activity is recreated does not open it again.
		        private static final String ARG_EXAM_OPENED = "exam_opened";

		        /**
		         * Returns a new instance of this fragment for the given section number.
		         */
		        public static ExamSectionFragment newInstance(int sectionNumber) {
		            ExamSectionFragment fragment = new ExamSectionFragment();
		            Bundle args = new Bundle();
		            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		            fragment.setArguments(args);
		            return fragment;
		        }

		        public ExamSectionFragment() {
		        }

		        @Override
		        public final void onAttach(Activity activity) {
		            super.onAttach(activity);
		            // Throws ClassCastException if attached to any other activity, since
		            // sectionTitle is set on it.
		            MainActivity ma=(MainActivity) activity;
		            // pos is 1-based and must not exceed the length of exam_titles or exam_files,
		            // or the lookups below throw.
		            int pos = getArguments().getInt(ARG_SECTION_NUMBER);
		            final String[] examTitles = ma.getResources().getStringArray(R.array.exam_titles);
		            final String[] examFiles = ma.getResources().getStringArray(R.array.exam_files);
		            String examFile = examFiles[pos-1];
		            ma.sectionTitle = examTitles[pos - 1];
		            if (pos>1 && !getArguments().getBoolean(ARG_EXAM_OPENED)) {
		            	getArguments().putBoolean(ARG_EXAM_OPENED, true);
		            	// Unlike the buttons, this loads synchronously on the main thread before
		            	// starting ExamActivity.
		            	AppState.loadExam(examFile);
		            	Intent intent = new Intent(ma, ExamActivity.class);
		            	ma.startActivity(intent);
		            }
		        }

		        @Override
		        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
		                Bundle savedInstanceState) {
		            View rootView = inflater.inflate(R.layout.main_fragment, container, false);
		            
		            Button testBtn1=(Button)rootView.findViewById(R.id.btnTest1);
		            Button testBtn2=(Button)rootView.findViewById(R.id.btnTest2);
		            Button testBtn3=(Button)rootView.findViewById(R.id.btnTest3);
		            Button btnMoreApp=(Button)rootView.findViewById(R.id.btnMoreApp);
		            
		            testBtn1.setOnClickListener(new Button.OnClickListener() {
 		      @Override
		      public final void onClick(View v) {
		          // The buttons use entries 1, 2 and 3 of exam_files, so the array needs at least
		          // four entries.
		          final String[] examFiles = getResources().getStringArray(R.array.exam_files);
				  new LoadExamTask(getActivity()).execute(examFiles[1]);
		      }
		});
		            
		            testBtn2.setOnClickListener(new Button.OnClickListener() {
 		      @Override
		      public final void onClick(View v) {
		          final String[] examFiles = getResources().getStringArray(R.array.exam_files);
				  new LoadExamTask(getActivity()).execute(examFiles[2]);
		      }
		});
		            
		            testBtn3.setOnClickListener(new Button.OnClickListener() {
 		      @Override
		      public final void onClick(View v) {
		          final String[] examFiles = getResources().getStringArray(R.array.exam_files);
				  new LoadExamTask(getActivity()).execute(examFiles[3]);
		      }
		});
		            
		            btnMoreApp.setOnClickListener(new Button.OnClickListener() {
 		      @Override
		      public final void onClick(View v) {
		    	Uri marketUri=Uri.withAppendedPath(Uri.parse("market://search"), "?q=pub:Example%20Publisher&c=apps");
		    	 
		        // With no app handling the market scheme, startActivity throws
		        // ActivityNotFoundException and a toast shows its message instead.
		        try {
		              startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
		           } catch (ActivityNotFoundException e) {
		              Toast.makeText(v.getContext(), "Error in Open Play: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		           }
		      }
		});
		            
		            return rootView;
		        }
		    }
}
