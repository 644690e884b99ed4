/*
 * The class introduction of a push card (msg_type "image_list", opened by PlayListFragment): the images its
 * message detail lists, one under another. Reading it claims the card's reading reward once.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.RetryingTask;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityClassIntro extends BaseActivity {

    public static final String VAL_MSG_DETAIL = "com.bradedex.zzplay.VAL_MSG_DETAIL";
    public static final String VAL_SMALL_CARD_TAG = "com.bradedex.zzplay.VAL_SMALL_CARD_TAG";
    public static final String VAL_SMALL_CARD_ITEM_TYPE = "com.bradedex.zzplay.VAL_SMALL_CARD_ITEM_TYPE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_intro);
        Intent intent = getIntent();
        final String cardTag = intent.getStringExtra(VAL_SMALL_CARD_TAG);
        final int itemType = intent.getIntExtra(VAL_SMALL_CARD_ITEM_TYPE, 0);
        // The caller hears back which card was read, as from the web page card (ActivityWebPage).
        Intent data = new Intent();
        data.putExtra(VAL_SMALL_CARD_ITEM_TYPE, itemType);
        data.putExtra(VAL_SMALL_CARD_TAG, cardTag);
        setResult(6, data);

        // The message detail is a JSON array of the introduction's image URLs.
        LinearLayout images = findViewById(R.id.class_intro_images);
        try {
            JSONArray urls = new JSONArray(intent.getStringExtra(VAL_MSG_DETAIL));
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < urls.length(); i++) {
                SimpleDraweeView image = new SimpleDraweeView(this);
                image.setAspectRatio(0.75f);
                image.setImageURI(Uri.parse(urls.getString(i)));
                images.addView(image, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (cardTag != null && !AppPreferences.isSmallCardTriggered(cardTag)) {
            final int[] reward = new int[1];
            new RetryingTask(new RetryingTask.RetryCallback() {
                @Override
                public boolean attempt() {
                    return PresenterHolder.getPresenter().claimMessageReadingReward(itemType, reward);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onResult(boolean success) {
                    if (success) {
                        AppPreferences.setSmallCardTriggered(true, cardTag);
                        if (reward[0] > 0) {
                            AppUtil.showToast(String.format("阅读奖励 %d 积分", reward[0]));
                        }
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
