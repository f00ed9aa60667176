/*
 * The hosting activity must implement NavigationDrawerCallbacks, which onAttach casts it to.
 * onCreateView builds a single-choice ListView over the exam_titles string array. A row click and
 * the first onActivityCreated both go through selectItem, which checks the row and then calls the
 * activity back with its position.
 */
package edu.telrorex.main;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import edu.cet.starter2.R;

/**
 * Lists the exam titles; picking a row tells the activity, and row 0 (home) is picked at start.
 */
public class NavigationFragment extends Fragment {
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks callbacks;
	private ListView listView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface fails here with a ClassCastException.
		callbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.exam_titles)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only on a fresh start, so a fragment recreated from saved state does not call the
		// activity back with row 0 again.
		if (savedInstanceState == null) {
			selectItem(0);
		}
	}

	private void selectItem(int position) {
		// Checking first lets the activated row layout highlight the pick before the activity acts
		// on it.
		listView.setItemChecked(position, true);
		callbacks.onNavigationDrawerItemSelected(position);
	}
}
