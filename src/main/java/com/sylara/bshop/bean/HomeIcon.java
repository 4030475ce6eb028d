/*
 * Home icon with a name, picture and link. It is built from a JSONObject or restored from a
 * Parcel, so it can be passed between Android components.
 */
package com.sylara.bshop.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import org.json.JSONObject;

@Keep
public class HomeIcon implements Parcelable {

    public String iconLink;
    public String iconName;
    public String iconPic;

    /**
     * optString yields an empty string for absent keys, so no field is left null by this
     * constructor.
     */
    public HomeIcon(JSONObject json) {
        iconName = json.optString("iconName");
        iconPic = json.optString("iconPic");
        iconLink = json.optString("iconLink");
    }

    /**
     * Reads in the same order writeToParcel writes: name, picture, link. Changing one order
     * without the other silently swaps fields.
     */
    protected HomeIcon(Parcel in) {
        iconName = in.readString();
        iconPic = in.readString();
        iconLink = in.readString();
    }

    public static final Creator<HomeIcon> CREATOR = new Creator<HomeIcon>() {
        @Override
        public HomeIcon createFromParcel(Parcel in) {
            return new HomeIcon(in);
        }

        @Override
        public HomeIcon[] newArray(int size) {
            return new HomeIcon[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(iconName);
        dest.writeString(iconPic);
        dest.writeString(iconLink);
    }
}
