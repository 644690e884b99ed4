/*
 * Inflates the fragment_intro3 layout and makes its finish button close the hosting activity.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.zzplay.R;

public class IntroPageThreeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_intro3, container, false);

		Button finishButton = (Button) view.findViewById(R.id.finishButton);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the whole hosting activity rather than removing just this fragment, so
				// every page it holds closes together.
				getActivity().finish();
			}
		});
		return view;
	}
}
