/*
 * Shows a grid of play books read from a bundled JSON resource and opens a book's play screen when
 * its cell is tapped. onCreateView first parses the books, then builds a collection with two
 * groups: a one-column group holding a single hint item, and a grid group whose items are indexes
 * into the book list. The fragment is its own ItemRenderer, so CollectionView calls back into
 * newView, createHeaderView and bindHeader to make and fill each cell. bindHeader reads the books
 * list and the cover table filled during creation, so both must be set before the collection
 * receives its data.
 */
package com.bradedex.zzplay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.model.PlayBookData;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.CollectionView;
import com.bradedex.zzplay.ui.widget.ItemRenderer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookAreaFragment extends Fragment implements ItemRenderer {

    /**
     * Group id of the single-item hint group; bindHeader skips cells of this group and
     * createHeaderView gives them the hint layout instead of the book layout.
     */
    private static final int HEADER_GROUP_ID = 100;
    protected CollectionView collectionView;
    private ArrayList<PlayBookData> books;
    /**
     * Cover drawables indexed by cell position; the table has 15 entries, so only positions 0 to
     * 14 get a cover.
     */
    private int[] coverImages;

    private void initData() {
        loadBooks();
    }

    private void initCollection(View view) {

        // Entry k is the cover for the cell at position k, so the order of this table decides
        // which picture each book cell shows.
        coverImages = new int[] {   R.drawable.ic_book_area_image1,
                R.drawable.ic_book_area_image5,
                R.drawable.ic_book_area_image2,
                R.drawable.ic_book_area_image6,
                R.drawable.ic_book_area_image7,
                R.drawable.ic_book_area_image8,
                R.drawable.ic_book_area_image9,
                R.drawable.ic_book_area_image10,
                R.drawable.ic_book_area_image3,
                R.drawable.ic_book_area_image4,
                R.drawable.ic_book_image_n5,
                R.drawable.ic_book_image_n4,
                R.drawable.ic_book_image_n3,
                R.drawable.ic_book_image_n2,
                R.drawable.ic_book_image_n1
        };
        // The books must already be loaded here, since the grid group gets one item per book.
        CollectionView.CollectionData data = buildCollectionData();
        collectionView = (CollectionView) view.findViewById(R.id.bookCollectionView);
        collectionView.setCollectionAdapter(this);
        collectionView.updateData(data, true);
    }


    /**
     * A JSON error stops parsing: books read before the failing entry stay and the rest are
     * dropped. "book_desc" goes into author, which bindHeader splits into title and subtitle.
     */
    private void loadBooks(){
        // A fresh list is made on each call; if the raw text is not valid JSON at all, the list
        // stays empty and the grid group gets no items.
        books = new ArrayList<>();
        String plist = AppUtil.readRawResource(R.raw.book_area);
        try {
            JSONObject joList = new JSONObject(plist);
            JSONArray jbList = joList.getJSONArray("book_list");
            for(int i = 0; i < jbList.length(); i++){
                JSONObject jb = jbList.getJSONObject(i);
                PlayBookData book = new PlayBookData();
                book.bookId =  jb.getInt("book_id");
                book.title = jb.getString("book_name");
                book.author = jb.getString("book_desc");
                // The "book_face" value is stored in description; nothing in this file reads it
                // back.
                book.description = jb.getString("book_face");
                book.episodes = new ArrayList<>();
                // Each book's episodes come from its own "book_play_list"; a book without that key
                // throws, which ends parsing before that book is added.
                JSONArray jpList = jb.getJSONArray("book_play_list");
                for(int j = 0; j< jpList.length(); j++){
                    JSONObject jp = jpList.getJSONObject(j);
                    PlayData playData = new PlayData();
                    playData.setPlayDisplayData(jp.getString("play_display_data"));
                    playData.setPlayKey(jp.getString("play_key"));
                    playData.setPlayId(jp.getInt("play_id"));
                    book.episodes.add(playData);
                }
                books.add(book);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private CollectionView.CollectionData buildCollectionData() {
        // The grid width comes from an integer resource, so it can differ by device configuration,
        // while the hint group stays at one column.
        int cols = getResources().getInteger(R.integer.explore_2nd_level_grid_columns);
        AppUtil.logDebug(String.format("cols %d", cols));
        CollectionView.CollectionData data = new CollectionView.CollectionData();
        CollectionView.CollectionGroup group = new CollectionView.CollectionGroup(HEADER_GROUP_ID)
                .setColumns(1)
                .setShowHeader(false)
                .setHeaderLabel("");

        // The hint group holds one item, -1, which is not a book index; bindHeader returns before
        // any book lookup for it.
        group.addItem(-1);
        data.addGroup(group);

        group = new CollectionView.CollectionGroup(101)
                .setColumns(cols)
                .setShowHeader(false)
                .setHeaderLabel("");

        // Items are 0 to books.size()-1, so with 3 books the grid holds 0, 1 and 2.
        for (int i = 0; i < books.size(); i++) {
            group.addItem(i);
        }

        data.addGroup(group);
        return data;
    }

    @Override
    public View newView(Context ctx, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.list_item_explore_header, parent, false);
    }

    /**
     * Splits on a literal "|" (escaped because split takes a regex) and uses the part before it
     * only when there are exactly two parts: "A|B" gives "A", "A|B|C" falls back to bookname, "A|"
     * also falls back because split drops the trailing empty string, and "|B" gives "".
     */
    public String extractTitle(String des, String bookname) {
        String[] tokens = des.split("\\|");
        if (tokens.length == 2) {
            return tokens[0];
        }
        return bookname;
    }

    /**
     * Uses the same split as extractTitle: "A|B" gives "B", while any text that does not split
     * into exactly two parts, such as "plain" or "A|B|C", is returned whole.
     */
    public String extractSubtitle(String des) {
        String[] tokens = des.split("\\|");
        if (tokens.length == 2) {
            return tokens[1];
        }
        return des;
    }

    @Override
    public void bindHeader(Context ctx, View view, int groupId, int indexInGroup, final int position, Object tag) {
        // The hint cell shows only its inflated layout; nothing is bound to it.
        if (groupId == HEADER_GROUP_ID) {
            return;
        }

        RelativeLayout itemGroup = (RelativeLayout) view.findViewById(R.id.itemGroup);
        TextView nameText = (TextView) view.findViewById(R.id.notebookNameTextView);
        TextView descText = (TextView) view.findViewById(R.id.notebookDescriptionTextView);
        SimpleDraweeView backgroundImage = (SimpleDraweeView) view.findViewById(R.id.notebookBackgroundImageView);
        View darker = view.findViewById(R.id.darkerView);
        // On Lollipop and later the click goes on the darker overlay; on earlier versions the
        // overlay is made non-clickable and the item group takes the click.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            darker.setClickable(true);
            darker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ActivityPlayBook.class);
                    // The book is looked up by position and cast to Parcelable for the extra, so
                    // the cast throws if PlayBookData is not Parcelable.
                    intent.putExtra("com.bradedex.zzplay.VAL_PLAY_BOOK_INDEX", (Parcelable) books.get(position));
                    startActivity(intent);
                }
            });
        } else {
            darker.setClickable(false);
            itemGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ActivityPlayBook.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_PLAY_BOOK_INDEX", (Parcelable) books.get(position));
                    startActivity(intent);
                }
            });
        }

        // Only positions 0 to 14 get a cover from this method; later cells get no image here.
        if (position < coverImages.length) {
            backgroundImage.setImageURI(AppUtil.buildResUri(coverImages[position]));
        }
        // The texts are looked up by indexInGroup, while the click and the cover use position. The
        // title is the part of author before "|", falling back to the book name, and the subtitle
        // is the part after it, or the whole author text.
        String description = books.get(indexInGroup).title;
        String note = books.get(indexInGroup).author;
        String title = extractTitle(note, description);
        String subtitle = extractSubtitle(note);
        nameText.setText(title);
        descText.setText(subtitle);
    }

    @Override
    public void bindView(Context ctx, View view, int groupId, String label) {
    }

    @Override
    public View createHeaderView(Context ctx, int groupId, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = R.layout.item_choose_playbook;
        if (groupId == HEADER_GROUP_ID) {
            layoutId = R.layout.item_choose_playbook_hint;
        }
        return inflater.inflate(layoutId, parent, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_book_play, container, false);
        initData();
        initCollection(view);

        return view;
    }
}
