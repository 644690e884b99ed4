/*
 * Builds a single ListView page that shows the results of a play script check as text rows.
 * onCreate reads the intent extras, registers for EventBus events, gets the checker singleton and
 * shows the lines that loadPlayScript returns at once. Later lines arrive as PingResultEvent or
 * ParseResultEvent on the main thread and are appended the same way. After each batch,
 * enterWhenPassed may open the play room, and onDestroy unregisters, stops the pinging and clears
 * the checker instance.
 */
package com.bradedex.zzplay.debug;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.ui.ActivityPlayRoom;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Result page of a play script check (DebugScriptChecker) for the play under base_url: the
 * script's problems first, then whether each of its resources answers, then the display settings
 * when check_display_content is on. With auto_enter the play room opens by itself for play_data
 * once every check has passed.
 */
public class DebugPageActivity extends AppCompatActivity {
    /**
     * Backing list of the adapter; showLines only appends to it, so each new batch of results goes
     * below the earlier ones.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private DebugScriptChecker checker;
    private PlayData playData;
    private boolean autoEnter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String baseUrl = getIntent().getStringExtra("base_url");
        String dirName = getIntent().getStringExtra("dir_name");
        // Missing extras default to checking display content and to not entering automatically.
        boolean checkDisplayContent = getIntent().getBooleanExtra("check_display_content", true);
        autoEnter = getIntent().getBooleanExtra("auto_enter", false);
        playData = getIntent().getParcelableExtra("play_data");
        setTitle(TextUtils.isEmpty(dirName) ? baseUrl : dirName);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        listView.setAdapter(adapter);
        setContentView(listView);

        // Registered before the check starts, so no ping or display result is missed.
        EventBus.getDefault().register(this);
        checker = DebugScriptChecker.getInstance();
        // Lines returned here are shown first; results that finish later come through the two
        // event handlers.
        showLines(checker.loadPlayScript(baseUrl, checkDisplayContent));
        enterWhenPassed();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Unregistering comes first, so no event is handled while the checker is being stopped and
        // cleared.
        checker.stopPinging();
        checker.clearInstance();
        super.onDestroy();
    }

    public void onEventMainThread(DebugScriptChecker.PingResultEvent event) {
        showLines(event.results);
        enterWhenPassed();
    }

    public void onEventMainThread(DebugScriptChecker.ParseResultEvent event) {
        showLines(event.results);
        enterWhenPassed();
    }

    private void enterWhenPassed() {
        if (autoEnter && playData != null && checker.isReadyToStart() && !checker.hasProblems()) {
            // Cleared before starting the room, so a later passing batch cannot open a second one.
            autoEnter = false;
            Intent intent = new Intent(this, ActivityPlayRoom.class);
            intent.putExtra(ActivityPlayRoom.VAL_PLAY_DATA, playData);
            startActivity(intent);
        }
    }

    private void showLines(List<DebugLine> lines) {
        for (DebugLine line : lines) {
            StringBuilder row = new StringBuilder(tagLabel(line.tag));
            if (line.role != null) {
                row.append(' ').append(line.role.name);
            }
            if (line.lineElement != null) {
                row.append(" #").append(line.lineElement.lineIdx).append(' ').append(line.lineElement.content);
            }
            // An empty message on a check row means the check found nothing wrong.
            row.append('\n').append(TextUtils.isEmpty(line.message) && line.tag == DebugLine.TAG_CHECK
                    ? "OK" : line.message);
            rows.add(row.toString());
        }
        adapter.notifyDataSetChanged();
    }

    private static String tagLabel(int tag) {
        switch (tag) {
            case DebugLine.TAG_ERROR:
                return "[错误]";
            case DebugLine.TAG_CHECK:
                return "[检查]";
            case DebugLine.TAG_FAILED:
                return "[失败]";
            case DebugLine.TAG_PASSED:
                return "[通过]";
            default:
                // An unknown tag gives an empty label, so the row starts with a space before the
                // role name, or before the line number when there is no role.
                return "";
        }
    }
}
