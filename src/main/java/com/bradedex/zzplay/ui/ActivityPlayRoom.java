/*
 * Entry point of the dubbing room only: it takes what BaseActivity.openPlayRoom hands over and shows it,
 * so a run can see the room open for the right play. The room's own job is left to do: the script and
 * its roles, recording each line, the practice mode, dubbing with another user's recording, and saving
 * and sharing the result.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserPlayData;
import com.bradedex.zzplay.model.GroupMessageItem;

public class ActivityPlayRoom extends BaseActivity {

    public static final String VAL_PLAY_DATA = "com.bradedex.zzplay.VAL_PLAY_DATA";
    public static final String VAL_SHARE_INFO = "com.bradedex.zzplay.VAL_SHARE_INFO";
    public static final String VAL_SUPPORT_PLAY_WITH = "com.bradedex.zzplay.VAL_SUPPORT_PLAY_WITH";
    public static final String VAL_USER_PLAY_DATA = "com.bradedex.zzplay.VAL_USER_PLAY_DATA";
    public static final String VAL_MY_PLAY_MESSAGE = "com.bradedex.zzplay.VAL_MY_PLAY_MESSAGE";
    public static final String VAL_FIRST_AUTO_ENTER_PRACTICE_MODE = "com.bradedex.zzplay.VAL_FIRST_AUTO_ENTER_PRACTICE_MODE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PlayData playData = intent.getParcelableExtra(VAL_PLAY_DATA);
        UserPlayData userPlayData = intent.getParcelableExtra(VAL_USER_PLAY_DATA);
        GroupMessageItem myPlayMessage = intent.getParcelableExtra(VAL_MY_PLAY_MESSAGE);

        StringBuilder text = new StringBuilder("配音间\n");
        if (playData != null) {
            text.append(playData.getTitle()).append("\n剧本ID：").append(playData.getPlayId());
        }
        if (intent.hasExtra(VAL_SHARE_INFO)) {
            text.append("\n来自分享");
        }
        if (userPlayData != null) {
            text.append("\n作品ID：").append(userPlayData.msgId);
        }
        if (myPlayMessage != null) {
            text.append("\n我的配音ID：").append(myPlayMessage.msgId);
        }
        if (intent.getBooleanExtra(VAL_SUPPORT_PLAY_WITH, false)) {
            text.append("\n可以合配");
        }
        if (intent.getBooleanExtra(VAL_FIRST_AUTO_ENTER_PRACTICE_MODE, false)) {
            text.append("\n练习模式");
        }

        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text.toString());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
