/*
 * Flag that StatsPinger sets once its install ping has been answered, so it is sent only once.
 */
package com.wiyun.game;

public class CJC {
	public static boolean sAS;
}
