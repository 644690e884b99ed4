/*
 * Entry point of the class introduction screen only: it takes the small card's message that
 * PlayListFragment hands over (cards of msg_type "image_list") and shows it, so a run can see the screen
 * open for the right card. The screen's own job is left to do: showing the introduction's images that the
 * message detail lists.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class ActivityClassIntro extends BaseActivity {

    public static final String VAL_MSG_DETAIL = "com.bradedex.zzplay.VAL_MSG_DETAIL";
    public static final String VAL_SMALL_CARD_TAG = "com.bradedex.zzplay.VAL_SMALL_CARD_TAG";
    public static final String VAL_SMALL_CARD_ITEM_TYPE = "com.bradedex.zzplay.VAL_SMALL_CARD_ITEM_TYPE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String msgDetail = intent.getStringExtra(VAL_MSG_DETAIL);
        String cardTag = intent.getStringExtra(VAL_SMALL_CARD_TAG);
        int itemType = intent.getIntExtra(VAL_SMALL_CARD_ITEM_TYPE, -1);
        // The caller starts this screen for a result: OK once there is an introduction to show,
        // CANCELED when the card carried none.
        setResult(TextUtils.isEmpty(msgDetail) ? RESULT_CANCELED : RESULT_OK);

        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(cardTag + "（" + itemType + "）\n" + (msgDetail == null ? "" : msgDetail));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
