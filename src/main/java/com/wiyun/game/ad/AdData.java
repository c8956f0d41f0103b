/*
 * Plain data holder for one ad. Its fields are read directly by the drawing and click code. Two
 * ads are the same ad when both key and source match.
 */
package com.wiyun.game.ad;

import android.graphics.Bitmap;

class AdData {
  String adKey;
  String adSource;
  int refreshInterval;
  int priority;
  String adLabel;
  String target;
  String contentType;
  String trackingUrl;
  String title;
  String description;
  String text;
  String smsBody;
  Bitmap icon;
  Bitmap image;
  String landingPage;
  String imageUrl;
  int adWidth;
  int adHeight;
  int adLayout;
  float textSize = 13;
  String iconUrl;
  String subText;
  String subHeading;
  String serial;
  String resId;
  int backgroundColor;
  int textColor;

  /**
   * Each bitmap is recycled only if it is not already recycled, then nulled so later null checks
   * skip it.
   */
  public void recycleBitmaps() {
    if (null != icon && !icon.isRecycled()) {
      icon.recycle();
    }
    icon = null;
    
    if (null != image && !image.isRecycled()) {
      image.recycle();
    }
    image = null;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof AdData) {
      // Assumes adKey and adSource are non-null. An object of any other type falls back to
      // identity equality.
      return ((AdData) o).adKey.equals(adKey) && ((AdData) o).adSource.equals(adSource);
    }
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    // Hashes adKey alone, which stays consistent with equals because equal ads share adKey.
    return adKey.hashCode();
  }
}
