/*
 * Holds a play book, made of a numeric id, title, author, description and its PlayData episodes,
 * in public fields that callers set directly. Parcelling writes the four scalar fields and then
 * the episode list, and the private Parcel constructor reads them back in that same order.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradedex.zzplay.db.bean.PlayData;

import java.util.ArrayList;
import java.util.List;

public class PlayBookData implements Parcelable {
    public int bookId;
    public String title;
    public String author;
    public String description;
    public List<PlayData> episodes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bookId);
        dest.writeString(this.title);
        dest.writeString(this.author);
        dest.writeString(this.description);
        dest.writeTypedList(this.episodes);
    }

    public PlayBookData() {
    }

    private PlayBookData(Parcel source) {
        this.bookId = source.readInt();
        this.title = source.readString();
        this.author = source.readString();
        this.description = source.readString();
        // Reads into a freshly created list, so episodes is never null after unparcelling.
        List<PlayData> l = new ArrayList<>();
        source.readTypedList(l, PlayData.CREATOR);
        this.episodes = l;
    }

    public static final Creator<PlayBookData> CREATOR = new Creator<PlayBookData>() {
        @Override
        public PlayBookData createFromParcel(Parcel source) {
            return new PlayBookData(source);
        }

        @Override
        public PlayBookData[] newArray(int size) {
            return new PlayBookData[size];
        }
    };
}
