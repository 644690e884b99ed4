/*
 * Adapts NoteBook entries to list rows, one per position up to ShowSize. Each row shows a lesson
 * header where the lesson changes, the word with a furigana view or a small reading, tone icons
 * and the explanation. The single expanded row also shows a dictionary example sentence, which
 * plays when tapped. Checked positions live in a SparseBooleanArray that holds only true entries.
 * submitSelection and submitRemoval turn those entries into a position list for the listener, then
 * clear both selection and expansion. setNoteBook must be called before the list first asks for
 * the count or for views, since every binding reads noteBook.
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
import java.util.Locale;

public class WordListAdapter2 extends SelectableListAdapter
{
    private LayoutInflater inflater;
    public boolean selectionMode;
    /**
     * -1 matches no position, so no row is expanded; getView shows the explanation group and the
     * sentence only for the row whose position equals this value.
     */
    public int expandedPosition;
    private SparseBooleanArray checkedItems;
    private Activity activity;
    private NoteBook noteBook;

    public WordListAdapter2(Activity activity, ListView listView)
    {
        inflater = LayoutInflater.from(activity);
        selectionMode = false;
        expandedPosition = -1;
        checkedItems = new SparseBooleanArray();
        this.activity = activity;
    }

    private void clearExpandedPosition()
    {
        expandedPosition = -1;
    }

    /**
     * Because setItemChecked deletes unchecked positions, every stored value is true; walking
     * indices from the end yields positions in descending order, since SparseBooleanArray keeps
     * its keys ascending.
     */
    public void submitSelection()
    {
        ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
        SparseBooleanArray checkedItems = getCheckedItems();
        for (int i = checkedItems.size() - 1; i >= 0; i--)
        {
            if (checkedItems.valueAt(i))
            {
                selectedPositions.add(checkedItems.keyAt(i));
            }
        }
        // Without a listener, the selection is simply discarded by the clearing below.
        if (listener != null)
        {
            listener.onItemsSelected(selectedPositions);
        }
        clearExpandedPosition();
        // Replaces the checked map and calls notifyDataSetChanged, so visible rows redraw without
        // check tags.
        clearSelection();
    }

    /**
     * This equals the number of checked positions only because unchecked ones are deleted rather
     * than stored as false.
     */
    public int getSelectedCount()
    {
        return checkedItems.size();
    }

    public SparseBooleanArray getCheckedItems()
    {
        return checkedItems;
    }

    /**
     * Same descending walk as submitSelection, but the selection is left in place; the ids are
     * list positions, matching getItemId.
     */
    public ArrayList<Integer> getSelectedIds()
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        SparseBooleanArray checkedItems = getCheckedItems();
        for (int i = checkedItems.size() - 1; i >= 0; i--)
        {
            if (checkedItems.valueAt(i))
            {
               ids.add(checkedItems.keyAt(i));
            }
        }
        return ids;
    }

    @Override
    public int getCount()
    {
        // Dereferences noteBook, so setNoteBook must come first.
        return noteBook.ShowSize();
    }

    @Override
    public Object getItem(int position)
    {
        // Rows are identified by position alone; the data itself is read from noteBook in getView.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View view;
        // New rows inflate the layout once and cache their child lookups in a ViewHolder kept as
        // the view's tag; recycled rows reuse that holder, so every view state below must be set
        // again on each bind.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.li_video_word_item, parent, false);
            holder.dateGroup = (ViewGroup)view.findViewById(R.id.dateGroup);
            holder.stageNameTextView = (TextView)view.findViewById(R.id.stageNameTextView);
            holder.smallAboveTextView = (TextView)view.findViewById(R.id.smallAboveTextView);
            holder.wordTextView = (TextView)view.findViewById(R.id.wordTextView);
            holder.explanationTextView = (TextView)view.findViewById(R.id.explanationTextView);
            holder.explanationGroup = (ViewGroup)view.findViewById(R.id.explanationGroup);
            holder.collectTagImageView = (ImageView)view.findViewById(R.id.collectTagImageView);
            holder.sentenceGroup = (ViewGroup)view.findViewById(R.id.sentenceGroup);
            holder.sentenceTextView = (TextView)view.findViewById(R.id.sentenceTextView);
            holder.sentenceTranslationTextView = (TextView)view.findViewById(R.id.sentenceTranslationTextView);
            holder.wordFuriganaView = (FuriganaView)view.findViewById(R.id.word_furiganaView);
            holder.sentenceFuriganaView = (SentenceFuriganaView)view.findViewById(R.id.sentence_furiganaView);
            holder.labelSentenceTextView = (TextView)view.findViewById(R.id.label_sentence);
            holder.soundIconImageView = (ImageView)view.findViewById(R.id.icon_sentence_sound);
            holder.toneContainer = (LinearLayout)view.findViewById(R.id.word_toneContainer);
            holder.toneOneImageView = (ImageView)view.findViewById(R.id.word_toneOne);
            holder.toneTwoImageView = (ImageView)view.findViewById(R.id.word_toneTwo);
            holder.leadingGroupExtraHeight = view.findViewById(R.id.leadingGroupExtraHeight);
            holder.leadingGroupLine = view.findViewById(R.id.leadingGroupLine);

            AppUtil.setTextLocaleSafe(holder.wordTextView, Locale.JAPANESE);
            AppUtil.setTextLocaleSafe(holder.smallAboveTextView, Locale.JAPANESE);
            AppUtil.setTextLocaleSafe(holder.sentenceTextView, Locale.JAPANESE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        boolean firstChild;
        if (position == 0) {
            firstChild = true;
        } else {
            firstChild = false;
        }

        // Reset to defaults because a recycled row may still show the header line, extra height or
        // check tag of its previous position.
        holder.leadingGroupExtraHeight.setVisibility(View.GONE);
        holder.collectTagImageView.setVisibility(View.INVISIBLE);
        holder.leadingGroupLine.setVisibility(View.INVISIBLE);

        // date group
        if (firstChild) {
            holder.dateGroup.setVisibility(View.VISIBLE);
        } else {
            holder.dateGroup.setVisibility(View.INVISIBLE);
        }

        // update the top date group and the children within
        int nLesson = noteBook.ReadLesson(position);
        String lessonName = noteBook.ScheduleLessonName(nLesson);
        int lessonNameLength = lessonName.length();
        // Inserts a break before the last character, then one after the first; the end insert goes
        // first so index 1 still points after the first character. E.g. "ABCD" becomes "ABC\nD",
        // then "A\nBC\nD".
        if (lessonNameLength >= 3) {
            StringBuffer sb = new StringBuffer(lessonName);
            lessonName = sb.insert(lessonNameLength - 1, "\n")
                    .insert(1, "\n").toString();
            holder.stageNameTextView.setText(lessonName);
        } else {
            holder.stageNameTextView.setText(lessonName);
        }

        if (firstChild) {
            // First child of the list
            Calendar cal = Calendar.getInstance();
            long lTimestamp = noteBook.ReadAnyTimeT(position);
            lTimestamp = lTimestamp * 1000;
            cal.setTimeInMillis(lTimestamp);

            holder.dateGroup.setVisibility(View.VISIBLE);
        } else {
            // A header shows only where the lesson differs from the previous row's; position 0
            // always gets one, without the extra height and line.
            int lastLesson = noteBook.ReadLesson(position-1);
            int currentLesson = noteBook.ReadLesson(position);

            if (lastLesson == currentLesson) {
                // This current child and the previous one is in the same lesson
                // Make sure the dateGroup is INVISIBLE for this view
                holder.dateGroup.setVisibility(View.INVISIBLE);
                holder.leadingGroupExtraHeight.setVisibility(View.GONE);
                holder.leadingGroupLine.setVisibility(View.INVISIBLE);
            } else {
                // The starting point of a new lesson
                holder.dateGroup.setVisibility(View.VISIBLE);
                holder.leadingGroupExtraHeight.setVisibility(View.VISIBLE);
                holder.leadingGroupLine.setVisibility(View.VISIBLE);
            }
        }

        // explanation group
        if (position == expandedPosition) {
            holder.explanationGroup.setVisibility(View.VISIBLE);
        } else {
            holder.explanationGroup.setVisibility(View.GONE);
        }

        // Outside selection mode the tag stays invisible from the reset above; inside it, the tag
        // shows only for positions present in checkedItems.
        if (selectionMode) {
            holder.collectTagImageView.setVisibility(View.INVISIBLE);
            if (checkedItems.get(position)) {
                holder.collectTagImageView.setVisibility(View.VISIBLE);
            }
        }

        // Update word info
        String word = noteBook.ReadWord(position);
        String explanation = noteBook.ReadDecryptExplain(position);

        String wordLeft = AppUtil.getWordKanaPart(word);
        String wordRight = AppUtil.getWordKanjiPart(word);
        String tone = StudyHolder.getToneLib().ReadTone(word);

        // An empty tone, or one that parses to no colors, hides the container. One entry shows one
        // image; two or more show the first two and ignore the rest. The parsed values are used as
        // drawable resource ids.
        if (TextUtils.isEmpty(tone))
        {
            holder.toneContainer.setVisibility(View.GONE);
        }
        else {
            int[] toneColors = AppUtil.parseToneColors(tone, 0);
            if (toneColors.length == 0)
            {
                holder.toneContainer.setVisibility(View.GONE);
            }
            else if (toneColors.length == 1)
            {
                holder.toneContainer.setVisibility(View.VISIBLE);
                holder.toneOneImageView.setVisibility(View.VISIBLE);
                holder.toneTwoImageView.setVisibility(View.GONE);
                holder.toneOneImageView.setImageResource(toneColors[0]);
            }
            else
            {
                holder.toneContainer.setVisibility(View.VISIBLE);
                holder.toneOneImageView.setVisibility(View.VISIBLE);
                holder.toneTwoImageView.setVisibility(View.VISIBLE);
                holder.toneOneImageView.setImageResource(toneColors[0]);
                holder.toneTwoImageView.setImageResource(toneColors[1]);
            }
        }

        holder.wordTextView.setText(wordLeft);
        holder.wordFuriganaView.setVisibility(View.GONE);
        // When the kanji part equals the whole word, wordLeft is shown as plain text with no
        // reading above it.
        if (wordRight.equals(word))
        {
            // pure Kana word
            holder.smallAboveTextView.setVisibility(View.GONE);
            holder.wordTextView.setVisibility(View.VISIBLE);
            holder.wordFuriganaView.setVisibility(View.GONE);
            holder.wordTextView.setText(wordLeft);
            holder.explanationTextView.setText(explanation);

            if (holder.toneContainer.getVisibility() == View.VISIBLE)
            {
                LinearLayout.LayoutParams ps = (LinearLayout.LayoutParams)holder.toneContainer.getLayoutParams();
                // Reset because a recycled row may carry the furigana offset set in the branch
                // below.
                ps.topMargin = 0;
                holder.toneContainer.setLayoutParams(ps);
            }
        }
        else
        {
            // A wordRight that is not letters only is drawn with furigana markup; a letters-only
            // one goes into the small text above the word instead.
            if (!AppUtil.isLettersOnly(wordRight))
            {
                // Kanji word, use FuriganaView

                holder.smallAboveTextView.setVisibility(View.GONE);
                holder.wordTextView.setVisibility(View.GONE);
                holder.wordFuriganaView.setVisibility(View.VISIBLE);

                // The ratio of the two dimensions is truncated to int and passed as the weight to
                // buildFuriganaWithWeight; e.g. a ratio of 2.125 becomes 2.
                float scaling = activity.getResources().getDimension(R.dimen.zz_material_display1_34)
                            / activity.getResources().getDimension(R.dimen.zz_material_display0_16);
                String marked = FuriganaUtils.buildFuriganaWithWeight(
                        (int)scaling, wordLeft, wordRight);
                if (TextUtils.isEmpty(marked)
                        || !FuriganaUtils.isValidFuriganaMarkup(marked))
                {
                    // Fallback markup, used when the builder returns nothing or something invalid;
                    // it puts wordRight first and wordLeft second inside braces.
                    marked = "{" + wordRight + ";" + wordLeft + "}";
                }

                // The hidden TextView's paint is reused so the furigana view draws with the same
                // text size and style.
                TextPaint textPaint = holder.wordTextView.getPaint();
                holder.wordFuriganaView.setMarkedText(textPaint, marked, -1, -1);
                if (holder.toneContainer.getVisibility() == View.VISIBLE)
                {
                    LinearLayout.LayoutParams ps = (LinearLayout.LayoutParams)holder.toneContainer.getLayoutParams();
                    // Offsets the tone icons by half the furigana height; e.g. 20px of furigana
                    // gives a 10px top margin.
                    ps.topMargin = Math.round(holder.wordFuriganaView.getFuriganaHeight()/2.0f);
                    holder.toneContainer.setLayoutParams(ps);
                }
            }
            else
            {
                // Letters-only reading, shown in the small text above the word
                holder.smallAboveTextView.setVisibility(View.VISIBLE);
                holder.wordTextView.setVisibility(View.VISIBLE);
                holder.wordFuriganaView.setVisibility(View.GONE);
                holder.smallAboveTextView.setText(wordRight);
                holder.wordTextView.setText(wordLeft);
                // Tone icons are hidden in this layout even if a tone was found above.
                holder.toneContainer.setVisibility(View.GONE);
            }
            holder.explanationTextView.setText(explanation);
        }

        // Hidden by default so a recycled row does not keep a previous sentence; only the expanded
        // row can show it.
        holder.sentenceGroup.setVisibility(View.GONE);
        if (position == expandedPosition)
        {
            String[] exp = DictionaryHolder.lookupExplain(word);
            if (exp != null)
            {
                final String first = exp[0];
                String second = exp[1];
                // exp[0] is the example sentence and exp[1] its translation; an empty sentence or
                // "=" leaves the group hidden.
                if (first.length() > 0 && !first.equals("="))
                {
                    holder.sentenceGroup.setVisibility(View.VISIBLE);
                    holder.sentenceTranslationTextView.setText(second);

                    String sentenceMarked = null;
                    sentenceMarked = ExpEncodeHolder.lookupSentence(first);
                    // Without valid furigana markup, the sentence is shown as HTML built by
                    // highlightWord; the label and sound icon margins are reset because a recycled
                    // row may hold furigana offsets.
                    if (sentenceMarked == null || sentenceMarked.isEmpty()
                            || !FuriganaUtils.isValidFuriganaMarkup(sentenceMarked))
                    {
                        holder.sentenceTextView.setVisibility(View.VISIBLE);
                        holder.sentenceFuriganaView.setVisibility(View.GONE);
                        String s = AppUtil.highlightWord(wordLeft, wordRight, first);
                        LinearLayout.LayoutParams ps = (LinearLayout.LayoutParams)holder.labelSentenceTextView.getLayoutParams();
                        ps.topMargin = 0;
                        holder.labelSentenceTextView.setLayoutParams(ps);
                        ps = (LinearLayout.LayoutParams)holder.soundIconImageView.getLayoutParams();
                        ps.topMargin = (int)activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top);
                        holder.soundIconImageView.setLayoutParams(ps);
                        holder.sentenceTextView.setText(Html.fromHtml(s));
                    }
                    else
                    {
                        holder.sentenceTextView.setVisibility(View.GONE);
                        holder.sentenceFuriganaView.setVisibility(View.VISIBLE);

                        String normalizedMarked = FuriganaUtils.normalizeFurigana(sentenceMarked);
                        TextPaint textPaint = holder.sentenceTextView.getPaint();
                        // The highlight range is computed against the raw markup, even when the
                        // normalized form is the one displayed.
                        int[] range = FuriganaUtils.findHighlightRange(wordLeft, wordRight, first, sentenceMarked);
                        int start = range[0];
                        int end = range[1];
                        // Normalized markup is used when it validates; otherwise the raw markup,
                        // already checked as valid above, is shown.
                        if (FuriganaUtils.isValidFuriganaMarkup(normalizedMarked))
                        {
                            holder.sentenceFuriganaView.setMarkedText(textPaint, normalizedMarked, start, end);
                        }
                        else
                        {
                            holder.sentenceFuriganaView.setMarkedText(textPaint, sentenceMarked, start, end);
                        }

                        int furiganaHeight = (int)holder.sentenceFuriganaView.getFuriganaHeight();

                        LinearLayout.LayoutParams ps = (LinearLayout.LayoutParams)holder.labelSentenceTextView.getLayoutParams();
                        // The label is moved below the furigana line, with one extra pixel on API
                        // 14 and later; the sound icon gets its base margin plus the same height.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                        {
                            ps.topMargin = furiganaHeight + 1;
                        }
                        else
                        {
                            ps.topMargin = furiganaHeight;
                        }
                        holder.labelSentenceTextView.setLayoutParams(ps);

                        ps = (LinearLayout.LayoutParams)holder.soundIconImageView.getLayoutParams();
                        ps.topMargin = (int)activity.getResources().getDimension(R.dimen.wordList_ic_sound_margin_top) + furiganaHeight;
                        holder.soundIconImageView.setLayoutParams(ps);
                    }

                    // A new listener is set on every bind, so a recycled row always plays the
                    // sentence for its current word.
                    holder.sentenceGroup.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // first is final so the anonymous listener can capture it.
                            VocabListHolder.getInstance().playOnce(first);
                        }
                    });
                }
            }
        }
        return view;
    }

    /**
     * A new array rather than clear(), so a reference previously returned by getCheckedItems keeps
     * its old contents.
     */
    public void clearSelection()
    {
        checkedItems = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Sets the checked state of the specified position.

     * @param position The item whose checked state is to be checked
     * @param value The new checked state for the item
     */
    public void setItemChecked(int position, boolean value)
    {

        // Unchecking deletes the key instead of storing false, which keeps getSelectedCount equal
        // to the number of checked rows.
        if (value) {
            checkedItems.put(position, value);
        } else {
            checkedItems.delete(position);
        }

        // Rebinds the visible rows so their check tags update.
        notifyDataSetChanged();
    }

    public void setNoteBook(NoteBook nb)
    {
        noteBook = nb;
    }

    /**
     * Mirrors submitSelection but reports through onItemsRemoved; because positions arrive in
     * descending order, removing them one at a time by index leaves the remaining positions valid.
     */
    public void submitRemoval()
    {
        ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
        SparseBooleanArray checkedItems = getCheckedItems();
        for (int i = checkedItems.size() - 1; i >= 0; i--)
        {
            if (checkedItems.valueAt(i))
            {
                selectedPositions.add(checkedItems.keyAt(i));
            }
        }
        if (listener != null)
        {
            listener.onItemsRemoved(selectedPositions);
        }
        clearExpandedPosition();
        clearSelection();
    }

    public void toggleItemChecked(int position)
    {
        // get returns false for an absent position, so the first toggle checks it.
        setItemChecked(position, !checkedItems.get(position));
    }

    /**
     * Child views looked up once at inflation and reused on every later bind of the same row view.
     */
    private class ViewHolder {
        ViewGroup dateGroup;
        ImageView collectTagImageView;
        ViewGroup sentenceGroup;
        TextView sentenceTextView;
        TextView sentenceTranslationTextView;
        TextView stageNameTextView;
        TextView smallAboveTextView;
        TextView wordTextView;
        TextView explanationTextView;
        ViewGroup explanationGroup;
        FuriganaView wordFuriganaView;
        SentenceFuriganaView sentenceFuriganaView;
        TextView labelSentenceTextView;
        ImageView soundIconImageView;
        LinearLayout toneContainer;
        ImageView toneOneImageView;
        ImageView toneTwoImageView;
        View leadingGroupExtraHeight;
        View leadingGroupLine;
    }
}
