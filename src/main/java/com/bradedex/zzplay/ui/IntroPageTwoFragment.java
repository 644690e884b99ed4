/*
 * Inflates the fragment_intro2 layout as a static page with no listeners or state, so everything
 * it shows comes from that layout resource.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.zzplay.R;

public class IntroPageTwoFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_intro2, container, false);

		return view;
	}
}
