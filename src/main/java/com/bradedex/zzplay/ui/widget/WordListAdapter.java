/*
 * Binds the notes of a NoteBook to ListView rows grouped by date, and handles multi-row selection.
 * setNoteBook must be called before the list asks for rows, because getCount and getView read the
 * notebook directly. getView shows a date badge on the first row and on each row whose local day
 * differs from the row above, then shows the word in one of three forms with an optional tone
 * badge and its explanation. Only the row at expandedPosition also shows the explanation group and
 * an example sentence that plays when tapped. Selected positions live in a SparseBooleanArray; the
 * bulk actions read them, act through the listener or the notebook, then collapse the expanded row
 * and clear the selection.
 */
package com.bradedex.zzplay.ui.widget;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DictionaryHolder;
import com.bradedex.zzplay.data.ExpEncodeHolder;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaView;
import com.bradedex.zzplay.ui.widget.furigana.SentenceFuriganaView;

import app.player.VocabListHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class WordListAdapter extends SelectableListAdapter {

  /**
   * Chooses which timestamp decides a row's date, as mapped in _getTimeAt; starts at 1 and
   * setDisplayMode only accepts 0, 1 or 2.
   */
  protected int displayMode;

  /**
   * Views looked up once per inflated row and stored as the row's tag, so recycled rows skip
   * findViewById.
   */
  private class ViewHolder {
    ViewGroup dateGroup;
    TextView  monthTextView;
    TextView dayMonthTextView;

    TextView smallAboveTextView;
    TextView wordTextView;
    TextView explanationTextView;

    View explanationGroup;
    ImageView collectTagImageView;

    ViewGroup sentenceGroup;
    TextView sentenceTextView;
    TextView sentenceTranslationTextView;

    // 注音视图 —— 仅在“整词汉字 + 注音”时显示
    FuriganaView wordFuriganaView;
    
    // 句子注音视图 —— 显示句子注音
    SentenceFuriganaView sentenceFuriganaView;

    // 句子相关视图引用
    TextView labelSentence;        // 例句标签
    ImageView iconSentenceSound;   // 音频图标

    // 音调容器/图片
    LinearLayout wordToneContainer;
    ImageView wordToneOne;
    ImageView wordToneTwo;

    /**
     * Both are shown only on rows after the first that start a new date, adding spacing and a
     * separator line.
     */
    View leadingGroupExtraHeight;
    View leadingGroupLine;
  }

  /**
   * Source of every row's count, word, explanation and timestamps.
   */
  private NoteBook notebook;
  private Activity activity;
  private LayoutInflater inflater;

  /**
   * When true, the tag image marks selected rows; when false it stays hidden whatever is selected.
   */
  public boolean selectMode;
  /**
   * The single row showing its explanation and example sentence, or -1 for none; every bulk
   * selection action resets it to -1.
   */
  public int expandedPosition;

  /**
   * Starts with display mode 1, no expanded row, an empty selection and select mode off.
   */
  public WordListAdapter(Activity activity, ListView listView) {
    inflater = LayoutInflater.from(activity);
    selectMode = false;
    expandedPosition = -1;

    this.displayMode = 1;

    selectedPositions = new SparseBooleanArray();
    this.activity = activity;

  }

  private void resetExpandedPosition() {
    expandedPosition = -1;
  }

  // 0：背诵时间；2：背诵时间与收藏时间中较晚者；其他：收藏时间
  private int _getTimeAt(int position) {
    switch (displayMode) {
      case 0:
        return notebook.ReadReciteTimeT(position);
      case 2:
        int collectTime = notebook.ReadAnyTimeT(position);
        int reciteTime = notebook.ReadReciteTimeT(position);
        // Example: collected at 1000 and recited at 2000 gives 2000, so the row is dated by its
        // later event.
        return (reciteTime > collectTime) ? reciteTime : collectTime;
      default:
        return notebook.ReadAnyTimeT(position);
    }

  }

  /**
   * SparseBooleanArray keeps keys ascending and the loop runs backwards, so the listener receives
   * positions from highest to lowest; afterwards the expanded row is collapsed and the selection
   * cleared, which also refreshes the list.
   */
  public void collectSelected() {
    ArrayList<Integer> currentSelections = new ArrayList<Integer>();

    SparseBooleanArray positions = getSelection();

    for (int i = positions.size() - 1; i >= 0; --i) {
      // Only entries whose value is true count as selected.
      if (positions.valueAt(i) == true) {
        currentSelections.add(positions.keyAt(i));
      }
    }

    if (listener != null) {
      listener.onItemsSelected(currentSelections);
    }

    this.resetExpandedPosition();
    this.clearSelection();
  }


  /**
   * Erases the selected notes straight from the notebook and saves it; no listener is told.
   */
  public void deleteSelected() {
    ArrayList<Integer> currentSelections = new ArrayList<Integer>();

    SparseBooleanArray positions = getSelection();

    for (int i = positions.size() - 1; i >= 0; --i) {
      if (positions.valueAt(i) == true) {
        currentSelections.add(positions.keyAt(i));
      }
    }


    // 从大到小删除，避免前面的删除改变后面的位置
    Collections.sort(currentSelections);
    // Example: with 2 and 5 selected, 5 is erased before 2, so erasing 5 cannot shift the note at
    // index 2.
    Collections.reverse(currentSelections);

    for (Integer i : currentSelections) {
      notebook.EraseNote(i);
    }
    // Saved once after all erasures rather than once per note.
    notebook.jBookSave();

    this.resetExpandedPosition();
    this.clearSelection();
  }

  /**
   * Counts stored entries; setSelected deletes deselected positions, so while selection changes
   * only through setSelected and clearSelection this equals the number of selected rows.
   */
  public int getSelectedCount() {
    return selectedPositions.size();
  }

  /**
   * clearSelection replaces this array with a new one, so an array obtained earlier from
   * getSelection no longer tracks the selection afterwards.
   */
  private SparseBooleanArray selectedPositions;

  public SparseBooleanArray getSelection() {
    return selectedPositions;
  }

  @Override
  public int getCount() {
    // The row count comes from the notebook; getItem and getItemId simply echo the position.
    return notebook.ShowSize();
  }

  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Sets every view whose state differs between rows on each call, because a recycled row keeps
   * whatever its previous position left behind.
   */
  @SuppressWarnings("deprecation")
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view;
    ViewHolder holder;

    // A row is inflated only when nothing is recycled, and its holder is attached as the view's
    // tag.
    if (convertView == null) {
      holder = new ViewHolder();
      view = inflater.inflate(R.layout.li_collect_item_u2, parent, false);

      holder.dateGroup = (ViewGroup) view.findViewById(R.id.dateGroup);

      holder.monthTextView = (TextView) view.findViewById(R.id.monthTextView);
      holder.dayMonthTextView = (TextView) view.findViewById(R.id.dayMonthTextView);

      holder.smallAboveTextView = (TextView) view.findViewById(R.id.smallAboveTextView);
      holder.wordTextView = (TextView) view.findViewById(R.id.wordTextView);
      holder.explanationTextView = (TextView) view.findViewById(R.id.explanationTextView);
      holder.explanationGroup = (ViewGroup) view.findViewById(R.id.explanationGroup);
      holder.collectTagImageView = (ImageView) view.findViewById(R.id.collectTagImageView);

      holder.sentenceGroup = (ViewGroup) view.findViewById(R.id.sentenceGroup);
      holder.sentenceTextView = (TextView) view.findViewById(R.id.sentenceTextView);
      holder.sentenceTranslationTextView = (TextView) view.findViewById(R.id.sentenceTranslationTextView);

      // 绑定注音视图
      holder.wordFuriganaView = (FuriganaView) view.findViewById(R.id.word_furiganaView);
      // 绑定句子注音视图
      holder.sentenceFuriganaView = (SentenceFuriganaView) view.findViewById(R.id.sentence_furiganaView);
      
      // 绑定句子相关视图
      holder.labelSentence = (TextView) view.findViewById(R.id.label_sentence);
      holder.iconSentenceSound = (ImageView) view.findViewById(R.id.icon_sentence_sound);

      // 绑定音调视图
      holder.wordToneContainer = (LinearLayout) view.findViewById(R.id.word_toneContainer);
      holder.wordToneOne = (ImageView) view.findViewById(R.id.word_toneOne);
      holder.wordToneTwo = (ImageView) view.findViewById(R.id.word_toneTwo);

      holder.leadingGroupExtraHeight = view.findViewById(R.id.leadingGroupExtraHeight);
      holder.leadingGroupLine = view.findViewById(R.id.leadingGroupLine);

      // 日文文本使用日语区域设置
      AppUtil.setTextLocaleSafe(holder.wordTextView, Locale.JAPANESE);
      AppUtil.setTextLocaleSafe(holder.smallAboveTextView, Locale.JAPANESE);
      AppUtil.setTextLocaleSafe(holder.sentenceTextView, Locale.JAPANESE);

      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ViewHolder) view.getTag();
    }

    // Row 0 has no row above it, so it always shows its date.
    final boolean firstDateRecorded = (position == 0);

    // Clears state a recycled row may carry before the date logic decides what to show.
    holder.leadingGroupExtraHeight.setVisibility(View.GONE);

    holder.collectTagImageView.setVisibility(View.INVISIBLE);
    holder.leadingGroupLine.setVisibility(View.INVISIBLE);

    if (firstDateRecorded) {

      holder.dateGroup.setVisibility(View.VISIBLE);
    } else {
      holder.dateGroup.setVisibility(View.INVISIBLE);
    }


    if (firstDateRecorded) {
      Calendar now = Calendar.getInstance();
      int timeStamp = _getTimeAt(position);
      // Timestamps are in seconds; multiplying by 1000L keeps the arithmetic in long, since for
      // example 1500000000 * 1000 would overflow an int.
      now.setTimeInMillis(timeStamp * 1000L);

      final int year = now.get(Calendar.YEAR);
      final int month = now.get(Calendar.MONTH);
      final int day = now.get(Calendar.DATE);

      // The placeholder time keeps the date badge visible but with empty month and day text.
      if (isPlaceholderTime(timeStamp)) {
        // 特定日期(1388505600)显示为空字符串
        holder.monthTextView.setText("");
        holder.dayMonthTextView.setText("");
      } else {
        // Calendar months are zero-based, hence the +1, and the day is padded to two digits, so
        // March 5 shows 3月 and 05.
        holder.monthTextView.setText(String.format("%d月", month+1));
        holder.dayMonthTextView.setText(String.format("%02d", day));
      }

      holder.dateGroup.setVisibility(View.VISIBLE);
    } else {

      // Days are compared in the device's default time zone, so two rows share a badge when their
      // times fall on the same local calendar day.
      final int prevTime = _getTimeAt(position-1);
      Calendar prevTimeC = Calendar.getInstance();
      prevTimeC.setTimeInMillis(prevTime * 1000L);
      int prevYear = prevTimeC.get(Calendar.YEAR);
      int prevMonth = prevTimeC.get(Calendar.MONTH);
      int prevDay = prevTimeC.get(Calendar.DATE);


      int timeStamp = _getTimeAt(position);
      // The previous row's Calendar is reused, which is safe only because its year, month and day
      // were read just above.
      Calendar now = prevTimeC;
      now.setTimeInMillis(timeStamp * 1000L);

      final int year = now.get(Calendar.YEAR);
      final int month = now.get(Calendar.MONTH);
      final int day = now.get(Calendar.DATE);

      if (isPlaceholderTime(timeStamp)) {
        // 特定日期(1388505600)显示为空字符串
        holder.monthTextView.setText("");
        holder.dayMonthTextView.setText("");
      } else {
        holder.monthTextView.setText(String.format("%d月", month+1));
        holder.dayMonthTextView.setText(String.format("%02d", day));
      }

      // Same day as the row above: the badge keeps its space but is hidden, and the extra height
      // and separator are hidden too; a new day shows all three.
      if (prevYear == year && prevMonth == month && prevDay == day) {
        holder.dateGroup.setVisibility(View.INVISIBLE);
        holder.leadingGroupExtraHeight.setVisibility(View.GONE);
        holder.leadingGroupLine.setVisibility(View.INVISIBLE);
      } else {
        holder.dateGroup.setVisibility(View.VISIBLE);
        holder.leadingGroupExtraHeight.setVisibility(View.VISIBLE);
        holder.leadingGroupLine.setVisibility(View.VISIBLE);
      }
    }

    // Only the expanded row shows its explanation group.
    if (position == this.expandedPosition) {
      holder.explanationGroup.setVisibility(View.VISIBLE);
    } else {
      holder.explanationGroup.setVisibility(View.GONE);
    }


    // In select mode the tag marks selected rows; unselected ones stay hidden by the reset above.
    if (selectMode) {
      holder.collectTagImageView.setVisibility(View.INVISIBLE);

      if (selectedPositions.get(position)) {
        holder.collectTagImageView.setVisibility(View.VISIBLE);
      }
    }


    // Word and decrypted explanation are read from the notebook at this position on every bind.
    String wordText = notebook.ReadWord(position);
    String explanationText = notebook.ReadDecryptExplain(position);

    // The word is split into a kana part and a kanji part; how the kanji part compares with the
    // whole word picks one of the three display cases below.
    String kana = AppUtil.getWordKanaPart(wordText);
    String exp = AppUtil.getWordKanjiPart(wordText);

    // ---- 音调显示处理 ----
    String garret = StudyHolder.getToneLib().ReadTone(wordText);
    if (TextUtils.isEmpty(garret)) {
      // 无数据 -> 隐藏音调容器
      holder.wordToneContainer.setVisibility(View.GONE);
    } else {
      // 有数据：解析音调
      int[] tones = AppUtil.parseToneColors(garret, 0);
      if (tones.length == 0) {
        // 解析为空则隐藏
        holder.wordToneContainer.setVisibility(View.GONE);
      } else if (tones.length == 1) {
        holder.wordToneContainer.setVisibility(View.VISIBLE);
        holder.wordToneOne.setVisibility(View.VISIBLE);
        holder.wordToneTwo.setVisibility(View.GONE);
        holder.wordToneOne.setImageResource(tones[0]);
      } else {
        holder.wordToneContainer.setVisibility(View.VISIBLE);
        holder.wordToneOne.setVisibility(View.VISIBLE);
        holder.wordToneTwo.setVisibility(View.VISIBLE);
        holder.wordToneOne.setImageResource(tones[0]);
        holder.wordToneTwo.setImageResource(tones[1]);
      }
    }

// 默认隐藏注音视图
    holder.wordFuriganaView.setVisibility(View.GONE);

// 情况1：汉字部分等于整词（无需注音）
    if (exp.equals(wordText)) {
      holder.smallAboveTextView.setVisibility(View.GONE);
      holder.wordTextView.setVisibility(View.VISIBLE);
      holder.wordFuriganaView.setVisibility(View.GONE);
      holder.wordTextView.setText(kana);
      holder.explanationTextView.setText(explanationText);

      // 无注音时音调不需要下移
      if (holder.wordToneContainer.getVisibility() == View.VISIBLE) {
        LinearLayout.LayoutParams p =
                (LinearLayout.LayoutParams) holder.wordToneContainer.getLayoutParams();
        // Resets a top margin that a furigana row may have left on this recycled view.
        p.topMargin = 0;
        holder.wordToneContainer.setLayoutParams(p);
      }
    }
    // 情况2：整词汉字（显示注音）
    else if (!AppUtil.isLettersOnly(exp)) {
      holder.smallAboveTextView.setVisibility(View.GONE);
      holder.wordTextView.setVisibility(View.GONE);
      holder.wordFuriganaView.setVisibility(View.VISIBLE);

      // 主字号与注音字号之比
      final int sizeRatio = (int) (activity.getResources().getDimension(R.dimen.zz_material_display1_34)
              / activity.getResources().getDimension(R.dimen.zz_material_display0_16));

      // 构造 furigana 标记文本
      String furiganaMarkup = FuriganaUtils.buildFuriganaWithWeight(sizeRatio, kana, exp);

      // 兜底：若标记为空或无效，回退为"整词 rb + 整词 rt"
      if (TextUtils.isEmpty(furiganaMarkup)
              || !FuriganaUtils.isValidFuriganaMarkup(furiganaMarkup)) {
        furiganaMarkup = "{" + exp + ";" + kana + "}";
      }

      // The hidden word text view still supplies the base paint, so the furigana view renders the
      // word in the same font and size.
      TextPaint basePaint = holder.wordTextView.getPaint();
      // 不设置高亮索引（-1, -1）
      holder.wordFuriganaView.setMarkedText(basePaint, furiganaMarkup, -1, -1);

      // 把音调整体下移：距离 = 注音层高度的一半
      if (holder.wordToneContainer.getVisibility() == View.VISIBLE) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) holder.wordToneContainer.getLayoutParams();
        // Example: a furigana layer 15 px tall gives Math.round(7.5) = 8 px of top margin.
        p.topMargin = Math.round(holder.wordFuriganaView.getFuriganaHeight() / 2f);
        holder.wordToneContainer.setLayoutParams(p);
      }
    }
    // 情况3：纯字母（用 smallAboveTextView 显示 exp）
    else {
      holder.smallAboveTextView.setVisibility(View.VISIBLE);
      holder.wordTextView.setVisibility(View.VISIBLE);
      holder.wordFuriganaView.setVisibility(View.GONE);
      
      holder.smallAboveTextView.setText(exp);
      holder.wordTextView.setText(kana);
      
      // 隐藏音调
      holder.wordToneContainer.setVisibility(View.GONE);
    }
    // Set again for every case; cases 2 and 3 get their explanation only here.
    holder.explanationTextView.setText(explanationText);

    // 例句显示逻辑：默认隐藏，仅展开项显示
    holder.sentenceGroup.setVisibility(View.GONE);
    if (position == this.expandedPosition) {
      // A null result, or a sentence that is empty or exactly "=", leaves the sentence group
      // hidden; otherwise index 0 is used as the sentence and index 1 as its translation.
      String[] information = DictionaryHolder.lookupExplain(wordText);
      
      if (information != null) {
        final String sentence = information[0];
        final String translation = information[1];

        if (sentence.length() > 0 && !sentence.equals("=")) {
          holder.sentenceGroup.setVisibility(View.VISIBLE);
          holder.sentenceTranslationTextView.setText(translation);

          // 尝试加载句子注音
          String sentenceFuriganaRaw = ExpEncodeHolder.lookupSentence(sentence);
          
          if (!TextUtils.isEmpty(sentenceFuriganaRaw) && FuriganaUtils.isValidFuriganaMarkup(sentenceFuriganaRaw)) {
            // 有注音数据：使用 SentenceFuriganaView 显示
            holder.sentenceTextView.setVisibility(View.GONE);
            holder.sentenceFuriganaView.setVisibility(View.VISIBLE);

            // 规范化注音文本
            String normalizedMarkup = FuriganaUtils.normalizeFurigana(sentenceFuriganaRaw);
            
            TextPaint sentencePaint = holder.sentenceTextView.getPaint();
            
            // 查找高亮范围
            int[] highlightRange = FuriganaUtils.findHighlightRange(kana, exp, sentence, sentenceFuriganaRaw);
            
            // 如果标准化后的markup有效，使用它；否则降级到原始文本渲染
            if (FuriganaUtils.isValidFuriganaMarkup(normalizedMarkup)) {
              // 设置注音文本并高亮
              holder.sentenceFuriganaView.setMarkedText(sentencePaint, normalizedMarkup, 
                      highlightRange[0], highlightRange[1]);
            } else {
              // 降级：使用原始 markup 渲染
              holder.sentenceFuriganaView.setMarkedText(sentencePaint, sentenceFuriganaRaw, 
                      highlightRange[0], highlightRange[1]);
            }
            
            // 按注音高度调整 label_sentence 和 ic_sound 的顶部间距
            final int furiganaHeightPx = (int) holder.sentenceFuriganaView.getFuriganaHeight();
            
            // 调整 label_sentence 顶部间距（注音高度）
            LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // SDK 14+ 多加 1px
                labelParams.topMargin = furiganaHeightPx + 1;
            } else {
                labelParams.topMargin = furiganaHeightPx;
            }
            holder.labelSentence.setLayoutParams(labelParams);
            
            // 调整 ic_sound 顶部间距（注音高度 + 原有边距）
            LinearLayout.LayoutParams soundParams = (LinearLayout.LayoutParams) holder.iconSentenceSound.getLayoutParams();
            int originalSoundMargin = (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
            // Example: a base margin of 4 px plus 14 px of furigana gives 18 px.
            soundParams.topMargin = originalSoundMargin + furiganaHeightPx;
            holder.iconSentenceSound.setLayoutParams(soundParams);
          } else {
            // 无注音数据：使用 TextView 显示（带高亮）
            holder.sentenceTextView.setVisibility(View.VISIBLE);
            holder.sentenceFuriganaView.setVisibility(View.GONE);
            
            // 重置 label_sentence 和 ic_sound 的 topMargin 到原始位置
            LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) holder.labelSentence.getLayoutParams();
            labelParams.topMargin = 0;
            holder.labelSentence.setLayoutParams(labelParams);
            
            LinearLayout.LayoutParams soundParams = (LinearLayout.LayoutParams) holder.iconSentenceSound.getLayoutParams();
            soundParams.topMargin = (int) activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
            holder.iconSentenceSound.setLayoutParams(soundParams);
            
            // highlightWord's result is parsed as HTML. The deprecated fromHtml overload is
            // why getView suppresses deprecation warnings.
            holder.sentenceTextView
                    .setText(Html.fromHtml(AppUtil.highlightWord(kana, exp, sentence)));
          }

          // A new listener is set on each bind and captures this row's sentence, so a tap plays
          // that sentence once.
          holder.sentenceGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              VocabListHolder.getInstance().playOnce(sentence);
            }
          });


        }
      }
    }

    return view;
  }

  /**
   * Same extraction as the bulk actions, highest position first, without changing the selection.
   */
  public ArrayList<Integer> getSelectedPositions() {
    ArrayList<Integer> currentSelections = new ArrayList<Integer>();
    SparseBooleanArray positions = getSelection();

    for (int i = positions.size() - 1; i >= 0; --i) {
      if (positions.valueAt(i) == true) {
        currentSelections.add(positions.keyAt(i));
      }
    }
    return currentSelections;
  }

  public void clearSelection() {
    // The array is replaced rather than emptied, and the list is redrawn so every tag image
    // updates.
    selectedPositions = new SparseBooleanArray();
    this.notifyDataSetChanged();
  }

  public void setSelected(int position, boolean selected) {
    if (selected) {
      // Deselecting deletes the key rather than storing false; either way the list is redrawn.
      selectedPositions.put(position, selected);
    } else {
      selectedPositions.delete(position);
    }

    this.notifyDataSetChanged();
  }

  public void setNoteBook(NoteBook nb) {
    // Only swaps the reference; no refresh is triggered here.
    notebook = nb;
  }

  public void setDisplayMode(int mode) {
    // Any other value is ignored and the current mode stays.
    if (mode == 0 ||
            mode == 1 ||
            mode == 2) {
      this.displayMode = mode;
    }
  }

  /**
   * Same flow as collectSelected, but reports through onItemsRemoved.
   */
  public void uncollectSelected() {
    ArrayList<Integer> currentSelections = new ArrayList<Integer>();

    SparseBooleanArray positions = getSelection();

    for (int i = positions.size() - 1; i >= 0; --i) {
      if (positions.valueAt(i) == true) {
        currentSelections.add(positions.keyAt(i));
      }
    }

    // Same gathering as collectSelected, highest position first, but reported through
    // onItemsRemoved.
    if (listener != null) {
      listener.onItemsRemoved(currentSelections);
    }

    resetExpandedPosition();
    clearSelection();
  }

  public void toggleSelected(int position) {
    // A position with no entry reads as false, so the first toggle selects it.
    setSelected(position, !selectedPositions.get(position));
  }

  /**
   * 检查时间戳是否为特定的占位时间（2014年1月1日 00:00:00 UTC+8）
   * @param timeStamp 时间戳（秒）
   * @return true 如果是1388505600对应的时间
   */
  private boolean isPlaceholderTime(int timeStamp) {
    return timeStamp == 1388505600;
  }
}
