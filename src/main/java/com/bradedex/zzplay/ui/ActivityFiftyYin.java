/*
 * Displays the kana chart in a RecyclerView with sticky section headers and plays a sound when a
 * kana is chosen. KanaTableAdapter supplies the rows and also feeds StickyHeaderDecoration. The
 * activity subscribes to the default EventBus, and each KanaPair event becomes a "kana|romaji" key
 * passed to VocabListHolder for playback. Menu items switch the adapter between showing the first
 * line only, the second line only, or both. The activity closes at once if StudyHolder reports
 * idle.
 */
package com.bradedex.zzplay.ui;

import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.KanaTableAdapter;

import app.player.VocabListHolder;
import com.bradedex.zzplay.ui.widget.StickyHeaderDecoration;
import de.greenrobot.event.EventBus;

public class ActivityFiftyYin extends AppCompatActivity implements View.OnClickListener{
    KanaTableAdapter adapter;
    RecyclerView headerList;

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fifty_yin);
        // Volume keys then adjust the music stream, which playback uses, rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 如果是IDLE状态下呼叫的本Activity, 提示对方回到Home
        if (StudyHolder.isIdle()) {
            // When idle, the activity finishes before any toolbar, list or EventBus setup happens.
            AppUtil.showToast("欢迎回到最最日语");
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("五十音图");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadowView = findViewById(R.id.toolbar_shadow);
        shadowView.setVisibility(View.GONE);
        // The extra shadow view is visible only below Lollipop; newer versions show the toolbar
        // without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowView.setVisibility(View.VISIBLE);
        } else {
            shadowView.setVisibility(View.GONE);
        }

        adapter = new KanaTableAdapter(this);
        headerList = (RecyclerView) findViewById(R.id.fiftyYinHeaderList);
        headerList.setLayoutManager(new LinearLayoutManager(this));
        headerList.setAdapter(adapter);
        // The decoration takes the same adapter, so header positions follow the adapter's current
        // filter.
        headerList.addItemDecoration(new StickyHeaderDecoration(adapter));

        // Registered last, after the adapter exists, because onEvent only plays audio; it is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.fifty_yin_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus through its onEvent naming convention; kana "あ" with romaji "a" gives the
     * key "あ|a".
     */
    public void onEvent(EventModels.KanaPair event) {
        String key = String.format("%s|%s", event.kana, event.romaji);
        VocabListHolder.getInstance().playWithNotify(key, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home returns at once, while the three filter items change the adapter and then fall
        // through to the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.show_hiragana_only:
                adapter.showFirstLineOnly();
                break;
            case R.id.show_katakana_only:
                adapter.showSecondLineOnly();
                break;
            case R.id.show_all:
                adapter.showAll();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onActivityResume so analytics sees each visible period of this screen.
        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance().onActivityResume(this);
        // Records this activity with CiDaoApplication each time it comes to the front.
        CiDaoApplication.setTopActivity(this);
    }

    @Override
    public void onClick(View v) {

    }
}
