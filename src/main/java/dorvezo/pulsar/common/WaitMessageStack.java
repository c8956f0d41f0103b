/*
 * Shared static counters for loading progress: the current step measured against the maximum step.
 */
package dorvezo.pulsar.common;

/**
 * 用于辅助绘制载入进度条的静态堆栈类
 * 
 */
public class WaitMessageStack {

	public static float maxStep;
	public static float nowStep;

	public static void clear() {
		nowStep = maxStep = 0;
	}

}
