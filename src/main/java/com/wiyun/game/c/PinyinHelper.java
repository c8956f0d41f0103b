/*
 * Lower-case Hanyu Pinyin of a name, without tones, for sorting and indexing the friend list;
 * characters that are not Chinese are kept as they are.
 */
package com.wiyun.game.c;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinHelper {
	public static String toPinyin(String name) {
		final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			return net.sourceforge.pinyin4j.PinyinHelper.toHanYuPinyinString(name, format, "", true).toLowerCase();
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return name.toLowerCase();
		}
	}
}
