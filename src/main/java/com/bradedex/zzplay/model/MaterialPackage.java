/*
 * Groups several Material entries under a title, image, version code and searchable flag of its
 * own, parcelling the inherited fields first and the item list after them.
 */
package com.bradedex.zzplay.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MaterialPackage extends Material implements Parcelable {
    private List<Material> items;

    public MaterialPackage() {
    }

    public List<Material> getItems() {
        return items;
    }

    public void setItems(List<Material> items) {
        this.items = items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The items follow the base fields and are rebuilt with Material.CREATOR, so the read in
        // the Parcel constructor must stay after super(in).
        dest.writeTypedList(this.items);
    }

    protected MaterialPackage(Parcel in) {
        super(in);
        this.items = in.createTypedArrayList(Material.CREATOR);
    }

    public static final Parcelable.Creator<MaterialPackage> CREATOR = new Parcelable.Creator<MaterialPackage>() {
        @Override
        public MaterialPackage createFromParcel(Parcel source) {
            return new MaterialPackage(source);
        }

        @Override
        public MaterialPackage[] newArray(int size) {
            return new MaterialPackage[size];
        }
    };
}
