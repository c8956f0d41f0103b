/*
 * Parcelable creator that rebuilds User objects through User's Parcel constructor and allocates
 * User arrays.
 */
package com.wiyun.game.model;

import android.os.Parcel;
import android.os.Parcelable;

class RecordCreator implements Parcelable.Creator<User> {
	@Override
	public User createFromParcel(Parcel in) {
		return new User(in);
	}

	@Override
	public User[] newArray(int size) {
		return new User[size];
	}
}
