/*
 * Shows one row per material package: an optional title header with a more button, and a
 * horizontal inner list of the package's items. Each row holder creates its own inner
 * MaterialAdapter once and refills it on every bind, so inner adapters are reused as rows are
 * recycled. Tapping more hands the row's package to the shared MaterialManager instance and then
 * opens ActivityMaterialList.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.play.presenter.MaterialManager;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.MaterialPackage;
import com.bradedex.zzplay.ui.ActivityMaterialList;

import java.util.ArrayList;
import java.util.List;

public class MaterialPackageAdapter extends RecyclerView.Adapter<MaterialPackageAdapter.MaterialViewHolder> {


    /**
     * The caller's list is kept as is, not copied.
     */
    private List<MaterialPackage> packages;

    private Context context;

    public MaterialPackageAdapter(Context context, List<MaterialPackage> dataList) {
        this.context = context;
        this.packages = dataList;
    }

    /**
     * Returns null for positions outside 0 to getItemCount() - 1, and for any position when the
     * list is null.
     */
    public MaterialPackage getPackage(int position) {
        if ( (position < 0) || (position >= getItemCount()) ) {
            return null;
        }

        return packages.get(position);
    }

    @Override
    public void onBindViewHolder(MaterialViewHolder holder, int position) {
        if (holder == null) {
            return;
        }

        holder.bind(position, getPackage(position));
    }

    @Override
    public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MaterialViewHolder holder = new MaterialViewHolder(LayoutInflater.from(context).inflate(R.layout.item_material_list, parent, false));
        return holder;
    }

    @Override
    public int getItemCount() {
        return packages != null ? packages.size() : 0;
    }

    /************************* VIEW HOLDER ********************************/
    class MaterialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ViewGroup categoryGroup;
        public TextView categoryTitle;
        public TextView moreButton;
        public View borderLine;

        public RecyclerView itemRecyclerView;
        private LinearLayoutManager layoutManager;
        private MaterialAdapter adapter;

        public MaterialViewHolder(View itemView) {
            super(itemView);

            categoryGroup = (ViewGroup) itemView.findViewById(R.id.categoryGroup);
            categoryTitle = (TextView) itemView.findViewById(R.id.categoryTitle_TextView);
            moreButton = (TextView) itemView.findViewById(R.id.moreBtn_TextView);
            borderLine = itemView.findViewById(R.id.borderLine_View);

            itemRecyclerView = (RecyclerView) itemView.findViewById(R.id.itemRecyclerView);
            // Each holder gets its own layout manager and adapter, because a layout manager cannot
            // be attached to more than one RecyclerView.
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            itemRecyclerView.setLayoutManager(layoutManager);
            adapter = new MaterialAdapter(context, new ArrayList<>());
            itemRecyclerView.setAdapter(adapter);

            // The same limit of 9 is passed to the inner adapter for every package.
            adapter.setMaxCount(9);

            moreButton.setOnClickListener(this);
        }

        public void bind(int position, MaterialPackage mp) {
            // A null package leaves the row showing whatever it was last bound to.
            if (mp != null) {
                String title = mp.getTitle();
                if (TextUtils.isEmpty(title)) {
                    categoryGroup.setVisibility(View.GONE);
                    borderLine.setVisibility(View.GONE);
                }
                else {
                    categoryGroup.setVisibility(View.VISIBLE);
                    borderLine.setVisibility(View.VISIBLE);
                    categoryTitle.setText(title);
                }

                // Runs after the title branch so the last row's border is hidden even when a title
                // made it visible; INVISIBLE keeps the space the line takes.
                if (position == getItemCount() - 1) {
                    borderLine.setVisibility(View.INVISIBLE);
                }

                adapter.replaceMaterials(mp.getItems());
                // Scrolls back to the start so a recycled row does not keep the horizontal offset
                // of the package it showed before.
                itemRecyclerView.scrollToPosition(0);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.moreBtn_TextView) {
                // The position is checked because getAdapterPosition returns -1 while an update is
                // pending.
                int position = getAdapterPosition();
                if ( (position >= 0) && (position < getItemCount()) ) {
                    MaterialPackage mp = getPackage(position);

                    MaterialManager.getInstance().setCurrentPackage(mp);
                    Intent intent = new Intent(context, ActivityMaterialList.class);
                    context.startActivity(intent);
                }
            }
        }
    }
}
