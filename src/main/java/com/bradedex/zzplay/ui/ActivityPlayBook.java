/*
 * Entry point of the play book screen only: it takes the book that BookAreaFragment and MaterialAdapter
 * hand over and shows it, so a run can see the screen open for the right book. The screen's own job is
 * left to do: the book's cover and introduction, its list of episodes, and opening the dubbing room for
 * the chosen episode.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.model.PlayBookData;

public class ActivityPlayBook extends BaseActivity {

    public static final String VAL_PLAY_BOOK_INDEX = "com.bradedex.zzplay.VAL_PLAY_BOOK_INDEX";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayBookData book = getIntent().getParcelableExtra(VAL_PLAY_BOOK_INDEX);

        StringBuilder text = new StringBuilder();
        if (book != null) {
            text.append(book.title).append("\n").append(book.author).append("\n").append(book.description);
            if (book.episodes != null) {
                for (PlayData episode : book.episodes) {
                    text.append("\n· ").append(episode.getTitle());
                }
            }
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
