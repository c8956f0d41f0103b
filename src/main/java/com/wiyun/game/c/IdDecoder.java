/*
 * Checks an app key string and extracts the number carried in it, returning it as a decimal string
 * or null. decodeResourceId splits the hex id into a key, a masked payload and a check byte. It
 * passes the payload to unscramble, which derives a binary key string with deriveKey and runs
 * rounds of XOR, rotate and shuffleChars. The static permutation table is read only by
 * shuffleChars.
 */
package com.wiyun.game.c;

import java.io.IOException;
import java.util.Random;

import com.wiyun.game.util.TextCodec;

public class IdDecoder {
	static Random random = new Random();
	static int permutations[][] = new int[][] { { 2, 3, 5, 4, 1, 0 }, { 3, 4, 5, 1, 0, 2 }, { 0, 5, 2, 1, 3, 4 },
			{ 5, 4, 3, 2, 0, 1 }, { 5, 3, 1, 4, 0, 2 }, { 2, 4, 0, 3, 5, 1 }, { 4, 2, 0, 3, 1, 5 },
			{ 4, 0, 2, 5, 1, 3 } };

	/**
	 * For a 10-character id, key is characters 0–7 and the payload is characters 2–7, so the two
	 * overlap. Any parse error, or a vNum of zero in the modulus, is caught and yields null.
	 */
	static String decodeResourceId(String id) {
		if (id == null || id.length() < 10) return null;

		String ret = null;
		try {
			int vNum = Integer.parseInt(id.substring(0, 2), 16);
			String key = id.substring(0, 8);

			int rs4t = Integer.parseInt(id.substring(id.length() - 2), 16);
			int rs5 = Integer.parseInt(id.substring(id.length() - 8, id.length() - 2), 16);

			// The last byte is XORed off the payload before unscrambling; the result is accepted
			// only if rs5 * 997 % vNum reproduces that byte.
			rs5 = rs5 ^ rs4t;
			String rs5Str = String.format("%06x", rs5);
			rs5Str = unscramble(rs5Str, key, TextCodec.c(key));
			rs5 = Integer.parseInt(rs5Str, 16);
			ret = rs5 * 997 % vNum == rs4t ? String.valueOf(rs5) : null;

		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Code Shuffler Box
	 * 
	 * @param origStr
	 * @param boxID
	 *            - box index, taken modulo 8
	 */
	private static String shuffleChars(String origStr, int boxID) {
		String newcode = new String();
		boxID = boxID % 8;
		char[] temp = origStr.toCharArray();
		// Character j moves to position permutations[boxID][j]; only the first six characters are
		// read, so the input needs at least six.
		for (int j = 0; j < 6; j++) {
			temp[permutations[boxID][j]] = origStr.charAt(j);
		}
		for (int j = 0; j < 6; j++) {
			newcode += temp[j];
		}
		return newcode;
	}

	/**
	 * Rotate the String
	 * 
	 * @param s
	 *            - string
	 * @param d
	 *            - rotation direction (+ -> right, - -> left)
	 * @param n
	 *            - rotation Length
	 */
	private static String rotate(String s, int d, int n) {
		// Example: "abcdef" with d = 1 and n = 2 gives "efabcd", and with d = -1 gives "cdefab";
		// any d other than ±1 leaves s unchanged.
		n = (n % s.length());
		if (n > 0) {
			switch (d) {
			case -1:
				s = s.substring(n, s.length()) + s.substring(0, n);
				break;
			case 1:
				s = s.substring(s.length() - n, s.length()) + s.substring(0, s.length() - n);
				break;
			}
		}
		return s;
	}

	/**
	 * Derive the code key using keymasker.
	 * 
	 * @param k
	 *            key
	 * @param km
	 *            keyMasker
	 * @throws IOException
	 */
	private static String deriveKey(String k, String km) throws IOException {
		long lk, lkm, newkey_i;
		String sk, skm;
		k = TextCodec.c(k).substring(0, 8);
		km = TextCodec.c(km).substring(0, 8);

		lk = Math.abs(Long.parseLong(k, 16));
		lkm = Math.abs(Long.parseLong(km, 16));
		newkey_i = lk ^ lkm;

		sk = String.format("%010d", lk);
		skm = String.format("%010d", lkm);

		String tempkey = TextCodec.c(sk + skm);

		for (int j = 0; j < 16; j++) {
			if (j % 2 == 0) {
				newkey_i = Math.abs(((newkey_i ^ tempkey.charAt(j)) << 2 ^ lkm) % 1000000000L);
			} else {
				newkey_i = newkey_i ^ tempkey.charAt(j);
			}
		}
		String r = Long.toBinaryString(newkey_i);
		if (r.length() > 56) {
			r.substring(0, 55);
		}
		return r;
	}

	/**
	 * Un-Scramble the code number from the given set of code-key, code-key-mask
	 * and code-number set.
	 * 
	 * @param codeNumber
	 *            original code number
	 * @param key
	 *            keycode
	 * @param keyMask
	 *            keycode mask
	 * @throws IOException
	 */
	private static String unscramble(String codeNumber, String key, String keyMask) throws IOException {
		String newCode = codeNumber;
		int codelen2 = newCode.length() / 2;
		int codelen = newCode.length();
		String k = deriveKey(key, keyMask);
		int NumRounds = 15;
		String k1 = rotate(k, 1, NumRounds);
		// Rounds run for i from 15 down to 0. Each three-digit hex half is XORed with the first or
		// last codelen2 binary digits of k1 and reprinted as three hex digits. Then k1 rotates
		// left by one and the digits are shuffled with box i + 1.
		for (int i = NumRounds; i >= 0; i--) {
			int m1 = (int) Long.parseLong(newCode.substring(0, codelen2), 16);
			int m2 = (int) Long.parseLong(newCode.substring(codelen2, codelen), 16);
			int k1_1 = Integer.valueOf(k1.substring(0, codelen2), 2);
			int k1_2 = Integer.valueOf(k1.substring(k1.length() - codelen2, k1.length()), 2);
			String r1 = String.format("%03x", k1_1 ^ m1);
			String r2 = String.format("%03x", k1_2 ^ m2);
			newCode = r1 + r2;
			k1 = rotate(k1, -1, 1);
			newCode = shuffleChars(newCode, i + 1);
		}
		return newCode;
	}
}
