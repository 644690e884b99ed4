/*
 * Describes a material by title, image address, version code and a searchable flag, with plain
 * getters and setters. MaterialItem and MaterialPackage extend it and call writeToParcel and the
 * Parcel constructor first, so these four fields form the shared leading part of their parcel
 * data.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Material implements Parcelable {
	protected String title;
	protected String imageUrl;
	protected int versionCode;
	protected boolean searchable;

	public Material() {
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.imageUrl);
		dest.writeInt(this.versionCode);
		dest.writeByte((byte) (this.searchable ? 1 : 0));
	}

	protected Material(Parcel in) {
		this.title = in.readString();
		this.imageUrl = in.readString();
		this.versionCode = in.readInt();
		this.searchable = in.readByte() != 0;
	}

	public static final Creator<Material> CREATOR = new Creator<Material>() {
		@Override
		public Material createFromParcel(Parcel source) {
			return new Material(source);
		}

		@Override
		public Material[] newArray(int size) {
			return new Material[size];
		}
	};
}
