/*
 * Parcelable playlist of VideoItem objects with a title and the index of the item being played.
 * The no-argument constructor leaves the default title string, index 0 and a null items list.
 * Parceling writes title, index and list in that order, and CREATOR rebuilds them in the same
 * order.
 */
package com.bradedex.play.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoPlayList implements Parcelable{
    public ArrayList<VideoItem> getItems() {
        return items;
    }
    public String getTitle() {
        return title;
    }
    public int getPlayingItemIndex() {
        return playingItemIndex;
    }
    /**
     * The list is stored by reference, so getItems returns the same list the caller passed in.
     */
    public void setItems(ArrayList<VideoItem> items) {
        this.items = items;
    }
    public void setTitle(String playListTitle) {
        title = playListTitle;
    }
    public void setPlayingItemIndex(int playingItemIndex) {
        this.playingItemIndex = playingItemIndex;
    }

    private String title = "视频列表";
    private int playingItemIndex = 0;
    private ArrayList<VideoItem> items;

    public VideoPlayList() {
    }

    public VideoPlayList(String title, ArrayList<VideoItem> items) {
        this.title = title;
        this.playingItemIndex = 0;
        this.items = items;
    }

    public VideoPlayList(String title, int playingItemIndex, ArrayList<VideoItem> items) {
        this.title = title;
        this.playingItemIndex = playingItemIndex;
        this.items = items;
    }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * writeTypedList writes each item through VideoItem.writeToParcel, so the list's layout
     * follows that class's field order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(playingItemIndex);
        dest.writeTypedList(items);
    }
    public static final Parcelable.Creator<VideoPlayList> CREATOR =  new Parcelable.Creator<VideoPlayList>()
    {
        @Override
        public VideoPlayList createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so readString runs before readInt, matching
            // the write order. The fresh empty list is then filled by readTypedList using
            // VideoItem.CREATOR.
            VideoPlayList playList = new VideoPlayList(in.readString(), in.readInt(), new ArrayList<VideoItem>());
            in.readTypedList(playList.getItems(), VideoItem.CREATOR);
            return playList;
        }
        @Override
        public VideoPlayList[] newArray(int size) {
            return new VideoPlayList[size];
        }

    };
}
