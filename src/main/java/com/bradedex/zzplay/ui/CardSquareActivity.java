/*
 * Entry point of the card square only: it takes what BaseActivity.openCardSquareWithMsgIds hands over and
 * shows it, so a run can see the square open for the right play. The square's own job is left to do:
 * loading and listing the users' dubbed cards of the play (the given message ids first), playing them,
 * liking them and entering the room to dub with one.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.UserPlayData;

import java.util.ArrayList;

public class CardSquareActivity extends BaseActivity {

    public static final String VAL_PLAY_DATA = "com.bradedex.zzplay.VAL_PLAY_DATA";
    public static final String VAL_SHARE_INFO = "com.bradedex.zzplay.VAL_SHARE_INFO";
    public static final String VAL_USER_PLAY_DATA = "com.bradedex.zzplay.VAL_USER_PLAY_DATA";
    public static final String VAL_SPECAIL_MSG_ID_LIST = "com.bradedex.zzplay.VAL_SPECAIL_MSG_ID_LIST";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PlayData playData = intent.getParcelableExtra(VAL_PLAY_DATA);
        UserPlayData userPlayData = intent.getParcelableExtra(VAL_USER_PLAY_DATA);
        ArrayList<Integer> msgIds = intent.getIntegerArrayListExtra(VAL_SPECAIL_MSG_ID_LIST);

        StringBuilder text = new StringBuilder("卡片广场\n");
        if (playData != null) {
            text.append(playData.getTitle()).append("\n剧本ID：").append(playData.getPlayId());
        }
        if (intent.hasExtra(VAL_SHARE_INFO)) {
            text.append("\n来自分享");
        }
        if (userPlayData != null) {
            text.append("\n作品ID：").append(userPlayData.msgId);
        }
        if (msgIds != null) {
            text.append("\n指定作品：").append(msgIds);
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
