/*
 * Runs a handwriting drill inside a dialog. The Builder collects the mode, word list, repeat
 * count, button icons and progress keys, and show() then builds the word queue, restores the saved
 * position, creates the dialog and puts the first kana on the pad. Stroke results and forget
 * markers arrive through the EventBus onEvent methods. A correct character is exported from the
 * pad as a scaled bitmap and cached by character index, and once every kana of a word is cached
 * the word is finished and the drill moves on. wordIndex, charIndex, kanaEntries, iconIds and
 * bitmapCache are shared state that every step updates in place, and progress is kept in
 * AppPreferences until the last word is done or the user gives up.
 */
package com.bradedex.zzplay.module.handwriting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.ItemClickHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import app.player.VocabListHolder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 手写练习入口：负责对话框与整个练习流程管理。
 */
public class HandWritingPractice implements View.OnClickListener {
    /**
     * Values for Builder.mode. In write mode the pad shows the kana's drawable as background. In
     * listen mode the pad shows the dotted cross, sounds are played and the icon strip uses
     * placeholders.
     */
    public static final int MODE_WRITE = 0;
    public static final int MODE_LISTEN = 1;


    private final Builder builder;
    /**
     * The Builder's words, each repeated repeatCount times and shuffled when keepOrder is false.
     * wordIndex indexes into this list and is pushed one past the end after the last word.
     */
    private List<WordList.WordItem> words;
    /**
     * The current word's kana, refilled in place by loadWordItems. Write mode empties it once the
     * whole word has been written.
     */
    private List<KanaDictionary.KanaEntry> kanaEntries;
    /**
     * One drawable id per entry in kanaEntries. It is handed to the KanaIconAdapter when the
     * dialog is built and is afterwards cleared and refilled rather than replaced.
     */
    private List<Integer> iconIds;
    private int wordIndex = 0;
    private int charIndex = 0;
    /**
     * Exported pad bitmaps keyed by character index. Comparing its key count with
     * kanaEntries.size() decides whether a word is complete. finishSession sets it to null.
     */
    private ArrayMap<Integer, Bitmap> bitmapCache;
    private RecyclerView smallIconList;
    private KanaIconAdapter smallIconAdapter;
    private Dialog dialog;
    private HandWritingView writingPad;
    private TextView leftHintView;
    private FrameLayout button1Layout;
    private FrameLayout button2Layout;
    private FrameLayout button3Layout;
    private FrameLayout button4Layout;
    private ImageView button1Icon;
    private ImageView button2Icon;
    private ImageView button3Icon;
    private ImageView button4Icon;
    private boolean hintVisible = false;
    /**
     * Divisor applied to the pad size when exporting and composing images; a 300 by 300 pad gives
     * 100 by 100 cached characters.
     */
    private int bitmapScale = 3;

    protected HandWritingPractice(Builder builder) {
        this.builder = builder;
        // Registered here and unregistered in finishSession or when the dialog window goes away,
        // so an instance keeps receiving events until the session ends.
        EventBus.getDefault().register(this);
    }


    /**
     * Clamps the saved position to the last word. saveProgress stores index + 1, so a stored 3
     * resumes at the fourth word, and a stored value past the end resumes at the last word. The
     * caller must make sure words is non-empty.
     */
    private int restoreWordIndex() {
        return Math.min(
                AppPreferences.getHandWritingWordPosition(buildProgressKey(builder.dayCount, builder.index)),
                words.size() - 1
        );
    }

    private String buildProgressKey(int dayCount, int index) {
        // For example, dayCount 5 and index 2 give "_5_2".
        return String.format("_%d_%d", dayCount, index);
    }

    /**
     * Draws the cached characters side by side in one row, each cell at pad size divided by
     * bitmapScale. It then stamps the signature near the lower left of the first cell and the user
     * name at the bottom right. For example, three cached 100-pixel cells give a 300-pixel row, or
     * 316 with the marker frame.
     */
    private Bitmap composeResultImage(boolean showMarker) {
        int scaledWidth = writingPad.getWidth() / bitmapScale;
        int scaledHeight = writingPad.getHeight() / bitmapScale;
        int totalWidth = bitmapCache.size() * scaledWidth;

        int startX = 0;
        int startY = 0;
        Bitmap resultBitmap;
        Canvas canvas;
        if (showMarker) {
            // This is an 8-pixel margin on every side. The bitmap grows by 16 in each direction,
            // and the white shadowed rectangle starts at (8, 8).
            int markerOffset = (int) 16F;
            int leftMargin = (int) 8F;
            int topMargin = leftMargin;
            resultBitmap = Bitmap.createBitmap(
                    totalWidth + markerOffset,
                    scaledHeight + markerOffset,
                    Bitmap.Config.ARGB_8888
            );
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(4.0F, 2.0F, 2.0F, Color.GRAY);
            canvas = new Canvas(resultBitmap);
            canvas.drawColor(builder.context.getResources().getColor(R.color.wechat_circle_bg_color));
            float left = leftMargin;
            float top = topMargin;
            canvas.drawRect(left, top, totalWidth + left, scaledHeight + top, paint);
            startX += leftMargin;
            startY += topMargin;
        } else {
            resultBitmap = Bitmap.createBitmap(totalWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(resultBitmap);

        }

        int leftBound = startX;
        int topBound = startY;
        int rightBound = startX + scaledWidth;
        int bottomBound = startY + scaledHeight;
        Rect sourceRect = new Rect();
        Rect targetRect = new Rect();
        int currentLeft = leftBound;
        int currentRight = rightBound;
        int bitmapW = 0, bitmapH = 0;
        // The source rect comes from the first non-null bitmap and is reused for all of them. A
        // null slot leaves no gap, so later characters shift left.
        for (int i = 0; i < bitmapCache.size(); i++) {
            Bitmap bitmap = bitmapCache.get(i);
            if (bitmap != null) {
                if (bitmapW == 0 || bitmapH == 0) {
                    bitmapW = bitmapCache.get(i).getWidth();
                    bitmapH = bitmapCache.get(i).getHeight();
                    sourceRect.set(0, 0, bitmapW, bitmapH);
                }
                targetRect.set(currentLeft, topBound, currentRight, bottomBound);
                canvas.drawBitmap(bitmapCache.get(Integer.valueOf(i)), sourceRect, targetRect, null);
                currentLeft = currentRight;
                currentRight += scaledWidth;

            }
        }
        // The signature sits 8% of a cell's width in from the left and five sixths of a cell's
        // height down.
        int signatureX = (int) (0.08F * scaledWidth);
        int signatureY = (int) (0.8333333F * scaledHeight);
        drawSignature(resultBitmap, startX + signatureX, startY + signatureY);
        // The author text ends 3 dp in from the right and bottom edges of the row.
        int authorX = startX + totalWidth - AppUtil.dpToPx(builder.context, 3.0F);
        int authorY = startY + scaledHeight - AppUtil.dpToPx(builder.context, 3.0F);
        drawAuthor(resultBitmap, AppPreferences.getUserName(), authorX, authorY);
        return resultBitmap;
    }

    /**
     * Resets charIndex and copies the current word's kana into kanaEntries, and listen mode speaks
     * the word slowly at once. It does nothing before prepareSession has run or after wordIndex
     * has passed the last word.
     */
    private void loadWordItems() {
        if (kanaEntries == null || words == null || wordIndex >= words.size()) {
            return;
        }
        charIndex = 0;
        kanaEntries.clear();
        kanaEntries.addAll(words.get(wordIndex).kanaEntries);
        if (builder.mode == MODE_LISTEN) {
            playWordSound(true);
        }
    }

    /**
     * Rebuilds iconIds to match kanaEntries one for one. Write mode uses each kana's own drawable,
     * and listen mode puts ic_unknown in every slot.
     */
    private void refreshIconList() {
        if (iconIds == null) {
            return;
        }
        iconIds.clear();
        if (builder.mode == MODE_WRITE) {
            for (KanaDictionary.KanaEntry kanaEntry : kanaEntries) {
                int iconId = getIconRes(kanaEntry.kana, kanaEntry.romaji);
                iconIds.add(iconId);
            }
        } else if (builder.mode == MODE_LISTEN) {
            for (int i = 0; i < kanaEntries.size(); i++) {
                iconIds.add(R.drawable.ic_unknown);
            }
        }

    }

    private void playCharacterSound(boolean slowMode) {
        if (charIndex >= kanaEntries.size()) {
            return;
        }
        // The sound key joins kana and romaji with a bar; for example, kana か with romaji ka gives
        // "か|ka".
        String soundName = String.format("%s|%s", kanaEntries.get(charIndex).kana, kanaEntries.get(charIndex).romaji);
        if (TextUtils.isEmpty(soundName)) {
            return;
        }
        VocabListHolder.getInstance().playWithNotify(soundName, slowMode);
    }

    private void playWordSound(boolean slowMode) {
        if (wordIndex >= words.size()) {
            return;
        }

        String wordSound = words.get(wordIndex).word;
        if (TextUtils.isEmpty(wordSound)) {
            return;
        }
        // Tries the word text first and falls back to the kana text when playWithNotify returns 0.
        if (VocabListHolder.getInstance().playWithNotify(wordSound, slowMode) == 0) {
            VocabListHolder.getInstance().playWithNotify(words.get(wordIndex).kanaText, slowMode);
        }
    }

    /**
     * 保存当前进度。
     */
    private void saveProgress(int newPosition) {
        // Drops the entry saved under the previous day for the same index, then stores newPosition
        // + 1. For example, finishing the word at index 4 on day 5 with index 2 stores 5 under
        // "_5_2".
        if (builder.dayCount > 0) {
            AppPreferences.removeHandWritingWordPosition(buildProgressKey(builder.dayCount - 1, builder.index));
        }
        AppPreferences.setHandWritingWordPosition(buildProgressKey(builder.dayCount, builder.index), newPosition + 1);
    }

    private void clearProgress() {
        AppPreferences.removeHandWritingWordPosition(buildProgressKey(builder.dayCount, builder.index));
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the voice cache directory. The bitmap is
     * recycled in the finally block whether or not the write succeeded.
     */
    private boolean saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(AppUtil.getVoiceCacheDir(), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return false;
    }

    /**
     * 缓存当前书写的图像并更新小图标。
     */
    private void cacheCurrentBitmap() {
        Bitmap bitmap = captureWritingPad();
        if (bitmap == null) {
            return;
        }

        // The small icon is looked up by tag, for example "2-smallIcon" for charIndex 2, and is
        // shown the written image.
        ImageView imageView = smallIconList.findViewWithTag(String.format("%d-smallIcon", charIndex));
        imageView.setImageBitmap(bitmap);
        // A bitmap already stored for this index is recycled and replaced, so rewriting a
        // character does not add a key.
        if (bitmapCache.get(charIndex) != null) {
            bitmapCache.get(charIndex).recycle();
            bitmapCache.remove(Integer.valueOf(charIndex));
        }
        bitmapCache.put(charIndex, bitmap);
    }

    /**
     * 书写模式检测当前单词是否完成。
     */
    private void checkWritingFinished() {
        // While fewer characters are cached than there are kana, selection jumps to the next
        // unwritten one.
        if (bitmapCache.keySet().size() < kanaEntries.size()) {
            moveToNextUnfinished(false);
        } else if (bitmapCache.keySet().size() == kanaEntries.size()) {
            kanaEntries.clear();
            playWordSound(true);
            AppUtil.showToast(TextUtils.isEmpty(words.get(wordIndex).alternateKana) ?
                    String.format("释义：%s", words.get(wordIndex).explanation)
                    : String.format("表记：%s\n释义：%s",
                    words.get(wordIndex).alternateKana, words.get(wordIndex).explanation));

            if (builder.mode == MODE_WRITE) {
                String fileName = String.format("zz-writing-%s.dat", words.get(wordIndex).kanaText);
                Bitmap imageBitmap = composeResultImage(true);
                saveBitmap(imageBitmap, fileName);
            }

        } else {
            goToNextWord(false);
        }
    }

    /**
     * If some characters are already cached, this moves to the next unanswered one and plays its
     * sound. With nothing cached yet it replays the current sound, and once all are cached the
     * next word starts. A null cache, as after finishSession, makes it do nothing.
     */
    private void checkListenFinished() {
        if (bitmapCache != null && bitmapCache.keySet().size() < kanaEntries.size()) {
            if (bitmapCache.size() > 0) {
                moveToNextUnfinished(true);
            } else {
                playCharacterSound(false);
            }
        } else if (bitmapCache != null) {
            goToNextWord(false);
        }
    }

    private void moveToNextUnfinished(boolean playSound) {
        // Picks the next index without a bitmap, passes the adapter the done positions and the new
        // selection, and redraws the pad.
        if (charIndex < kanaEntries.size() || bitmapCache.keySet().size() < kanaEntries.size()) {
            charIndex = findNextIndex(charIndex);
            smallIconAdapter.setNotUpdatePositions(bitmapCache.keySet());
            smallIconAdapter.setSelectedPosition(charIndex);
            showCurrentCharacter();
            if (playSound) {
                playCharacterSound(false);
            }
        }
    }

    /**
     * Before the last word, this saves progress, advances, recycles the cached bitmaps and
     * rebuilds kana, icons and adapter state in that order. After the last word, it clears
     * progress, posts PositionIndexC with the builder's position and index, and ends the session.
     */
    private void goToNextWord(boolean slowOnce) {
        if (wordIndex < words.size() - 1) {
            saveProgress(wordIndex);
            wordIndex++;
            charIndex = 0;
            recycleBitmaps();
            loadWordItems();
            refreshIconList();
            smallIconAdapter.reset();
            showCurrentCharacter();
            if (slowOnce) {
                playWordSound(true);
            }
        } else {
            wordIndex++;
            clearProgress();
            EventBus.getDefault().post(new EventModels.PositionIndexC(builder.position, builder.index));
            finishSession();
        }
    }

    /**
     * Must run after prepareSession, because the icon adapter is built from iconIds and the pad
     * found here is what showCurrentCharacter draws on.
     */
    private void createDialog() {
        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(builder.layoutResId);
        smallIconList = dialog.findViewById(R.id.smallIconRecyclerView);
        writingPad = dialog.findViewById(R.id.handwriting_pad);
        leftHintView = dialog.findViewById(R.id.leftHintTextView);

        button1Layout = dialog.findViewById(R.id.button1_HandWrite);
        button2Layout = dialog.findViewById(R.id.button2_HandWrite);
        button3Layout = dialog.findViewById(R.id.button3_HandWrite);
        button4Layout = dialog.findViewById(R.id.button4_HandWrite);
        button1Icon = dialog.findViewById(R.id.button1Icon_HandWrite);
        button2Icon = dialog.findViewById(R.id.button2Icon_HandWrite);
        button3Icon = dialog.findViewById(R.id.button3Icon_HandWrite);
        button4Icon = dialog.findViewById(R.id.button4Icon_HandWrite);

        button1Icon.setImageResource(builder.button1IconRes);
        button2Icon.setImageResource(builder.button2IconRes);
        button3Icon.setImageResource(builder.button3IconRes);
        button4Icon.setImageResource(builder.button4IconRes);

        button1Layout.setOnClickListener(this);
        button2Layout.setOnClickListener(this);
        button3Layout.setOnClickListener(this);
        button4Layout.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(builder.context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        smallIconList.setLayoutManager(layoutManager);
        smallIconAdapter = new KanaIconAdapter(builder.context, iconIds);
        // Tapping an icon selects that character even if it is already written; listen mode also
        // replays its sound.
        smallIconAdapter.setItemClickListener(new ItemClickHolder.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                charIndex = position;
                showCurrentCharacter();
                if (builder.mode == MODE_LISTEN) {
                    playCharacterSound(false);
                }
            }
        });
        smallIconList.setAdapter(smallIconAdapter);
        // With cancel turned off, the back key cannot close the dialog, so it is closed through
        // the skip button or the end of the session.
        dialog.setCancelable(false);
        // Stops event delivery when the window detaches, including dismissals that do not go
        // through finishSession.
        dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(HandWritingPractice.this);
            }
        });
    }

    /**
     * Each word is repeated repeatCount times, so A,B with a count of 2 gives A,A,B,B. Shuffling
     * is seeded with dayCount, so the same day always gives the same order and a saved word
     * position points at the same word. With an empty input the lists stay empty and the indexes
     * are left unchanged.
     */
    private void prepareSession() {
        words = new ArrayList<>();
        kanaEntries = new ArrayList<>();
        iconIds = new ArrayList<>();
        bitmapCache = new ArrayMap<>();

        if (builder.wordList == null || builder.wordList.size() == 0) {
            return;
        }
        for (WordList.WordItem word : builder.wordList) {
            for (int i = 0; i < builder.repeatCount; i++) {
                words.add(word);
            }
        }
        if (!builder.keepOrder) {
            Random random = new Random(builder.dayCount);
            Collections.shuffle(words, random);
        }
        if (words.size() == 0) {
            return;
        }
        wordIndex = restoreWordIndex();
        charIndex = 0;
        loadWordItems();
        refreshIconList();
    }

    /**
     * Scales the signature drawable to 22 by 32 dp divided by bitmapScale and draws its top-left
     * corner at (left, top). Both temporary bitmaps are then recycled.
     */
    private void drawSignature(Bitmap bitmap, int left, int top) {
        if (bitmap == null) {
            return;
        }
        Bitmap signatureBitmap = BitmapFactory.decodeResource(builder.context.getResources(), R.drawable.ic_handwriting_signature);

        int widthPx = AppUtil.dpToPx(builder.context, 22F);
        int heightPx = AppUtil.dpToPx(builder.context, 32F);
        Bitmap scaledSignature = Bitmap.createScaledBitmap(signatureBitmap, widthPx / bitmapScale, heightPx / bitmapScale, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(scaledSignature, left, top, null);
        signatureBitmap.recycle();
        scaledSignature.recycle();
    }

    /**
     * Draws white 15-pixel text right-aligned to end at right, with bottom as the text baseline.
     */
    private void drawAuthor(Bitmap bitmap, String author, int right, int bottom) {
        if (bitmap == null || TextUtils.isEmpty(author)) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(builder.context.getResources().getColor(R.color.white));
        paint.setTextSize(15F);
        paint.setShadowLayer(0.3F, 0.7F, 0.7F, Color.parseColor("#BFBFBF"));
        String text = String.format("作者:%s", author);
        int textWidth = (int) paint.measureText(text);
        int x = right - textWidth;
        new Canvas(bitmap).drawText(text, x, bottom, paint);
    }

    private void onToggleHintClick() {
        if (builder.mode == MODE_WRITE || builder.mode == MODE_LISTEN) {
            toggleHintBackground();
        }
    }

    /**
     * Button 2 shows the meaning in write mode and replays the word at normal speed in listen
     * mode.
     */
    private void onMeaningClick() {
        if (builder.mode == MODE_WRITE) {
            showMeaningDialog();
        } else if (builder.mode == MODE_LISTEN) {
            playCurrentVoice();
        }
    }

    private void onClearClick() {
        if (builder.mode == MODE_WRITE || builder.mode == MODE_LISTEN) {
            clearWritingPad();
        }
    }

    private void onSkipClick() {
        if (builder.mode == MODE_WRITE || builder.mode == MODE_LISTEN) {
            skipCurrentWord();
        }
    }

    private void clearWritingPad() {
        if (writingPad != null) {
            writingPad.clear();
            applyCurrentBackground();
        }
    }

    /**
     * While words remain the user is asked before giving up; otherwise the session ends at once.
     */
    private void skipCurrentWord() {
        if (wordIndex < words.size()) {
            showGiveUpDialog();
        } else {
            finishSession();
        }
    }

    private void showGiveUpDialog() {
        // For example, 10 words with wordIndex 3 reports 7 left.
        int remaining = words.size() - wordIndex;
        new MaterialDialog.Builder(builder.context).title("放弃任务").content(
                String.format("还差%d个单词就完成了，是否放弃当前任务？", remaining)).positiveText("继续任务").negativeText("放弃").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                // Giving up goes through finishSession, which also removes the saved position.
                finishSession();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Switches the pad between the dotted cross and the kana's own drawable. When no drawable is
     * found (id 0) a toast is shown instead, and hintVisible flips either way.
     */
    private void toggleHintBackground() {
        if (writingPad == null || charIndex >= iconIds.size() || charIndex < 0
                || charIndex >= kanaEntries.size()) {
            return;
        }
        int backgroundRes;
        if (hintVisible) {
            backgroundRes = R.drawable.ic_cross_dotted_line;
            hintVisible = false;
        } else {
            backgroundRes = getIconRes(kanaEntries.get(charIndex).kana, kanaEntries.get(charIndex).romaji);
            hintVisible = true;
        }
        if (backgroundRes != 0) {
            writingPad.setBackgroundResource(backgroundRes);
        } else {
            AppUtil.showToast("请再仔细回忆回忆，这将有助你的记忆力!");
        }

    }

    private void playCurrentVoice() {
        playWordSound(false);
    }

    private void showMeaningDialog() {
        if (words.size() > 0 && wordIndex < words.size() && wordIndex >= 0) {
            WordList.WordItem wordItem = words.get(wordIndex);
            String message = TextUtils.isEmpty(wordItem.alternateKana) ?
                    String.format("假名：%s\n释义：%s", wordItem.kanaText, wordItem.explanation)
                    :
                    String.format("假名：%s\n表记：%s\n释义：%s", wordItem.kanaText, wordItem.alternateKana,
                            wordItem.explanation);

            new MaterialDialog.Builder(builder.context).title("假名释义").content(message).show();
        }
    }

    private void recycleBitmaps() {
        if (bitmapCache != null) {
            for (Bitmap bitmap : bitmapCache.values()) {
                bitmap.recycle();
            }
            bitmapCache.clear();
        }
    }

    /**
     * Clears the progress key, dismisses the dialog, releases the pad and recycles the bitmaps.
     * The null bitmapCache it leaves behind is what the listen-mode check tests for, and
     * unregistering stops further events.
     */
    private void finishSession() {
        clearProgress();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (writingPad != null) {
            writingPad.clear();
            writingPad.release();
        }
        recycleBitmaps();
        bitmapCache = null;
        wordIndex = 0;
        charIndex = 0;
        hintVisible = false;
        words.clear();
        kanaEntries.clear();
        iconIds.clear();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Write mode sets the character's icon as the pad background, where an id of 0 removes the
     * background, and marks the hint as shown. Listen mode shows the dotted cross.
     */
    private void applyCurrentBackground() {
        if (writingPad == null || charIndex >= iconIds.size() || charIndex < 0) {
            return;
        }

        int backgroundRes = 0;
        if (builder.mode == MODE_WRITE) {
            backgroundRes = iconIds.get(charIndex);
            hintVisible = true;
        } else if (builder.mode == MODE_LISTEN) {
            hintVisible = false;
            backgroundRes = R.drawable.ic_cross_dotted_line;
        }
        writingPad.setBackgroundResource(backgroundRes);
    }

    private void updateCounter() {
        int total = words.size();
        // Shows words left over the total, for example 7/10 at wordIndex 3; the completion label
        // appears only when wordIndex is greater than the total.
        int leftCount = total - wordIndex;
        if (leftCount >= 0) {
            leftHintView.setText(String.format("%d/%d", leftCount, total));
        } else {
            leftHintView.setText("完成");
        }
    }

    /**
     * Redraws the pad for the current kana and refreshes the background and counter, and does
     * nothing while either index is out of range.
     */
    private void showCurrentCharacter() {
        if (wordIndex >= words.size()) {
            return;
        }
        if (charIndex >= kanaEntries.size()) {
            return;
        }
        writingPad.clear();
        writingPad.setKana(kanaEntries.get(charIndex));
        applyCurrentBackground();
        updateCounter();
    }

    private int getIconRes(String kana, String romaji) {
        if (TextUtils.isEmpty(kana)) {
            return 0;
        }
        // The script of the first character picks the prefix; for example, a hiragana entry with
        // romaji ka looks up "hiragana_ka".
        String iconName = AppUtil.isHiragana(kana.charAt(0)) ? "hiragana_" + romaji : "katakana_" + romaji;
        return AppUtil.getDrawableResId(iconName);
    }

    private Bitmap captureWritingPad() {
        if (writingPad != null) {
            return writingPad.exportBitmap(writingPad.getWidth() / bitmapScale,
                    writingPad.getHeight() / bitmapScale, Color.WHITE);
        }
        return null;
    }

    /**
     * Searches forward from currentIndex + 1 for an index without a bitmap, then wraps around from
     * 0, and returns currentIndex + 1 if none is found. For example, with 4 kana, cached {0,1,3}
     * and currentIndex 3, the forward search finds nothing and the wrap finds 2.
     */
    private int findNextIndex(int currentIndex) {
        int nextIndex = currentIndex + 1;
        for (int i = nextIndex; i < kanaEntries.size(); i++) {
            if (bitmapCache.get(i) == null) {
                return i;
            }
        }
        for (int i = 0; i < currentIndex; i++) {
            if (bitmapCache.get(i) == null) {
                return i;
            }
        }
        return nextIndex;
    }

    public void show() {
        if (builder == null) {
            return;
        }
        // prepareSession fills the lists the dialog's adapter needs, so it must come first.
        prepareSession();
        createDialog();
        showCurrentCharacter();
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1_HandWrite:
                onToggleHintClick();
                break;
            case R.id.button2_HandWrite:
                onMeaningClick();
                break;
            case R.id.button3_HandWrite:
                onClearClick();
                break;
            case R.id.button4_HandWrite:
                onSkipClick();
                break;
            default:
                break;
        }
    }

    /**
     * EventBus calls this for each stroke check. A correct result caches the pad image; write mode
     * then plays the kana slowly, and listen mode checks progress after 600 ms. A wrong result
     * redraws the current character after 300 ms and calls playTag(2).
     */
    public void onEvent(EventModels.StrokeResult event) {
        if (event.correct) {
            cacheCurrentBitmap();
            if (builder.mode == MODE_WRITE) {
                playCharacterSound(true);
            } else if (builder.mode == MODE_LISTEN) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkListenFinished();
                    }
                }, 600);

            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCurrentCharacter();
                }
            }, 300);
            LibraryHolder.getLibrary().playTag(2);
        }
    }

    /**
     * This event is what advances the drill: write mode checks whether the word is finished, and
     * listen mode runs the same check used after a correct stroke.
     */
    public void onEvent(EventModels.ForgetMarker event) {
        if (builder.mode == MODE_WRITE) {
            checkWritingFinished();
        } else if (builder.mode == MODE_LISTEN) {
            checkListenFinished();
        }
    }

    /**
     * Defaults are write mode, the write pad layout, preset icons for buttons 1, 3 and 4,
     * repeatCount 1 and kept order. position, index and dayCount start at -1 and feed the progress
     * key and the completion event.
     */
    public static class Builder {
        protected final Context context;
        protected CharSequence message;
        protected int mode;
        protected int layoutResId;
        protected int button1IconRes;
        protected int button2IconRes;
        protected int button3IconRes;
        protected int button4IconRes;
        protected int padBackgroundRes;
        protected int repeatCount = 1;
        protected List<WordList.WordItem> wordList;
        protected boolean keepOrder;
        protected int position = -1;
        protected int index = -1;
        protected int dayCount = -1;

        public Builder(Context context) {
            this.context = context;
            this.mode = MODE_WRITE;
            this.layoutResId = R.layout.dialog_write_pad;
            this.padBackgroundRes = 0;
            this.button1IconRes = R.drawable.ic_help_white_48dp;
            this.button3IconRes = R.drawable.handwriting_button_clear_canvas_white;
            this.button4IconRes = R.drawable.handwriting_button_close_popup_white;
            this.repeatCount = 1;
            this.keepOrder = true;
        }

        public HandWritingPractice build() {
            return new HandWritingPractice(this);
        }

        public Builder setButton1Icon(int resId) {
            this.button1IconRes = resId;
            return this;
        }

        public Builder setButton2Icon(int resId) {
            this.button2IconRes = resId;
            return this;
        }

        public Builder setButton3Icon(int resId) {
            this.button3IconRes = resId;
            return this;
        }

        public Builder setButton4Icon(int resId) {
            this.button4IconRes = resId;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * dayCount and index form the progress key, and position together with index is posted
         * when the last word is done.
         */
        public Builder setProgress(int position, int dayCount, int index) {
            this.position = position;
            this.dayCount = dayCount;
            this.index = index;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setRepeatCount(int repeat) {
            this.repeatCount = repeat;
            return this;
        }

        public HandWritingPractice show() {
            HandWritingPractice practice = build();
            practice.show();
            return practice;
        }

        /**
         * Write mode keeps the given order and uses the translate icon on button 2, while listen
         * mode shuffles and uses the volume icon. Both overwrite repeatCount, so any earlier
         * setRepeatCount is replaced, and any other mode value changes only mode.
         */
        public Builder setMode(int mode, int repeatCount) {
            this.mode = mode;
            switch (mode) {
                case MODE_WRITE:
                    this.padBackgroundRes = 0;
                    this.repeatCount = repeatCount;
                    this.keepOrder = true;
                    this.button2IconRes = R.drawable.ic_translate_white;
                    break;
                case MODE_LISTEN:
                    this.padBackgroundRes = R.drawable.ic_cross_dotted_line;
                    this.repeatCount = repeatCount;
                    this.keepOrder = false;
                    this.button2IconRes = R.drawable.ic_volume_up_white_48dp;
                    break;
            }

            return this;
        }

        public Builder setWordList(List<WordList.WordItem> wordList) {
            this.wordList = wordList;
            return this;
        }
    }
}
