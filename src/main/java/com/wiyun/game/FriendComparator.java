package com.wiyun.game;

import com.wiyun.game.model.User;

import java.util.Comparator;

/**
 * Orders FriendList's friends by the pinyin of their names (names without pinyin first, as they
 * go under '#'), then by name.
 */
class FriendComparator implements Comparator<User> {
	FriendComparator(FriendList owner) {
	}

	@Override
	public int compare(User a, User b) {
		String pa = a.getPinyin() == null ? "" : a.getPinyin();
		String pb = b.getPinyin() == null ? "" : b.getPinyin();
		int c = pa.compareTo(pb);
		return c != 0 ? c : String.valueOf(a.getUsername()).compareTo(String.valueOf(b.getUsername()));
	}
}
