/*
 * Each call draws a new bitmap: both public methods look the quest's name up in QuestCache and
 * pass it to drawCard, and the card variant adds a centred day label below the name.
 */
package com.bradedex.player.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bradedex.play.module.Quest;
import com.bradedex.play.module.QuestCache;

/**
 * Draws the square picture a quest is shared with: the quest's name on the day's colour, and for
 * a card image also the day the user has reached.
 */
public class QuestShareImage {
    private static final int SIZE = 600;

    private static QuestShareImage instance;
    private final Context context;

    private QuestShareImage(Context context) {
        // Keeping only the application context lets the static instance outlive the activity that
        // first asked for it.
        this.context = context.getApplicationContext();
    }

    public static QuestShareImage getInstance(Context context) {
        if (instance == null) {
            instance = new QuestShareImage(context);
        }
        return instance;
    }

    public Bitmap getDefaultImage(int questId) {
        return drawCard(getQuestName(questId), null);
    }

    public Bitmap getCardImage(int questId, int cardIndex) {
        // cardIndex is inserted as given and formatted with the default locale.
        return drawCard(getQuestName(questId), String.format("第%d天", cardIndex));
    }

    private String getQuestName(int questId) {
        Quest quest = QuestCache.getInstance().getQuest(questId);
        // An unknown quest still yields an image, with an empty title.
        return quest != null ? quest.getName() : "";
    }

    private Bitmap drawCard(String title, String subtitle) {
        // Every call allocates a new 600x600 bitmap, which the caller then holds.
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getResources().getColor(AppUtil.getDailyColorRes()));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(SIZE / 10f);
        // Y is the text baseline: the title sits on 300 at 60 px, and the subtitle on 408 at about
        // 43 px.
        canvas.drawText(title == null ? "" : title, SIZE / 2f, SIZE / 2f, paint);
        if (subtitle != null) {
            paint.setTextSize(SIZE / 14f);
            canvas.drawText(subtitle, SIZE / 2f, SIZE * 0.68f, paint);
        }
        return bitmap;
    }
}
