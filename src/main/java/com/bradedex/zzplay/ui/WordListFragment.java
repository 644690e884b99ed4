/*
 * Shows the words of the notebook from StudyHolder in a ListView through WordListAdapter2. Tapping
 * a row toggles it as the single expanded row and asks the service from ServiceHolder to play that
 * word.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.ServiceHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.zzplay.ui.widget.WordListAdapter2;

public class WordListFragment extends Fragment
		implements
			AdapterView.OnItemClickListener {

	protected ListView listView;
	protected WordListAdapter2 adapter;

	private void setupList(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.wordListView);
		adapter = new WordListAdapter2 (getActivity(), listView);
		adapter.setNoteBook(StudyHolder.getNoteBook());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * expandedPosition is a single field, so at most one row is expanded: tapping the open row
	 * closes it, and tapping another row moves the expansion there. The word plays on either tap,
	 * with the list position used as the notebook index.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter.expandedPosition == position) {
			adapter.expandedPosition = ListView.INVALID_POSITION;
		} else {
			adapter.expandedPosition = position;
		}
		adapter.notifyDataSetChanged();
		listView.invalidateViews();
		ServiceHolder.getService().playWord(StudyHolder.getNoteBook().ReadWord(
				position));
	}

	public static WordListFragment newInstance() {
		WordListFragment f = new WordListFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_video_learn_words, container, false);
		setupList(v);
		return v;
	}
}
