/*
 * Describes one video by name, id, url and duration, and lets it pass between Android components
 * as a Parcelable. writeToParcel writes the four fields. CREATOR reads them back through the
 * setters into an instance made by the no-argument constructor.
 */
package com.bradedex.play.module;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem  implements Parcelable{
    public String getDuration() {
        return duration;
    }
    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getUrl() {
        return url;
    }
    public void setDuration(String vdata_duration) {
        duration = vdata_duration;
    }
    public void setId(int vdata_id) {
        id = vdata_id;
    }
    public void setName(String vdata_name) {
        name = vdata_name;
    }
    public void setUrl(String vdata_url) {
        url = vdata_url;
    }
    private String name;
    private String url;
    private int id;
    private String duration;


    /**
     * Used by createFromParcel, which fills the fields through the setters afterwards.
     */
    public VideoItem() {
    }

    public VideoItem(String vdata_name, int vdata_id) {
        name = vdata_name;
        id = vdata_id;
    }
    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * The write order (name, id, url, duration) must match the read order in createFromParcel.
     * Changing only one side would make each read take another field's data.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeString(url);
        dest.writeString(duration);
    }
    public static final Parcelable.Creator<VideoItem> CREATOR =  new Parcelable.Creator<VideoItem>()
    {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            VideoItem item = new VideoItem();
            item.setName(in.readString());
            item.setId(in.readInt());
            item.setUrl(in.readString());
            item.setDuration(in.readString());
            return item;
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }

    };
}
