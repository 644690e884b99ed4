/*
 * Carries a role index, a user name, a list of message ids and a list of GroupMessageItem objects
 * between components through a Parcel. The getters and setters hand out and store the list
 * references themselves, so a caller that changes a returned list changes this object.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ShareInfo implements Parcelable {
    /**
     * Stays -1 until a role index is set, and both lists start empty, so the getters return null
     * only after a setter stores null.
     */
    private int roleIndex = -1;
    private List<Integer> msgIds = new ArrayList<>();
    private String userName;
    private List<GroupMessageItem> msgItems= new ArrayList<>();

    public List<GroupMessageItem> getMsgItems() {
        return msgItems;
    }

    public List<Integer> getMsgIds() {
        return msgIds;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getUserName() {
        return userName;
    }

    public void setMsgItems(List<GroupMessageItem> msgItems) {
        this.msgItems = msgItems;
    }

    public void setMsgIds(List<Integer> msgIds) {
        this.msgIds = msgIds;
    }

    public void setRoleIndex(int role_idx) {
        this.roleIndex = role_idx;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel order is userName, roleIndex, msgIds, msgItems, which differs from the field
        // order, and the Parcel constructor follows it.
        dest.writeString(this.userName);
        dest.writeInt(this.roleIndex);
        dest.writeList(this.msgIds);
        dest.writeTypedList(this.msgItems);
    }

    public ShareInfo() {
    }

    private ShareInfo(Parcel source) {
        this.userName = source.readString();
        this.roleIndex = source.readInt();
        // readList appends into msgIds, which the field initializer has already set to an empty
        // list before this body runs.
        source.readList(this.msgIds, List.class.getClassLoader());
        this.msgItems = source.createTypedArrayList(GroupMessageItem.CREATOR);
    }

    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel source) {
            return new ShareInfo(source);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };
}
