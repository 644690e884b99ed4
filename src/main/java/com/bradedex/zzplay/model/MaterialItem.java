/*
 * Extends Material with a list of PlayData episodes and parcels the base fields first with the
 * episode list after them, so reading must run super(in) before it reads the list.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradedex.zzplay.db.bean.PlayData;

import java.util.List;

public class MaterialItem extends Material implements Parcelable {
    private List<PlayData> episodes;

    public MaterialItem() {}

    public List<PlayData> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(List<PlayData> episodes) {
        this.episodes = episodes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeTypedList stores a count followed by each element, and createTypedArrayList reads
        // them back with PlayData.CREATOR, giving null when the written list was null.
        dest.writeTypedList(this.episodes);
    }

    protected MaterialItem(Parcel in) {
        super(in);
        this.episodes = in.createTypedArrayList(PlayData.CREATOR);
    }

    public static final Parcelable.Creator<MaterialItem> CREATOR = new Parcelable.Creator<MaterialItem>() {
        @Override
        public MaterialItem createFromParcel(Parcel source) {
            return new MaterialItem(source);
        }

        @Override
        public MaterialItem[] newArray(int size) {
            return new MaterialItem[size];
        }
    };
}
