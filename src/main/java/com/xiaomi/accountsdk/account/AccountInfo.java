/*
 * Carries four profile strings across a Binder call by writing and reading them in one fixed
 * order.
 */
package com.xiaomi.accountsdk.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The profile of a signed-in account that AccountService.getAccountInfo hands across processes.
 */
public class AccountInfo implements Parcelable {
    public final String userId;
    public final String email;
    public final String nickname;
    public final String avatarUrl;

    public AccountInfo(String userId, String email, String nickname, String avatarUrl) {
        this.userId = userId;
        this.email = email;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel; moving a field on
        // one side only would swap values between fields. Null strings are written and read back
        // as null.
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeString(nickname);
        dest.writeString(avatarUrl);
    }

    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the four reads take userId, email,
            // nickname and avatarUrl in the order writeToParcel wrote them.
            return new AccountInfo(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
}
