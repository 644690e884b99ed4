/*
 * Builds one page of the stage-finish pager: page 0 shows the result, and every later page shows
 * one word from the study notebook. newInstance packs the stage index, success flag, title and
 * star level into the arguments Bundle, onCreate copies them into fields, and onCreateView binds
 * the layout from those fields. A word page reads the word, explanation, tone, example sentence
 * and error record from StudyHolder, DictionaryHolder and ExpEncodeHolder. It then chooses between
 * plain text and furigana layouts and adjusts margins to match. It also wires tap-to-play on the
 * card and the sentence, and a collect button that toggles the word in NoteBookHolder's notebook
 * and saves it at once. When StudyHolder reports idle, the inflated layout is returned without any
 * binding.
 */
package com.bradedex.zzplay.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DictionaryHolder;
import com.bradedex.zzplay.data.ExpEncodeHolder;
import com.bradedex.zzplay.data.NoteBookHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.presenter.QuestSyncPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaView;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.player.VocabListHolder;

public class FinishPagerFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back by onCreate and onCreateView; both sides
     * must use the same constant.
     */
    public static final String ARG_STAGE_IDX = "FinishPagerFragment.stage_idx";
    public static final String ARG_IS_SUCC = "FinishPagerFragment.is_succ";
    public static final String ARG_TITLE = "FinishPagerFragment.title";
    public static final String ARG_CUP_STAR_LEVEL = "FinishPagerFragment.cup_star_level";

    /**
     * All four values travel in the arguments Bundle under the ARG_ keys and are read back in onCreate.
     */
    public static FinishPagerFragment newInstance(int stage_idx, boolean is_succ, String title, int cup_star_level) {
        FinishPagerFragment fragment = new FinishPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STAGE_IDX, stage_idx);
        args.putBoolean(ARG_IS_SUCC, is_succ);
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_CUP_STAR_LEVEL, cup_star_level);
        // Storing the values as arguments rather than fields lets the framework restore them when
        // it recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    private int stageIdx;
    private boolean isSucc;
    private String title;
    private int cupStarLevel;
    /**
     * Chooses the failure artwork on page 0 when isSucc is false: 0 picks the fail2 color and
     * image, 1 picks fail1, and any other value keeps the layout's default title color and image.
     */
    protected int failType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be created through
        // newInstance or it fails here.
        stageIdx = getArguments().getInt(ARG_STAGE_IDX);
        isSucc = getArguments().getBoolean(ARG_IS_SUCC);
        title = getArguments().getString(ARG_TITLE);
        cupStarLevel = getArguments().getInt(ARG_CUP_STAR_LEVEL);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finish_stage_page, container, false);

        // In the idle state no notebook or progress data is read, so the page stays as the raw
        // layout.
        if (StudyHolder.isIdle()) {
            return rootView;
        }

        // The page index is re-read from the arguments because the word branch below overwrites
        // stageIdx with index - 1. Without this, a second onCreateView on the same instance would
        // shift the word by one more each time.
        stageIdx = getArguments().getInt(ARG_STAGE_IDX);
        ViewGroup finishImageGroup = rootView.findViewById(R.id.finishImageGroup);
        CardView cardGroup = rootView.findViewById(R.id.cardGroup);
        if (stageIdx == 0) {
            finishImageGroup.setVisibility(View.VISIBLE);
            cardGroup.setVisibility(View.GONE);

            TextView stageTitleTextView = rootView.findViewById(R.id.stageTitleTextView);
            ImageView finishImageView = rootView.findViewById(R.id.finishImageView);
            ImageView starLevelImageView = rootView.findViewById(R.id.starLevelImageView);

            stageTitleTextView.setText(title);
            if (isSucc) {
                // Only star levels 0 to 3 are handled; any other value leaves every default
                // drawable. Level 0 replaces only the star image and keeps the default title color
                // and finish image.
                switch (cupStarLevel) {
                    case 0:
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_finish_star0));
                        break;
                    case 1:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_succ1_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_succ1));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_finish_star1));
                        break;
                    case 2:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_succ2_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_succ2));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_finish_star2));
                        break;
                    case 3:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_succ3_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_succ3));
                        starLevelImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_finish_star3));
                        break;
                }
            } else {
                switch (failType) {
                    case 0:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_fail2_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_fail2));
                        break;
                    case 1:
                        stageTitleTextView.setTextColor(getResources().getColor(R.color.challenge_fail1_color));
                        finishImageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_challenge_fail1));
                        break;
                }
            }

            return rootView;
        }

        // 第 0 页显示结果，之后每页显示一个单词
        final int index = stageIdx - 1;
        // stageIdx now holds the notebook entry index, e.g. pager page 3 shows notebook entry 2.
        stageIdx = index;

        finishImageGroup.setVisibility(View.GONE);
        cardGroup.setVisibility(View.VISIBLE);

        final TextView labelAnalysisTextView = rootView.findViewById(R.id.labelAnalysisTextView);
        TextView explanationlabelTextView = rootView.findViewById(R.id.explanationLabelTextView);
        TextView analysisDetailTextView = rootView.findViewById(R.id.analysisDetailTextView);
        TextView answerStatTextView = rootView.findViewById(R.id.answerStatTextView);
        ViewGroup analysisGroup = rootView.findViewById(R.id.analysisGroup);
        final TextView collectTextView = rootView.findViewById(R.id.collectTextView);
        TextView smallAboveTextView = rootView.findViewById(R.id.smallAboveTextView);
        TextView wordTextView = rootView.findViewById(R.id.wordTextView);
        TextView explanationTextView = rootView.findViewById(R.id.explanationTextView);
        ViewGroup explanationGroup = rootView.findViewById(R.id.explanationGroup);
        ViewGroup sentenceGroup = rootView.findViewById(R.id.sentenceGroup);
        TextView sentenceTextView = rootView.findViewById(R.id.sentenceTextView);
        TextView sentenceTranslationTextView = rootView.findViewById(R.id.sentenceTranslationTextView);
        FuriganaView furiganaView = rootView.findViewById(R.id.word_furiganaView);
        SentenceFuriganaView sentenceFuriganaView = rootView.findViewById(R.id.sentence_furiganaView);
        TextView labelSentenceTextView = rootView.findViewById(R.id.label_sentence);
        ImageView iconSentenceSound = rootView.findViewById(R.id.icon_sentence_sound);

        LinearLayout toneContainer = rootView.findViewById(R.id.word_toneContainer);
        ImageView toneOne = rootView.findViewById(R.id.word_toneOne);
        ImageView toneTwo = rootView.findViewById(R.id.word_toneTwo);

        View leadingGroupExtraHeightView = rootView.findViewById(R.id.leadingGroupExtraHeight);
        View leadingGroupLineView = rootView.findViewById(R.id.leadingGroupLine);

        // These three views display Japanese text, so their text locale is set to Japanese before
        // content is assigned.
        AppUtil.setTextLocaleSafe(wordTextView, Locale.JAPANESE);
        AppUtil.setTextLocaleSafe(smallAboveTextView, Locale.JAPANESE);
        AppUtil.setTextLocaleSafe(sentenceTextView, Locale.JAPANESE);

        // 单词
        leadingGroupExtraHeightView.setVisibility(View.GONE);
        leadingGroupLineView.setVisibility(View.INVISIBLE);
        explanationGroup.setVisibility(View.VISIBLE);
        // The stage words come from StudyHolder's notebook by index. anytimeT is kept for the
        // answered/unanswered decision at the end when the word has no error record.
        final NoteBook noteBook = StudyHolder.getNoteBook();
        final String word = noteBook.ReadWord(index);
        final String explain = noteBook.ReadDecryptExplain(index);
        String kana = AppUtil.getWordKanaPart(word);
        String kanji = AppUtil.getWordKanjiPart(word);
        int anytimeT = noteBook.ReadAnyTimeT(index);

        // An empty tone hides the tone row. Otherwise parseToneColors yields drawable resource
        // ids, and only the first two are shown; any further entries are ignored.
        String tone = StudyHolder.getToneLib().ReadTone(word);
        if (TextUtils.isEmpty(tone)) {
            toneContainer.setVisibility(View.GONE);
        } else {
            // 声调
            int[] tones = AppUtil.parseToneColors(tone, 0);

            if (tones.length == 0) {
                // 没有解析到声调
                toneContainer.setVisibility(View.GONE);
            } else if (tones.length == 1) {
                // 一个声调
                toneContainer.setVisibility(View.VISIBLE);
                toneOne.setVisibility(View.VISIBLE);
                toneTwo.setVisibility(View.GONE);
                toneOne.setImageResource(tones[0]);
            } else {
                // 多个声调
                toneContainer.setVisibility(View.VISIBLE);
                toneOne.setVisibility(View.VISIBLE);
                toneTwo.setVisibility(View.VISIBLE);
                toneOne.setImageResource(tones[0]);
                toneTwo.setImageResource(tones[1]);
            }
        }

        furiganaView.setVisibility(View.GONE);
        // When the kanji part equals the whole word there is no separate reading row, so
        // wordTextView shows the kana part alone. The tone row then gets no top margin.
        if (kanji.equals(word)) {
            smallAboveTextView.setVisibility(View.GONE);
            wordTextView.setVisibility(View.VISIBLE);
            furiganaView.setVisibility(View.GONE);
            wordTextView.setText(kana);
            // explanation
            explanationTextView.setText(explain);
            // 没有注音，声调不需要上边距
            if (toneContainer.getVisibility() == View.VISIBLE) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toneContainer.getLayoutParams();
                params.topMargin = 0;
                toneContainer.setLayoutParams(params);
            }
        } else {
            // A letters-only kanji part is shown as small text above the kana, and the tone row is
            // hidden in this layout.
            if (AppUtil.isLettersOnly(kanji)) {
                smallAboveTextView.setVisibility(View.VISIBLE);
                wordTextView.setVisibility(View.VISIBLE);
                furiganaView.setVisibility(View.GONE);
                smallAboveTextView.setText(kanji);
                wordTextView.setText(kana);

                // 注音的时候，不需要显示声调
                toneContainer.setVisibility(View.GONE);
            } else {
                smallAboveTextView.setVisibility(View.GONE);
                wordTextView.setVisibility(View.GONE);
                furiganaView.setVisibility(View.VISIBLE);

                // 按字号比例构建注音文本
                final float fontScale = getActivity().getResources().getDimension(R.dimen.zz_material_display1_34) /
                        getActivity().getResources().getDimension(R.dimen.zz_material_display0_16);
                // The ratio of the two display dimensions is truncated toward zero, e.g. 2.125
                // becomes 2. That integer is the weight passed to buildFuriganaWithWeight.
                int fontSize = (int) (fontScale);
                String furiganaMarkup = FuriganaUtils.buildFuriganaWithWeight(fontSize, kana, kanji);
                if (TextUtils.isEmpty(furiganaMarkup) || !FuriganaUtils.isValidFuriganaMarkup(furiganaMarkup)) {
                    // 无法构建时，对整个单词注音
                    furiganaMarkup = "{" + kanji + ";" + kana + "}";
                }

                // The paint of wordTextView is used even though that view is gone, so the furigana
                // word is measured with the main word's text style. The call passes -1, -1 where
                // the sentence view passes a highlight range.
                furiganaView.setMarkedText(wordTextView.getPaint(), furiganaMarkup, -1, -1);

                // 注音时声调间隔固定为半个拼音行的高度
                if (toneContainer.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toneContainer.getLayoutParams();
                    // Rounding to the nearest pixel, e.g. a furigana height of 25 gives a margin
                    // of 13.
                    params.topMargin = Math.round(furiganaView.getFuriganaHeight() / 2.0f);
                    toneContainer.setLayoutParams(params);
                }
            }

            explanationTextView.setText(explain);

        }

        // 例句
        sentenceGroup.setVisibility(View.GONE);
        // Element 0 is the sentence and element 1 its translation. A null result, an empty
        // sentence or the single character "=" leaves the sentence group hidden.
        String[] sentenceResult = DictionaryHolder.lookupExplain(word);
        if (sentenceResult != null) {
            final String sentence = sentenceResult[0];
            String sentenceTranslation = sentenceResult[1];
            if (sentence.length() > 0 && !sentence.equals("=")) {
                sentenceGroup.setVisibility(View.VISIBLE);
                sentenceTranslationTextView.setText(sentenceTranslation);

                String sentenceFurigana = ExpEncodeHolder.lookupSentence(sentence);
                // The furigana layout is used only if the looked-up markup is non-empty and valid.
                // Within it, the normalized markup is preferred and the raw markup is the fallback
                // when normalizing makes it invalid.
                if (!TextUtils.isEmpty(sentenceFurigana) && FuriganaUtils.isValidFuriganaMarkup(sentenceFurigana)) {
                    // 显示例句注音
                    sentenceTextView.setVisibility(View.GONE);
                    sentenceFuriganaView.setVisibility(View.VISIBLE);

                    String formattedMarkup = FuriganaUtils.normalizeFurigana(sentenceFurigana);

                    TextPaint paint = sentenceTextView.getPaint();
                    // 高亮例句中单词所在的位置
                    final int[] highlightRange = FuriganaUtils.findHighlightRange(kana, kanji, sentence, sentenceFurigana);
                    if (FuriganaUtils.isValidFuriganaMarkup(formattedMarkup)) {
                        sentenceFuriganaView.setMarkedText(paint, formattedMarkup, highlightRange[0], highlightRange[1]);
                    } else {
                        sentenceFuriganaView.setMarkedText(paint, sentenceFurigana, highlightRange[0], highlightRange[1]);
                    }

                    // 按注音高度调整例句标签和发音图标的上边距
                    int padHeight = (int) sentenceFuriganaView.getFuriganaHeight();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) labelSentenceTextView.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        params.topMargin = padHeight + 1;
                    } else {
                        params.topMargin = padHeight;
                    }
                    labelSentenceTextView.setLayoutParams(params);

                    LinearLayout.LayoutParams paramsSound = (LinearLayout.LayoutParams) iconSentenceSound.getLayoutParams();
                    // The icon margin is the base dimension plus the furigana height; the
                    // plain-text branch below sets it back to the base dimension alone.
                    paramsSound.topMargin = (int) getActivity().getResources().getDimension(R.dimen.wordList_ic_sound_margin_top) + padHeight;
                    iconSentenceSound.setLayoutParams(paramsSound);
                } else {
                    // 显示例句本身
                    sentenceTextView.setVisibility(View.VISIBLE);
                    sentenceFuriganaView.setVisibility(View.GONE);

                    // 调整labelSentenceTextView 上边距
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) labelSentenceTextView.getLayoutParams();
                    params.topMargin = 0;
                    labelSentenceTextView.setLayoutParams(params);

                    // 调整iconSentenceSound上边距
                    LinearLayout.LayoutParams paramsSound = (LinearLayout.LayoutParams) iconSentenceSound.getLayoutParams();
                    paramsSound.topMargin = (int) getActivity().getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                    iconSentenceSound.setLayoutParams(paramsSound);

                    // 高亮例句中单词所在的位置
                    sentenceTextView.setText(Html.fromHtml(AppUtil.highlightWord(kana, kanji, sentence)));
                }

                // Tapping the sentence area plays the sentence; the card listener below plays the
                // word instead.
                sentenceGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VocabListHolder.getInstance().playOnce(sentence);
                    }
                });
            }
        }

        // 根据单词是否已在生词本设置收藏按钮背景
        if (NoteBookHolder.getNoteBook().WordExist(word)) {
            AppUtil.setViewBackground(getActivity(), collectTextView, R.drawable.finish_page_collected_button_selector);
        } else {
            AppUtil.setViewBackground(getActivity(), collectTextView, R.drawable.finish_page_collect_button_selector);
        }

        // 点击卡片
        cardGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VocabListHolder.getInstance().playOnce(word);
            }
        });

        // 点击收藏 collectTextView
        collectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap re-checks membership, so taps alternate between removing and adding.
                // Every change is saved immediately with jBookSave, and the button background is
                // switched to match.
                NoteBook noteBook = NoteBookHolder.getNoteBook();
                // 单词已在生词本中则移出
                if (noteBook.WordExist(word)) {
                    noteBook.EraseWord(word);
                    noteBook.jBookSave();
                    AppUtil.showToast("已移出生词本");
                    // 移除后背景恢复
                    AppUtil.setViewBackground(getActivity(), collectTextView, R.drawable.finish_page_collect_button_selector);
                } else {
                    // The quest element is marked only on the add path, before the word is stored.
                    QuestSyncPresenter.markElementSeen(2005);

                    noteBook.Add(word, explain);
                    noteBook.jBookSave();
                    AppUtil.showToast("已加入生词本");

                    // 单词收藏后背景改变
                    AppUtil.setViewBackground(getActivity(), collectTextView, R.drawable.finish_page_collected_button_selector);
                }
            }
        });

        // Kana mode is detected by an exact match on the book name and only changes the prefix of
        // the word-failure line.
        final boolean isKanaMode = StudyHolder.studyProgress.getBookName().equals("日语五十音");
        // 答错原因分析
        Set<Integer> wordMemoryStates = StudyHolder.studyProgress.wordErrors.get(word);
        if (wordMemoryStates != null && wordMemoryStates.size() > 0) {
            Set<String> contents = new HashSet<>();
            if (wordMemoryStates.contains(0)) {
                if (isKanaMode) {
                    contents.add("发音");
                } else {
                    contents.add("发音");
                }
            }
            if (wordMemoryStates.contains(4)) {
                contents.add("罗马音");
            }
            if (wordMemoryStates.contains(3)) {
                contents.add("释义");
            }
            if (wordMemoryStates.contains(6)) {
                contents.add("释义");
            }

            final String PREFIX = isKanaMode ? "假名的" : "单词的";
            String wordFailures = PREFIX;
            for (String content : contents) {
                wordFailures += content + "、";
            }
            if (!wordFailures.equals(PREFIX)) {
                // The last character is the trailing separator and is replaced by the suffix, e.g.
                // prefix + "A、B、" becomes prefix + "A、B" + suffix. If no label was added, the line
                // becomes empty.
                wordFailures = wordFailures.substring(0, wordFailures.length() - 1) + "基础不牢。";
            } else {
                wordFailures = "";
            }

            // The same set is cleared and reused for the sentence-related codes.
            contents.clear();
            if (wordMemoryStates.contains(1)) {
                contents.add("原文");
            }
            if (wordMemoryStates.contains(2)) {
                contents.add("朗读");
            }
            if (wordMemoryStates.contains(5)) {
                contents.add("翻译");
            }

            final String PREFIX_SENTENCE = "例句的";
            String sentenceFailures = PREFIX_SENTENCE;
            for (String content : contents) {
                sentenceFailures += content + "、";
            }
            if (!sentenceFailures.equals(PREFIX_SENTENCE)) {
                sentenceFailures = sentenceFailures.substring(0, sentenceFailures.length() - 1) + "记忆不深。";
            } else {
                sentenceFailures = "";
            }

            // When both lines are present they are joined with a newline. A record holding only
            // unlisted codes still shows the wrong-answer label, but with empty detail text.
            wordFailures = TextUtils.isEmpty(wordFailures) ? sentenceFailures : (wordFailures + "\n" + sentenceFailures);
            analysisDetailTextView.setText(wordFailures);

            answerStatTextView.setVisibility(View.VISIBLE);
            answerStatTextView.setText("答错");
            answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.zz_main_color));
            analysisGroup.setVisibility(View.VISIBLE);
        } else {
            // 没有答错记录，标签显示为灰色
            explanationlabelTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            labelSentenceTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            // 隐藏原因分析栏
            analysisGroup.setVisibility(View.GONE);
            // Without errors, the word counts as answered only when its ReadAnyTimeT value is
            // later than the progress start time. The text then depends on whether the whole stage
            // succeeded; otherwise it is shown as unanswered in grey.
            if (anytimeT > StudyHolder.studyProgress.getStartTime()) {
                if (isSucc) {
                    answerStatTextView.setText("全对");
                } else {
                    answerStatTextView.setText("答对");
                }
                answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.instant_right_green));
            } else {
                answerStatTextView.setText("未答");
                answerStatTextView.setTextColor(getActivity().getResources().getColor(R.color.finish_pager_grey_color));
            }
        }

        return rootView;
    }
}
