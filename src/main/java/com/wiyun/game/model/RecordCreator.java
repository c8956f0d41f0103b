package com.wiyun.game.model;

import android.os.Parcel;
import android.os.Parcelable;

class RecordCreator implements Parcelable.Creator<User2> {
	@Override
	public User2 createFromParcel(Parcel in) {
		return new User2(in);
	}

	@Override
	public User2[] newArray(int size) {
		return new User2[size];
	}
}
