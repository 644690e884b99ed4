/*
 * The play book: the episodes of the textbook drama that BookAreaFragment or MaterialAdapter hands over,
 * each with its roles' icons; an episode opens the dubbing room.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.model.PlayBookData;
import com.bradedex.zzplay.ui.adapter.RoleIconAdapter;
import com.facebook.drawee.view.SimpleDraweeView;

public class ActivityPlayBook extends BaseActivity {

    public static final String VAL_PLAY_BOOK_INDEX = "com.bradedex.zzplay.VAL_PLAY_BOOK_INDEX";

    private PlayBookData book;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_book);
        book = getIntent().getParcelableExtra(VAL_PLAY_BOOK_INDEX);

        // The book area's author reads "level|subtitle"; the material's books have none.
        String[] note = TextUtils.isEmpty(book.author) ? new String[0] : book.author.split("\\|");
        ((TextView) findViewById(R.id.tv_title)).setText(book.title);
        ((TextView) findViewById(R.id.tv_intro)).setText(note.length == 2 ? note[1] : book.author);
        // The book area's description names its cover among the app's drawables.
        int cover = TextUtils.isEmpty(book.description) ? 0
                : getResources().getIdentifier(book.description, "drawable", getPackageName());
        if (cover != 0) {
            ((SimpleDraweeView) findViewById(R.id.iv_background)).setImageURI(AppUtil.buildResUri(cover));
        }

        RecyclerView episodes = findViewById(R.id.recyclerView);
        episodes.setLayoutManager(new LinearLayoutManager(this));
        episodes.setAdapter(new EpisodeAdapter());
    }

    private class EpisodeAdapter extends RecyclerView.Adapter<EpisodeHolder> {
        @NonNull
        @Override
        public EpisodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EpisodeHolder(LayoutInflater.from(ActivityPlayBook.this)
                    .inflate(R.layout.item_play_book_episode, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeHolder holder, int position) {
            PlayData episode = book.episodes.get(position);
            holder.title.setText(episode.getTitle());
            holder.opening.setText(episode.getOpening());
            RoleIconAdapter roles = new RoleIconAdapter(ActivityPlayBook.this);
            roles.setUrls(episode.getAvatarUrls());
            holder.roles.setAdapter(roles);
        }

        @Override
        public int getItemCount() {
            return book.episodes == null ? 0 : book.episodes.size();
        }
    }

    private class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView opening;
        final RecyclerView roles;

        EpisodeHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            opening = itemView.findViewById(R.id.tv_intro);
            roles = itemView.findViewById(R.id.rv_roles_icon);
            roles.setLayoutManager(new LinearLayoutManager(ActivityPlayBook.this,
                    LinearLayoutManager.HORIZONTAL, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                openPlayRoomWithShare(book.episodes.get(position), null, null);
            }
        }
    }
}
