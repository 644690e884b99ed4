/*
 * Bundles one cast slot: a role, a display name, the group message linked to it, and selected,
 * hidden and voted flags. The getters read through role and message, and return a default (0, -1
 * or an empty string) when the object they read is null. All fields go to and come from a Parcel
 * in one fixed order, so instances can be passed between Android components.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CastInfo implements Parcelable {
    public Role role;
    public String name;
    public GroupMessageItem message;
    public boolean selected;
    public boolean hidden;
    public boolean voted;

    public CastInfo() {
    }

    /**
     * Hidden takes precedence over the message, so a hidden cast whose message has msgId 42 still
     * returns 0.
     */
    public int getMsgId() {
        return hidden || this.message == null ? 0 : message.msgId;
    }

    public String getRoleName() {
        return role != null ? role.name : "";
    }

    public int getRoleId() {
        return role != null ? role.roleIdx : -1;
    }

    public int getGender() {
        return message != null ? message.gender : 0;
    }

    public int getUserId() {
        return message != null ? message.userId : 0;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor below, and each boolean travels as one
        // byte, 1 or 0.
        dest.writeParcelable(this.role, flags);
        dest.writeString(this.name);
        dest.writeParcelable(this.message, flags);
        dest.writeByte((byte) (this.selected ? 1 : 0));
        dest.writeByte((byte) (this.hidden ? 1 : 0));
        dest.writeByte(this.voted ? (byte) 1 : (byte) 0);
    }

    protected CastInfo(Parcel in) {
        this.role = in.readParcelable(Role.class.getClassLoader());
        this.name = in.readString();
        this.message = in.readParcelable(GroupMessageItem.class.getClassLoader());
        this.selected = in.readByte() != 0;
        this.hidden = in.readByte() != 0;
        this.voted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CastInfo> CREATOR = new Parcelable.Creator<CastInfo>() {
        @Override
        public CastInfo createFromParcel(Parcel source) {
            return new CastInfo(source);
        }

        @Override
        public CastInfo[] newArray(int size) {
            return new CastInfo[size];
        }
    };
}
