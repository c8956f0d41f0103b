/*
 * Receives each ApiResponse that EventBus delivers after the filters leave propagate true.
 */
package com.wiyun.game.event;

public interface EventListener {
  public void handle(ApiResponse response);
}
