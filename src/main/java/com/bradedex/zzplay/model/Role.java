package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One role of a play script. Parcelable because CastInfo carries it between screens.
 * avatarUrl is a remote image; avatarName names a drawable or a local image, used when there is
 * no URL (the narrator) or when localAvatar is set. lineIndexes starts empty, never null, because
 * the script loader adds each line the role speaks.
 */
public class Role implements Parcelable {
    public int roleIdx;
    public int roleStat;
    public String name;
    public String note;
    public String furiganaName;
    public String avatarName;
    public String avatarUrl;
    public boolean localAvatar;
    public boolean isAllRole;
    public boolean isDefault;
    public boolean selected;
    public boolean hidden;
    public ArrayList<Integer> lineIndexes = new ArrayList<>();

    public Role() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.roleIdx);
        dest.writeInt(this.roleStat);
        dest.writeString(this.name);
        dest.writeString(this.note);
        dest.writeString(this.furiganaName);
        dest.writeString(this.avatarName);
        dest.writeString(this.avatarUrl);
        dest.writeByte((byte) (this.localAvatar ? 1 : 0));
        dest.writeByte((byte) (this.isAllRole ? 1 : 0));
        dest.writeByte((byte) (this.isDefault ? 1 : 0));
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeByte((byte) (this.hidden ? 1 : 0));
        dest.writeList(this.lineIndexes);
    }

    protected Role(Parcel in) {
        this.roleIdx = in.readInt();
        this.roleStat = in.readInt();
        this.name = in.readString();
        this.note = in.readString();
        this.furiganaName = in.readString();
        this.avatarName = in.readString();
        this.avatarUrl = in.readString();
        this.localAvatar = in.readByte() != 0;
        this.isAllRole = in.readByte() != 0;
        this.isDefault = in.readByte() != 0;
        this.selected = in.readByte() != 0;
        this.hidden = in.readByte() != 0;
        in.readList(this.lineIndexes, Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<Role> CREATOR = new Parcelable.Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel source) {
            return new Role(source);
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
}
