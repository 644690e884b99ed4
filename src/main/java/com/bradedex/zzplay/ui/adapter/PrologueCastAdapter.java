/*
 * Shows a fixed list of cast entries as rows with a user name and a role name. The constructor
 * copies the given list, so later changes to the caller's list do not reach the adapter. The list
 * must not be null, because addAll throws on null. Each bind writes both texts, with empty text in
 * place of missing values.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.CastInfo;

import java.util.ArrayList;
import java.util.List;

public class PrologueCastAdapter extends RecyclerView.Adapter<PrologueCastAdapter.PrologueCastViewHolder> {
    private List<CastInfo> casts;

    private Context context;

    public PrologueCastAdapter(Context context, List<CastInfo> castInfoList) {
        this.context = context;
        this.casts = new ArrayList<>();
        this.casts.addAll(castInfoList);
    }

    @Override
    public void onBindViewHolder(PrologueCastViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        // A null entry leaves the recycled row showing whatever it last held.
        CastInfo castInfo = casts.get(position);
        if (castInfo != null) {
            // A null or empty name becomes empty text, which clears the name left by the row's
            // previous use.
            String userName = "";
            if (!TextUtils.isEmpty(castInfo.name)) {
                userName = castInfo.name;
            }
            holder.userName.setText(userName);

            // A missing role or role name is written as empty text, so a recycled holder never
            // shows the previous role.
            if ( (castInfo.role != null) && !TextUtils.isEmpty(castInfo.role.name)) {
                holder.roleName.setText(castInfo.role.name);
            } else {
                holder.roleName.setText("");
            }
        }
    }

    @Override
    public PrologueCastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PrologueCastViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_prologue_cast_info_view, parent, false));
    }

    @Override
    public int getItemCount() {
        return  (casts != null) ? casts.size() : 0;
    }

    /**
     * Holds only the two text views that each bind writes.
     */
    class PrologueCastViewHolder extends  RecyclerView.ViewHolder {
        private TextView userName;
        private TextView roleName;

        public PrologueCastViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.userNameTextView);
            roleName = (TextView) itemView.findViewById(R.id.roleNameTextView);
        }
    }
}
