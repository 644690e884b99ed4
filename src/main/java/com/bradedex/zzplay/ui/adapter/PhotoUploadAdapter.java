/*
 * Shows photos being uploaded, each with its own state, plus an add tile. The add tile appears
 * when the list is empty, and at the end of the list when editing is allowed. Photo holders pick
 * an image source from a local file, the download cache or the raw path, load it through Fresco at
 * 64 by 64, and switch their overlay between the normal, failed and sending looks according to the
 * item's state. Taps on the add tile, a photo, its remove button or its resend overlay go to one
 * PhotoActionListener, which is also told when a photo in the loaded state finishes loading.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DownloadCache;

import java.io.File;
import java.util.List;

public class PhotoUploadAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<PhotoItem> items;

    /**
     * When false, remove buttons are hidden and no add tile follows the photos; an empty list
     * still shows one add tile.
     */
    private boolean canModify = true;

    /**
     * When true, a path with no local file is looked up in DownloadCache before it is used as a
     * URI.
     */
    private boolean cacheEnabled = false;

    public PhotoUploadAdapter(Context context, List<PhotoItem> imageInfoList, boolean canModify, boolean cacheEnable) {
        this.context = context;
        this.canModify = canModify;
        this.cacheEnabled = cacheEnable;
        this.items = imageInfoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       // Type 1 is a photo and type 2 is the add tile; getItemViewType returns no other value, so
       // the null return is not reached.
       if (viewType == 1) {
           PhotoViewHolder holder = new PhotoViewHolder(
                   LayoutInflater.from(context).inflate(R.layout.item_question_page_photo_upload_item, parent, false));
           return holder;
       }
       else if (viewType == 2) {
           AddPhotoViewHolder holder = new AddPhotoViewHolder(
                   LayoutInflater.from(context).inflate(R.layout.item_question_page_photo_add_button, parent, false));
           return holder;
       }
       return null;
    }


    /**
     * Item states read by onBindViewHolder. STATE_LOADED falls to the default case and shows the
     * normal look, but it is the only state that triggers onImageLoaded.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_SENDING = 2;
    public static final int STATE_LOADED = 3;

    /**
     * These use the same values 1 and 2 as STATE_FAILED and STATE_SENDING.
     */
    private static final int STATE_RETRY = 1;
    private static final int STATE_UPLOADING = 2;

    public static class PhotoItem {
        public String path;
        public int state;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public interface PhotoActionListener {
        void onAddClick();

        void onPhotoClick(int position);
        void onRemoveClick(int position);

        void onResendClick(int position);

        void onImageLoaded(String photoPath);
    }

    private PhotoActionListener listener;

    public void setListener(PhotoActionListener callback) {
        this.listener = callback;
    }

    @Override
    public int getItemCount() {
        // Example: 3 photos give 4 rows when editable, with the add tile at position 3, and 3 rows
        // when read-only; no photos give 1 row, the add tile, either way.
        if (items == null || items.isEmpty()) return 1;
        if (canModify) {
            return items.size() + 1;
        }
        else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the last photo is the add tile, which matches the extra row that
        // getItemCount adds.
        if (items == null || items.isEmpty()) return 2;
        if (position >= items.size()) return 2;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            PhotoItem item = items.get(position);
            photoHolder.loadImage(item.path, item.state);
            // Remove visibility is set before the state switch so that showSendingState, which
            // hides the button, has the final say.
            if (canModify) {
                photoHolder.removeButton.setVisibility(View.VISIBLE);
            }
            else {
                photoHolder.removeButton.setVisibility(View.GONE);
            }

            switch (item.state) {
                case STATE_NORMAL:
                    photoHolder.showNormalState();
                    break;

                case STATE_FAILED:
                    photoHolder.showFailedState();
                    break;

                case STATE_SENDING:
                    photoHolder.showSendingState();
                    break;

                default:
                    photoHolder.showNormalState();
                    break;
            }
        }
        else if (holder instanceof  AddPhotoViewHolder) {
            // The add tile sits at position 0 only when there are no photos, so an empty list gets
            // the camera drawable and a tile after photos gets the add drawable.
            if (position == 0) {
                ((AddPhotoViewHolder) holder).takePhotoImage.setImageResource(R.drawable.ic_camera_white);
            }
            else {
                ((AddPhotoViewHolder) holder).takePhotoImage.setImageResource(R.drawable.ic_add_white);
            }
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView removeButton;

        private SimpleDraweeView photoImage;

        private FrameLayout resendContainer;

        private ProgressWheel progressWheel;

        private ImageView errorImage;

        /**
         * All three overlay views start hidden; the state methods show them.
         */
        public PhotoViewHolder(View itemView) {
            super(itemView);
            removeButton = (ImageView)itemView.findViewById(R.id.removeImageView);
            photoImage = (SimpleDraweeView)itemView.findViewById(R.id.photoImageView);
            resendContainer = (FrameLayout)itemView.findViewById(R.id.resendContainer);
            progressWheel = (ProgressWheel)itemView.findViewById(R.id.msgSendProgressWheel);
            errorImage = (ImageView) itemView.findViewById(R.id.msgSendError);

            photoImage.setOnClickListener(clickListener);
            removeButton.setOnClickListener(clickListener);
            resendContainer.setOnClickListener(clickListener);

            resendContainer.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);
        }

        /**
         * Only ever shows the remove button; when canModify is false the button stays as
         * onBindViewHolder left it.
         */
        public void showNormalState() {
            resendContainer.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);
            progressWheel.setVisibility(View.GONE);
            if (canModify) {
                removeButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * A field initializer, so it is assigned before the constructor body wires it to the three
         * views. The listener receives the adapter position read at click time.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();

                int id = v.getId();
                if (id == R.id.removeImageView) {
                    if (listener != null) {
                        listener.onRemoveClick(position);
                    }
                }
                else if (id == R.id.resendContainer) {
                    if (listener != null) {
                        listener.onResendClick(position);
                    }
                }
                else if (id == R.id.photoImageView) {
                    if (listener != null) {
                        listener.onPhotoClick(position);
                    }
                }
            }
        };

        /**
         * Sources are tried in order: an existing local file; then, with caching on, the cached
         * data file or else the cache's proxy URL for the path; otherwise the path parsed as a
         * URI.
         */
        public void loadImage(final String path, final int state) {
            if ((TextUtils.isEmpty(path) == false) && (photoImage != null)) {

                Uri uri;
                File file = new File(path);
                if (file.exists()) {
                    uri = Uri.fromFile(file);
                }
                else {
                    if (cacheEnabled) {
                        File cachedFile = DownloadCache.getDataFile(path);
                        if ( (cachedFile != null) && cachedFile.exists()) {
                            uri = Uri.fromFile(cachedFile);
                        }
                        else {
                            uri = Uri.parse(DownloadCache.getCache().getProxyUrl(path));
                        }
                    }
                    else {
                        uri = Uri.parse(path);
                    }
                }

                // The image is decoded at a size of 64 by 64 pixels.
                ResizeOptions resizeOptions = new ResizeOptions(64, 64);
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                        .setResizeOptions(resizeOptions)
                        .build();

                // This local variable named listener shadows the adapter's field, which is why the
                // callback reaches the field through PhotoUploadAdapter.this.
                BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                        // A null image info leaves nothing to report.
                        if (imageInfo == null) {
                            return;
                        }

                        if (state == STATE_LOADED) {
                            if (PhotoUploadAdapter.this.listener != null) {
                                PhotoUploadAdapter.this.listener.onImageLoaded(path);
                            }
                        }
                    }
                };

                // A new hierarchy is built on each load, with center-crop scaling and a failure
                // drawable that shows when the request fails.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                        .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail))
                        .build();

                photoImage.setHierarchy(hierarchy);

                AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setImageRequest(request)
                        .build();
                photoImage.setController(draweeController);
            }
        }

        /**
         * The resend overlay is enabled so that a tap reaches onResendClick.
         */
        public void showFailedState() {
            resendContainer.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.GONE);
            if (canModify) {
                removeButton.setVisibility(View.VISIBLE);
            }
            resendContainer.setEnabled(true);
        }

        /**
         * Disabling the overlay and hiding remove stop resend and remove taps while the photo is
         * sending.
         */
        public void showSendingState() {
            resendContainer.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
            errorImage.setVisibility(View.GONE);
            resendContainer.setEnabled(false);
            removeButton.setVisibility(View.GONE);
        }


    }

    /**
     * The whole tile is the click target and always calls onAddClick, whichever icon it shows.
     */
    private class AddPhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView takePhotoImage;
        public AddPhotoViewHolder(View itemView) {
            super(itemView);
            takePhotoImage = (ImageView) itemView.findViewById(R.id.takePhotoImageView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddClick();
                    }
                }
            });
        }
    }


}
