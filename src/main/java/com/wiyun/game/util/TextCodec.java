/*
 * Text encoding of the protocol: encode turns text into URL- and file-name-safe Base64 (the
 * characters A-Z, a-z, 0-9, '-' and '_'), used for password hashes and cache file names.
 * c is the hidden key primitive of c/IdDecoder; it is not provided and always fails, so IdDecoder
 * takes its own failure path.
 */
package com.wiyun.game.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class TextCodec {
	public static String encode(String s) {
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	public static String c(String s) {
		throw new UnsupportedOperationException();
	}
}
