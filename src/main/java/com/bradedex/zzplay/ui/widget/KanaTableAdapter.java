/*
 * Feeds a RecyclerView with a kana chart in four sticky-header sections, where each kana row
 * spreads over one list item per visible line: the kana line, the alternate line and the romaji
 * line. The constructor builds the rows through rows(), then rebuildItems() turns every adapter
 * position into a GridItem using section-start arithmetic that depends on how many lines are
 * shown. getItemViewType and the bind code read those items back. The show methods change which
 * lines are visible, and they must rebuild the items before notifying the view. Tapping a cell on
 * the kana or alternate line posts its text and romaji on the default EventBus.
 */
package com.bradedex.zzplay.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.module.handwriting.KanaDictionary;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;
import modules.stickyheaders.lib.RecyclerAdapter;

import java.util.ArrayList;

public class KanaTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, RecyclerAdapter {
    /**
     * Used only to get a LayoutInflater when creating row and header holders.
     */
    private Context context;

    /**
     * Filled once by init(). Each list's size times getColumnCount() fixes where the following
     * section begins.
     */
    private ArrayList<KanaRow> seionRows;
    private ArrayList<KanaRow> dakuonRows;
    private ArrayList<KanaRow> handakuonRows;
    private ArrayList<KanaRow> yoonRows;

    /**
     * One entry per adapter position, rebuilt whenever the visible lines change. Entries for title
     * bars carry no row.
     */
    private ArrayList<GridItem> gridItems;

    /**
     * View-type ids returned by getItemViewType: 0 is a column-title bar, 1 the kana line of a
     * row, 2 its alternate line, 3 its romaji line.
     */
    private final int viewTypeTitle = 0;
    private final int viewTypeRow = 1;
    private final int viewTypeRowAlt = 2;
    private final int viewTypeRomaji = 3;

    /**
     * Field initializers run before this body, so the three show flags, though declared further
     * down, are already true here. The first rebuild therefore lays out three items per kana row.
     */
    public KanaTableAdapter(Context context) {
        this.context = context;
        init();
        rebuildItems();
    }

    /**
     * The rows of each section, one string a row. The alternate line shows each kana's related
     * katakana and the romaji line its romaji (both from KanaDictionary); the romaji is also the
     * cell's audio tag.
     */
    private void init() {
        seionRows = rows("あいうえお", "かきくけこ", "さしすせそ", "たちつてと", "なにぬねの", "はひふへほ",
                "まみむめも", "やゆよ", "らりるれろ", "わをん");
        dakuonRows = rows("がぎぐげご", "ざじずぜぞ", "だぢづでど", "ばびぶべぼ");
        handakuonRows = rows("ぱぴぷぺぽ");
        yoonRows = rows("きゃきゅきょ", "しゃしゅしょ", "ちゃちゅちょ", "にゃにゅにょ", "ひゃひゅひょ", "みゃみゅみょ",
                "りゃりゅりょ", "ぎゃぎゅぎょ", "じゃじゅじょ", "びゃびゅびょ", "ぴゃぴゅぴょ");
    }

    /**
     * Turns each string into a KanaRow with one cell per kana, looking each cell up in
     * KanaDictionary. The row title is the first cell's kana and its alternate text, each followed
     * by 行 and joined by a newline, which the bind code later splits on or strips. Every row needs
     * at least three cells, since binding reads cells 0 to 2 unconditionally. わをん, やゆよ and the
     * yoon rows have three cells; the rest have five.
     */
    private static ArrayList<KanaRow> rows(String... lines) {
        ArrayList<KanaRow> rows = new ArrayList<>();
        for (String line : lines) {
            KanaRow row = new KanaRow();
            row.cells = new ArrayList<>();
            for (int i = 0; i < line.length(); i++) {
                // A small ゃゅょ belongs to the kana before it.
                int end = i + 1 < line.length() && "ゃゅょ".indexOf(line.charAt(i + 1)) >= 0 ? i + 2 : i + 1;
                KanaCell cell = new KanaCell();
                cell.kanaText = line.substring(i, end);
                KanaDictionary.KanaEntry entry = KanaDictionary.getInstance().findKana(cell.kanaText);
                cell.romajiText = entry.related;
                cell.audioTag = entry.romaji;
                row.cells.add(cell);
                // Steps past a small kana just taken, so the loop's ++ lands on the next cell. For
                // きゃきゅきょ, i=0 takes きゃ (end 2), i becomes 1 and then 2, and きゅ is taken next,
                // giving three cells.
                i = end - 1;
            }
            KanaCell first = row.cells.get(0);
            row.title = first.kanaText + "行\n" + first.romajiText + "行";
            rows.add(row);
        }
        return rows;
    }

    /**
     * Position 0 is the column-title bar above seion, so seion rows start at 1.
     */
    private int getSeionSectionStart() {
        return 1;
    }
    /**
     * Skips the seion rows plus one extra position for the column-title bar that heads the dakuon
     * section. With all three lines shown: 1 + 10*3 + 1 = 32, and the bar sits at 31.
     */
    private int getDakuonSectionStart() {
        return getSeionSectionStart() +
                seionRows.size() * getColumnCount() + 1;
    }
    /**
     * No title bar separates dakuon from handakuon, so handakuon follows directly: 32 + 4*3 = 44
     * with three lines.
     */
    private int getHandakuonSectionStart() {
        return getDakuonSectionStart() +
                dakuonRows.size() * getColumnCount();
    }
    /**
     * Adds one position for the three-column yoon title bar: 44 + 1*3 + 1 = 48, with the bar at
     * 47.
     */
    private int getYoonSectionStart() {
        return getHandakuonSectionStart() +
                handakuonRows.size() * getColumnCount() + 1;
    }

    /**
     * Computed fresh from the flags on each call: 48 + 11*3 = 81 with all lines shown. With one
     * line it is 18 + 11 = 29, since the section starts become 12, 16 and 18.
     */
    @Override
    public int getItemCount() {
        return getYoonSectionStart() +
                yoonRows.size() * getColumnCount();
    }

    /**
     * Must run after any change to the show flags and before notifyDataSetChanged. getItemCount
     * recomputes its count on each call, while getItemViewType and the bind code read this list,
     * so a stale list would disagree with the count.
     */
    private void rebuildItems() {
        if (gridItems == null) {
            gridItems = new ArrayList<>();
        } else {
            gridItems.clear();
        }

        int itemCount = getItemCount();
        for(int i = 0; i < itemCount; ++i) {
            gridItems.add(buildItem(i));
        }
    }

    /**
     * Finds the section for a position, then splits the offset from that section's start into a
     * row index (quotient) and a line slot (remainder); the slot picks the view type. For position
     * 35 with three lines, dakuon starts at 32, so 3/3 gives row 1 (the ざ row) and 3%3 gives slot
     * 0, the kana line.
     */
    private GridItem buildItem(int index) {
        GridItem item = new GridItem();
        // Seion band
        if (index < getSeionSectionStart()) {
            item.viewType = viewTypeTitle;
            return item;
        }
        else if (index < getDakuonSectionStart() - 1) {
            int rowIndex = (index - getSeionSectionStart()) / getColumnCount();
            int columnIndex = (index - getSeionSectionStart()) % getColumnCount();
            item.viewType = getColumnViewType(columnIndex);
            item.row = seionRows.get(rowIndex);
        }
        else if (index == getDakuonSectionStart() - 1) {
            item.viewType = viewTypeTitle;
            return item;
        }
        else if (index < getHandakuonSectionStart()) {
            int rowIndex = (index - getDakuonSectionStart()) / getColumnCount();
            int columnIndex = (index - getDakuonSectionStart()) % getColumnCount();
            item.viewType = getColumnViewType(columnIndex);
            item.row = dakuonRows.get(rowIndex);
        }
        else if (index < getYoonSectionStart() - 1) {
            int rowIndex = (index - getHandakuonSectionStart()) / getColumnCount();
            int columnIndex = (index - getHandakuonSectionStart()) % getColumnCount();
            item.viewType = getColumnViewType(columnIndex);
            item.row = handakuonRows.get(rowIndex);
        }
        else if (index == getYoonSectionStart() - 1) {
            item.viewType = viewTypeTitle;
            return item;
        }
        else {
            int rowIndex = (index - getYoonSectionStart()) / getColumnCount();
            int columnIndex = (index - getYoonSectionStart()) % getColumnCount();
            item.viewType = getColumnViewType(columnIndex);
            item.row = yoonRows.get(rowIndex);
        }

        return item;
    }

    /**
     * The kana and alternate lines share one layout; only the view type decides which text gets
     * bound into it.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeTitle) {
            return new ColumnTitleViewHolder(
                    LayoutInflater.from(context)
                            .inflate(R.layout.li_fifty_yin_column_title,
                                    parent, false));
        }
        else if (viewType == viewTypeRow || viewType == viewTypeRowAlt) {
            return new KanaViewHolder(
                    LayoutInflater.from(context)
                            .inflate(R.layout.li_fifty_yin_row_item,
                                    parent, false));
        } else if (viewType == viewTypeRomaji) {
            return new RomajiViewHolder(
                    LayoutInflater.from(context)
                            .inflate(R.layout.li_fifty_yin_row_item_romaji,
                                    parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The bars over seion and dakuon label five vowel columns, while the yoon bar labels three
        // and hides the last two. Both branches set visibility explicitly because a recycled
        // holder may come from the other kind of bar.
        if (holder instanceof ColumnTitleViewHolder) {
            ColumnTitleViewHolder titleViewHolder = (ColumnTitleViewHolder)holder;
            if (position == (getSeionSectionStart() - 1) ||
                    position == (getDakuonSectionStart() - 1)) {
                titleViewHolder.columnTextView0.setText("あ段");
                titleViewHolder.columnTextView1.setText("い段");
                titleViewHolder.columnTextView2.setText("う段");
                titleViewHolder.columnTextView3.setText("え段");
                titleViewHolder.columnTextView4.setText("お段");
                titleViewHolder.columnTextView3.setVisibility(View.VISIBLE);
                titleViewHolder.columnTextView4.setVisibility(View.VISIBLE);
                titleViewHolder.columnSeparateLine3.setVisibility(View.VISIBLE);
                titleViewHolder.columnSeparateLine4.setVisibility(View.VISIBLE);
            }
            else if (position == (getYoonSectionStart() - 1)) {
                titleViewHolder.columnTextView0.setText("や段");
                titleViewHolder.columnTextView1.setText("ゆ段");
                titleViewHolder.columnTextView2.setText("よ段");
                titleViewHolder.columnTextView3.setVisibility(View.GONE);
                titleViewHolder.columnTextView4.setVisibility(View.GONE);
                titleViewHolder.columnSeparateLine3.setVisibility(View.GONE);
                titleViewHolder.columnSeparateLine4.setVisibility(View.GONE);
            }
        }
        else if (holder instanceof KanaViewHolder) {
            KanaViewHolder viewHolder = (KanaViewHolder)holder;
            // Reads the stored GridItem instead of recomputing it, so the binding matches the last
            // rebuildItems() call.
            GridItem ose = gridItems.get(position);
            KanaRow row = ose.row;

            // Taps go to onClick, which reads the audio tag that each cell receives below.
            viewHolder.itemTextView0.setOnClickListener(this);
            viewHolder.itemTextView1.setOnClickListener(this);
            viewHolder.itemTextView2.setOnClickListener(this);
            viewHolder.itemTextView3.setOnClickListener(this);
            viewHolder.itemTextView4.setOnClickListener(this);

            // Row
            if (ose.viewType == viewTypeRow) {
                // When the alternate line follows, the kana line shows only the first half of the
                // title, pushed to the bottom, and drops its bottom line, so the label reads
                // across the two items as one. Otherwise the whole title is joined onto one
                // centered line.
                if (showSecondLine) {
                    viewHolder.bottomLineView.setVisibility(View.GONE);
                    String[] titles = row.title.split("\\n");
                    viewHolder.rowNameView.setText(titles[0]);
                    viewHolder.rowNameView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
                } else {
                    viewHolder.bottomLineView.setVisibility(View.VISIBLE);
                    viewHolder.rowNameView.setText(row.title.replace("\n", ""));
                    viewHolder.rowNameView.setGravity(Gravity.CENTER);
                }

                viewHolder.itemTextView0.setText(row.cells.get(0).kanaText);
                viewHolder.itemTextView0.setTag(row.cells.get(0).audioTag);
                viewHolder.itemTextView1.setText(row.cells.get(1).kanaText);
                viewHolder.itemTextView1.setTag(row.cells.get(1).audioTag);
                viewHolder.itemTextView2.setText(row.cells.get(2).kanaText);
                viewHolder.itemTextView2.setTag(row.cells.get(2).audioTag);

                // Five-cell rows show all columns, and shorter rows hide columns 3 and 4 with
                // their separators. Both branches are needed because a recycled holder would
                // otherwise carry the hidden state over to a five-cell row.
                if (row.cells.size() >= 5) {
                    viewHolder.itemTextView3.setText(row.cells.get(3).kanaText);
                    viewHolder.itemTextView3.setTag(row.cells.get(3).audioTag);
                    viewHolder.itemTextView4.setText(row.cells.get(4).kanaText);
                    viewHolder.itemTextView4.setTag(row.cells.get(4).audioTag);

                    viewHolder.itemTextView3.setVisibility(View.VISIBLE);
                    viewHolder.itemTextView4.setVisibility(View.VISIBLE);
                    viewHolder.itemSeparateLine3.setVisibility(View.VISIBLE);
                    viewHolder.itemSeparateLine4.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.itemTextView3.setVisibility(View.GONE);
                    viewHolder.itemTextView4.setVisibility(View.GONE);
                    viewHolder.itemSeparateLine3.setVisibility(View.GONE);
                    viewHolder.itemSeparateLine4.setVisibility(View.GONE);
                }
            }
            else {
                // RowAlt
                viewHolder.bottomLineView.setVisibility(View.VISIBLE);
                // Mirrors the kana line. When the kana line sits above, this item takes the second
                // half of the title, pushed to the top; when shown alone, it shows the whole
                // title.
                if (showFirstLine) {
                    String[] titles = row.title.split("\\n");
                    viewHolder.rowNameView.setText(titles[1]);
                    viewHolder.rowNameView.setGravity(Gravity.TOP | Gravity.CENTER);
                } else {
                    viewHolder.rowNameView.setText(row.title.replace("\n", ""));
                    viewHolder.rowNameView.setGravity(Gravity.CENTER);
                }

                // Shows each cell's romajiText but keeps the same audio tag as the kana line, so a
                // tap on either line posts the same key.
                viewHolder.itemTextView0.setText(row.cells.get(0).romajiText);
                viewHolder.itemTextView0.setTag(row.cells.get(0).audioTag);
                viewHolder.itemTextView1.setText(row.cells.get(1).romajiText);
                viewHolder.itemTextView1.setTag(row.cells.get(1).audioTag);
                viewHolder.itemTextView2.setText(row.cells.get(2).romajiText);
                viewHolder.itemTextView2.setTag(row.cells.get(2).audioTag);

                if (row.cells.size() >= 5) {
                    viewHolder.itemTextView3.setText(row.cells.get(3).romajiText);
                    viewHolder.itemTextView3.setTag(row.cells.get(3).audioTag);
                    viewHolder.itemTextView4.setText(row.cells.get(4).romajiText);
                    viewHolder.itemTextView4.setTag(row.cells.get(4).audioTag);

                    viewHolder.itemTextView3.setVisibility(View.VISIBLE);
                    viewHolder.itemTextView4.setVisibility(View.VISIBLE);
                    viewHolder.itemSeparateLine3.setVisibility(View.VISIBLE);
                    viewHolder.itemSeparateLine4.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.itemTextView3.setVisibility(View.GONE);
                    viewHolder.itemTextView4.setVisibility(View.GONE);
                    viewHolder.itemSeparateLine3.setVisibility(View.GONE);
                    viewHolder.itemSeparateLine4.setVisibility(View.GONE);
                }
            }
        }
        else if (holder instanceof RomajiViewHolder) {
            // Shows the audio tags themselves as text and sets no click listeners on its cells.
            RomajiViewHolder romajiViewHolder = (RomajiViewHolder)holder;
            GridItem ose = gridItems.get(position);
            KanaRow row = ose.row;

            romajiViewHolder.romajiTextView0.setText(row.cells.get(0).audioTag);
            romajiViewHolder.romajiTextView1.setText(row.cells.get(1).audioTag);
            romajiViewHolder.romajiTextView2.setText(row.cells.get(2).audioTag);

            if (row.cells.size() >= 5) {
                romajiViewHolder.romajiTextView3.setText(row.cells.get(3).audioTag);
                romajiViewHolder.romajiTextView4.setText(row.cells.get(4).audioTag);
                romajiViewHolder.romajiTextView3.setVisibility(View.VISIBLE);
                romajiViewHolder.romajiTextView4.setVisibility(View.VISIBLE);
                romajiViewHolder.separatorLine3.setVisibility(View.VISIBLE);
                romajiViewHolder.separatorLine4.setVisibility(View.VISIBLE);
            } else {
                romajiViewHolder.romajiTextView3.setVisibility(View.GONE);
                romajiViewHolder.romajiTextView4.setVisibility(View.GONE);
                romajiViewHolder.separatorLine3.setVisibility(View.GONE);
                romajiViewHolder.separatorLine4.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ids are plain positions, so they shift whenever the visible lines change.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return gridItems.get(position).viewType;
    }

    /**
     * Attached only to the cell TextViews of the kana and alternate lines, so the cast holds. The
     * event carries the visible text and the romaji tag, and it is posted only when both are
     * non-empty.
     */
    @Override
    public void onClick(View v) {
        TextView textView = (TextView)v;
        String text = textView.getText().toString();
        String key = (String)textView.getTag();
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(key)) {
            EventBus.getDefault().post(new EventModels.KanaPair(text, key));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(
                LayoutInflater.from(context)
                        .inflate(R.layout.li_fifty_yin_header,
                                parent, false));
    }

    /**
     * Maps the section id from getHeaderId, 0 to 3, onto the four section names.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder)holder;
            int t = (int)getHeaderId(position);
            String title = "";
            if (t == 0) { title = "清音"; }
            else if (t == 1) { title = "浊音"; }
            else if (t == 2) { title = "半浊音"; }
            else if (t == 3) { title = "拗音"; }
            vh.titleView.setText(title);
        }
    }

    /**
     * Groups positions into sticky-header sections, with each column-title bar belonging to the
     * section below it. Position 0 belongs to seion, and position 31 (with three lines) belongs to
     * dakuon. Handakuon has no bar of its own, so positions 44 to 46 form id 2, and the yoon bar
     * at 47 starts id 3.
     */
    @Override
    public long getHeaderId(int position) {
        if (position < getDakuonSectionStart() - 1) {
            return 0;
        }
        else if (position < getHandakuonSectionStart()) {
            return 1;
        }
        else if (position < getYoonSectionStart() - 1) {
            return 2;
        }
        else {
            return 3;
        }
    }

    /* View styles.
     */
    private boolean showFirstLine = true;
    /**
     * With showFirstLine above, these choose which lines each kana row shows: the kana, the
     * alternate text and the romaji, in that order. getColumnCount and getColumnViewType derive
     * the whole layout from them.
     */
    private boolean showSecondLine = true;
    private boolean showThirdLine = true;

    /**
     * Every show method sets all three flags, rebuilds the items and only then notifies the view.
     * The public methods reach three combinations: all lines, the kana line alone, and the
     * alternate line alone.
     */
    public void showAll() {
        showFirstLine = true;
        showSecondLine = true;
        showThirdLine = true;
        rebuildItems();
        notifyDataSetChanged();
    }

    public void showFirstLineOnly() {
        showFirstLine = true;
        showSecondLine = false;
        showThirdLine = false;
        rebuildItems();
        notifyDataSetChanged();
    }

    public void showSecondLineOnly() {
        showFirstLine = false;
        showSecondLine = true;
        showThirdLine = false;
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Gives the view type for a line slot within a kana row. Visible lines are taken in the order
     * kana, alternate, romaji, and hidden ones are skipped, so with only the alternate line shown,
     * slot 0 gives the alternate type. A slot or flag set with no match gives -1.
     */
    private int getColumnViewType(int index) {
        if (showFirstLine && showSecondLine && showThirdLine) {
            if (index == 0)
                return viewTypeRow;
            else if (index == 1)
                return viewTypeRowAlt;
            else if (index == 2)
                return viewTypeRomaji;
        } else if (showFirstLine && showSecondLine && !showThirdLine) {
            if (index == 0)
                return viewTypeRow;
            else if (index == 1)
                return viewTypeRowAlt;
        } else if (showFirstLine && !showSecondLine && showThirdLine) {
            if (index == 0)
                return viewTypeRow;
            else if (index == 1)
                return viewTypeRomaji;
        } else if (showFirstLine && !showSecondLine && !showThirdLine) {
            if (index == 0)
                return viewTypeRow;
        } else if (!showFirstLine && showSecondLine && showThirdLine) {
            if (index == 0)
                return viewTypeRowAlt;
            else if (index == 1)
                return viewTypeRomaji;
        } else if (!showFirstLine && showSecondLine && !showThirdLine) {
            if (index == 0)
                return viewTypeRowAlt;
        }
        return -1;
    }

    /**
     * Counts the visible lines, which is how many positions each kana row takes; any change here
     * moves every section start.
     */
    private int getColumnCount() {
        int count = 0;
        if (showFirstLine) {
            count++;
        }
        if (showSecondLine) {
            count++;
        }
        if (showThirdLine) {
            count++;
        }
        return count;
    }

    /* View Holders.
     */

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public HeaderViewHolder(View inflate) {
            super(inflate);
            titleView = (TextView)inflate.findViewById(R.id.titleTextView);
        }
    }

    /**
     * Holds the five column labels and the separators belonging to columns 3 and 4, which the yoon
     * bar hides.
     */
    public static class ColumnTitleViewHolder extends RecyclerView.ViewHolder {
        TextView columnTextView0;
        TextView columnTextView1;
        TextView columnTextView2;
        TextView columnTextView3;
        TextView columnTextView4;
        View columnSeparateLine3;
        View columnSeparateLine4;

        public ColumnTitleViewHolder(View itemView) {
            super(itemView);
            columnTextView0 = (TextView)itemView.findViewById(R.id.columnTextView_0);
            columnTextView1 = (TextView)itemView.findViewById(R.id.columnTextView_1);
            columnTextView2 = (TextView)itemView.findViewById(R.id.columnTextView_2);
            columnTextView3 = (TextView)itemView.findViewById(R.id.columnTextView_3);
            columnTextView4 = (TextView)itemView.findViewById(R.id.columnTextView_4);
            columnSeparateLine3 = itemView.findViewById(R.id.columnSeparateLine_3);
            columnSeparateLine4 = itemView.findViewById(R.id.columnSeparateLine_4);
        }
    }

    /**
     * One list item of a kana row: the row label, five cell views, separators for the optional
     * columns 3 and 4, and a bottom line that is hidden when the kana line pairs with the
     * alternate line.
     */
    public static class KanaViewHolder extends RecyclerView.ViewHolder {
        TextView rowNameView;
        TextView itemTextView0;
        TextView itemTextView1;
        TextView itemTextView2;
        TextView itemTextView3;
        TextView itemTextView4;
        View itemSeparateLine3;
        View itemSeparateLine4;
        View bottomLineView;

        public KanaViewHolder(View itemView) {
            super(itemView);
            rowNameView = (TextView)itemView.findViewById(R.id.rowNameTextView);
            itemTextView0 = (TextView)itemView.findViewById(R.id.itemTextView_0);
            itemTextView1 = (TextView)itemView.findViewById(R.id.itemTextView_1);
            itemTextView2 = (TextView)itemView.findViewById(R.id.itemTextView_2);
            itemTextView3 = (TextView)itemView.findViewById(R.id.itemTextView_3);
            itemTextView4 = (TextView)itemView.findViewById(R.id.itemTextView_4);
            itemSeparateLine3 = itemView.findViewById(R.id.itemSeparateLine_3);
            itemSeparateLine4 = itemView.findViewById(R.id.itemSeparateLine_4);
            bottomLineView = itemView.findViewById(R.id.bottomLine);
        }
    }

    public static class RomajiViewHolder extends RecyclerView.ViewHolder {
        TextView romajiTextView0;
        TextView romajiTextView1;
        TextView romajiTextView2;
        TextView romajiTextView3;
        TextView romajiTextView4;
        View separatorLine3;
        View separatorLine4;

        public RomajiViewHolder(View itemView) {
            super(itemView);
            romajiTextView0 = (TextView)itemView.findViewById(R.id.romajiTextView_0);
            romajiTextView1 = (TextView)itemView.findViewById(R.id.romajiTextView_1);
            romajiTextView2 = (TextView)itemView.findViewById(R.id.romajiTextView_2);
            romajiTextView3 = (TextView)itemView.findViewById(R.id.romajiTextView_3);
            romajiTextView4 = (TextView)itemView.findViewById(R.id.romajiTextView_4);
            separatorLine3 = itemView.findViewById(R.id.romajiSeparateLine_3);
            separatorLine4 = itemView.findViewById(R.id.romajiSeparateLine_4);
        }
    }

    /**
     * romajiText holds the dictionary's related text, shown on the alternate line. audioTag holds
     * the romaji, shown on the romaji line and posted with taps.
     */
    public static class KanaCell {
        public String kanaText;
        public String romajiText;
        public String audioTag;
    }

    /**
     * title is two parts joined by a newline, and cells holds three or five entries for the rows
     * built in init().
     */
    public static class KanaRow {
        public String title;
        public ArrayList<KanaCell> cells;
    }


    /**
     * The resolved view type and kana row for one position; row stays null for title bars.
     */
    private static class GridItem {
        public int viewType;
        public KanaRow row;
    }
}
