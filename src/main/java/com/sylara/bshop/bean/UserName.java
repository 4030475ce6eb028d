/*
 * Holds one account's ucname and role and carries it between activities as a Parcelable. The
 * Parcel constructor reads the two strings in the order writeToParcel writes them, so both must
 * change together; CREATOR is the factory Android uses to rebuild single instances and arrays.
 */
package com.sylara.bshop.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * One account found for a phone number, passed to ChooseUserNameActivity.
 */
@Keep
public class UserName implements Parcelable {
    public String ucname;
    public String role;

    public UserName() {
    }

    protected UserName(Parcel in) {
        ucname = in.readString();
        role = in.readString();
    }

    public static final Creator<UserName> CREATOR = new Creator<UserName>() {
        @Override
        public UserName createFromParcel(Parcel in) {
            return new UserName(in);
        }

        @Override
        public UserName[] newArray(int size) {
            return new UserName[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ucname);
        dest.writeString(role);
    }
}
