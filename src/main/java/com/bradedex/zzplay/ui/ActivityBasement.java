/*
 * A "custom review" screen that hosts FragmentBasement from its layout under a titled toolbar. If
 * StudyHolder reports idle, it closes at once without building any views. startPickWords opens
 * ActivityPickWords for a result under request code 4. A successful result with data is broadcast
 * as a ClientMarker event on the default EventBus. Each resume records this activity as the
 * application's top activity and reports to Analytics.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.StudyHolder;
import de.greenrobot.event.EventBus;
import com.bradedex.zzplay.ui.event.EventModels;

public class ActivityBasement extends AppCompatActivity{
	/**
	 * Looked up from the layout in initViews; it stays null when onCreate finishes early because
	 * nothing is being studied.
	 */
	FragmentBasement fragment = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 4: request code used by startPickWords
		if (requestCode == 4)
		{
			// A result counts only if it carries data and RESULT_OK; a cancelled or empty return
			// is ignored.
			if(data != null)
			{
				if(resultCode == RESULT_OK)
				{
					EventBus.getDefault().post(new EventModels.ClientMarker());
				}
			}
		}
	}

	private void initViews()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("自选复习");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		fragment = (FragmentBasement)this.getSupportFragmentManager().findFragmentById(R.id.fragment_area);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basement);
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Returning here skips initViews, so no toolbar is set up and the fragment is not looked
		// up.
		if (StudyHolder.isIdle())
		{
			finish();
			return;
		}

		initViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// On API 21 and later finishAfterTransition lets an exit transition play; older
				// versions have no such call and simply finish.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAfterTransition();
				} else {
					finish();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.getInstance().trackPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CiDaoApplication.setTopActivity(this);
		Analytics.getInstance().trackResume(this);
	}

	/**
	 * The outcome comes back through onActivityResult under the same code 4.
	 */
	public void startPickWords()
	{
		Intent intent = new Intent(this, ActivityPickWords.class);
		startActivityForResult(intent, 4);
	}
}
