/*
 * Callback EventBus runs on each response before handlers; clearing propagate stops delivery.
 */
package com.wiyun.game.event;

public interface ButtonStateListener {
	public void filter(ApiResponse response);
}
