/*
 * Shows a row of role icons loaded by URL through Fresco, with the icon height shrinking as the
 * number of URLs grows. setUrls stores the caller's list without copying it or notifying, and
 * getItemCount reads that list directly, so it must be set before the RecyclerView asks for a
 * count.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.R;

import java.util.List;

public class RoleIconAdapter extends RecyclerView.Adapter<RoleIconAdapter.RoleIconViewHolder>{
    private Context context;
    private List<String> urls;

    public RoleIconAdapter(Context context) {
        this.context = context;
    }

    /**
     * Height is 34 dp plus 1 dp for each URL below 8: 3 URLs give 39 dp, 8 give 34 dp and 10 give
     * 32 dp.
     */
    private int getIconHeight() {
        int count = (urls == null) ? 0 : urls.size();
        return AppUtil.dpToPx(context, 34 + (8 - count) * 1);
    }

    class RoleIconViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView icon;

        public RoleIconViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.sdv_role_icon);
            // The height is fixed once, when the holder is created, so the holder keeps it even if
            // the URL count changes later.
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.height = getIconHeight();
            icon.setLayoutParams(params);
        }
    }
    private void loadUri(SimpleDraweeView draweeView, Uri uri) {
        // The image is decoded at a square of the list-item height dimension in pixels, and
        // passing the old controller lets Fresco reuse it when the row is rebound.
        int dimension = context.getResources().getDimensionPixelSize(R.dimen.card_role_list_item_height);
        ResizeOptions options = new ResizeOptions(dimension, dimension);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(options).build();
        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request).build();
        draweeView.setController(controller);
    }

    private void loadUrl(SimpleDraweeView draweeView, String urlString) {
        Uri uri = PlayPresenter.getImageUri(urlString);
        // With no URI the previous controller is cleared, so no image from an earlier row stays.
        if (uri != null)
            loadUri(draweeView, uri);
        else
            draweeView.setController(null);
    }

    @Override
    public void onBindViewHolder(RoleIconViewHolder holder, int position) {
        String url = urls.get(position);
        loadUrl(holder.icon, url);
    }

    @Override
    public RoleIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.play_list_role_item, parent, false);
        return new RoleIconViewHolder(itemView);
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public int getItemCount() {
        // Throws if setUrls has not been called with a non-null list.
        return urls.size();
    }
}
