/*
 * Mutable result record that ResponseParser fills and EventBus hands to filters and handlers.
 */
package com.wiyun.game.event;

public class ApiResponse {
  public int requestCode;
  public int httpStatus;
  public boolean failed;
  public Object data;
  public int totalCount;
  public int appPoints;
  public String[] extras;
  public long requestId;
  public boolean propagate = true;

  public ApiResponse() {
  }

  // extras holds alternating key/value pairs
  public String getExtra(String key) {
    String s;
    if (extras != null) {
      s = null;
      // Stops before a trailing unpaired key, and the first match wins; for example,
      // {"a","1","b","2"} with "b" gives "2".
      for (int i = 0; i < extras.length - 1; i += 2) {
        String k = extras[i];
        if (k.equals(key)) {
          s = extras[i + 1];
          break;
        }
      }
    } else {
      s = null;
    }
    return s;
  }
}
