/*
 * Shows a question's photos in a RecyclerView as photo cells followed by an optional trailing
 * add-photo cell. The host supplies the bitmap list, the question index and one shared click
 * listener. Each clickable view is tagged with a string naming the action, the question index and
 * the position, so one listener can tell the clicks apart. Whether a listener is set also switches
 * editing: with one, the add cell is counted and remove icons show; without one, photos are listed
 * read-only. None of the setters notifies the RecyclerView of a change.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;

import java.util.ArrayList;

public class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder to pick the
     * layout and holder.
     */
    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_ADD_BUTTON = 2;

    private Context context;
    private ArrayList<Bitmap> images;
    private View.OnClickListener clickListener;
    /**
     * Built into every tag set in onBindViewHolder; it is 0 until setQuestionIdx is called.
     */
    private int questionIdx;

    public PhotoAdapter(Context context){
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_PHOTO){
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_photo, parent, false);
            return new PhotoHolder(view);
        }else if(viewType == TYPE_ADD_BUTTON){
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_page_add_button, parent, false);
            return new AddButtonHolder(view);
        }

        return null;
    }

    /**
     * Besides handling clicks, a non-null listener adds the trailing add cell to the count and
     * makes remove icons visible.
     */
    public void setClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    public void setImages(ArrayList<Bitmap> images){
        this.images = images;
    }

    public void setQuestionIdx(int questionIdx){
        this.questionIdx = questionIdx;
    }

    @Override
    public int getItemCount() {
        // With no list yet, the single cell is the add button, even when no listener is set.
        if(images == null){
            return 1;
        }else{
            // For example, 3 images with a listener give 4 items: photos at positions 0 to 2 and
            // the add button at 3.
            if(this.clickListener != null){
                return images.size() + 1;
            }else {
                return images.size();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(images == null){
            return TYPE_ADD_BUTTON;
        }else{
            // Positions past the last photo map to the add button; with a null list, position 0 is
            // the add button.
            if(position < images.size()){
                return TYPE_PHOTO;
            }else{
                return TYPE_ADD_BUTTON;
            }
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof PhotoHolder){
            PhotoHolder photoHolder = (PhotoHolder)holder;
            photoHolder.photoView.setImageBitmap(images.get(position));
            // For question 2 at position 0 the tag is "seePhoto-2-0", and the remove icon below
            // gets "removePhoto-2-0".
            photoHolder.photoView.setTag("seePhoto-" + this.questionIdx + "-" + position);
            photoHolder.photoView.setOnClickListener(clickListener);

            photoHolder.removeView.setTag("removePhoto-" + this.questionIdx + "-" + position);
            photoHolder.removeView.setOnClickListener(clickListener);

            // The remove icon stays clickable through the shared listener, so hiding it is what
            // keeps read-only photos from being removed.
            if(this.clickListener != null){
                photoHolder.removeView.setVisibility(View.VISIBLE);
            }else{
                photoHolder.removeView.setVisibility(View.GONE);
            }
        }else if(holder instanceof AddButtonHolder){
            // Only one add cell exists per question, so its tag carries no position.
            holder.itemView.setTag("addPhotoButton-" + this.questionIdx);
            holder.itemView.setOnClickListener(clickListener);
        }

    }

    private class PhotoHolder extends RecyclerView.ViewHolder {
        private ImageView removeView;
        private ImageView photoView;

        public PhotoHolder(View view){
            super(view);

            this.removeView = (ImageView) view.findViewById(R.id.removeImageView);
            this.photoView = (ImageView) view.findViewById(R.id.photoImageView);
        }
    }

    private class AddButtonHolder extends RecyclerView.ViewHolder {
        public AddButtonHolder(View view){
            super(view);
        }
    }

}
