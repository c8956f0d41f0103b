/*
 * A single clickable banner view that draws one ad and opens that ad's target when the ad is
 * tapped or selected with a key. On each redraw, onDraw calls drawContent. drawContent lays out an
 * optional icon on the left, a glossy background, then either the ad image or the ad text. It also
 * draws two small right-edge images. Long text is wrapped once by wrapText and shown as two-line
 * pages that cross-fade through self-scheduled redraws, using the lineIndex/isFading fields. Touch
 * and key handlers drive the pressed state. Releasing while pressed calls handleAdClick, which
 * records the click, starts an intent chosen by content type and notifies the listener.
 */
package com.wiyun.game.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

class AdContainerView extends View {
  /**
   * May be null. In that case the view is neither focusable nor clickable, onDraw draws nothing,
   * and measureHeight skips its layout check.
   */
  private final AdData adData;
  private int backgroundColor, textColor;
  /**
   * Created once and shared by every instance, so each new view does not create its own typeface.
   */
  private static final Typeface sansSerifTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);    
  private Paint paint;
  private AdView.AdListener listener;

    
  /**
   * Text size is set here, and drawScrollingText sets it again before each text draw.
   */
  public AdContainerView(Context context, AdData adData, AdView.AdListener listener) {
    super(context);
    this.adData = adData;
    this.backgroundColor = Color.BLACK;
    this.textColor = Color.WHITE;
    this.listener = listener;
    if (adData != null) {
      setFocusable(true);
      setClickable(true);
    }
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTypeface(sansSerifTypeface);
    paint.setTextSize(getTextSize());
  }

  /**
   * A line that starts a block (the first line, or one right after a line break) keeps its leading
   * indentation and loses only trailing characters at or below a space. Any other line is trimmed
   * at both ends, because it starts just after a soft wrap point. Blank-only input is returned
   * unchanged.
   */
  private static String trimText(String text, boolean isFirstOfBlock) {
    if (isFirstOfBlock) {
      for (int i = text.length() - 1; i >= 0; i--) {
        if (text.charAt(i) > ' ') {
          return (i > 0) ? text.substring(0, i + 1) : text;
        }
      }
      return text;
    }
    return text.trim();
  }
    
  /**
   * Fits the ad image inside the view, keeping its aspect ratio.
   */
  private void drawImage(Canvas canvas) {
   
    Bitmap bitmap = adData.image;
   
    if (bitmap!=null) {
      
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      Rect dst;
      
      int viewWidth = getWidth();
      int viewHeight = getHeight();
      float xscale = ( (float) h) / viewHeight;
      float yscale = ( (float) w) / viewWidth;
      
      // Both ratios are at most 1, so the image fits as it is and is centred at its natural size.
      if (xscale <= 1 && yscale <= 1) { 
        int left = (viewWidth - w) / 2;
        int top = (viewHeight - h) / 2;
        dst = new Rect(left, top, left + w, top + h);
        drawBitmap(canvas, dst, bitmap);
      
      } else {
        // Both sides are divided by the larger ratio so the overflowing side matches the view.
        // Example: a 640x100 image in a 320x50 view gives ratios of 2 and 2, so it is drawn at
        // 320x50 from (0,0). The compound division truncates back to int.
        float scale = Math.max(xscale, yscale);
        h /= scale;
        w /= scale;
        int left = (viewWidth - w) / 2;
        int top = (viewHeight - h) / 2;
        dst = new Rect(left, top, left + w, top + h);
        drawBitmap(canvas, dst, bitmap);
      }
    }
  }
  
  /**
   * Draws a 2px orange rounded outline whose corners use a 3px radius.
   */
  private static void drawBorder(Canvas canvas, Rect border) {
    //Draw the smooth border
    final int borderColor = 0xFFEE7F27;
    Paint p2 = new Paint();
    p2.setAntiAlias(true);
    p2.setColor(borderColor);
    p2.setStyle(Paint.Style.STROKE);
    p2.setStrokeWidth(2);
    p2.setPathEffect(new CornerPathEffect(3));
    Path path = new Path();
    RectF rect = new RectF(border);
    path.addRoundRect(rect, 3, 3, Path.Direction.CW);
    canvas.drawPath(path, p2);
    
  }
  /**
   * Paints a solid fill, then a second pass with a shader from translucent white at the top to
   * transparent at y = height. This gives a gloss over the fill.
   */
  private static void fillBackground(Canvas canvas, Rect frame, int backgroundColor) {
    Rect rect = frame;
    Paint p1 = new Paint();
    p1.setColor(backgroundColor);
    p1.setAntiAlias(true);
    canvas.drawRect(rect, p1);

    // Gloss gradient over the fill
    p1.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect
        .height(), 0x66FFFFFF, 0, Shader.TileMode.MIRROR));
    canvas.drawRect(rect, p1);
    // The shader is cleared after the second pass.
    p1.setShader(null);
  
  }
  
  /**
   * Scales the whole bitmap into the frame rectangle, which may change its aspect ratio.
   */
  private static void drawBitmap(Canvas canvas, Rect frame, Bitmap bitmap) {
    Paint p1 = new Paint();
    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), frame, p1);
  
  }

  /**
   * Greedy line breaker. Characters are added until the measured width from lineStart passes
   * maxWidth, then the line is cut at the last soft break point. Any \n or \r always forces a
   * break.
   */
  private static String[] wrapText(Paint paint, String text, float maxWidth) {
    if (text == null) {
      return null;
    }

    LinkedList<String> lines = new LinkedList<String>();

    // One digit's width is taken off the limit as slack.
    maxWidth -= paint.measureText("0");

    char[] charArray = text.toCharArray();
    int lineStart = 0;
    int wrappableIndex = 0;
    boolean justStartedNewLine = true;

    for (int i = 0, last = 0; i < charArray.length; i++) {
      boolean wrappableBefore = charArray[i] == '-' || charArray[i] == '/';
      boolean wrappableAfter = charArray[i] == ' ';
      boolean wrappableNewline = charArray[i] == '\n';
      boolean wrappableCarriage = charArray[i] == '\r';
      boolean wrappable = wrappableNewline || wrappableCarriage;
      float width = paint.measureText(charArray, lineStart, i - lineStart);
      // breakIndex is chosen in order: the hard break itself, then the last soft point after
      // lineStart, then the character before the one that overflowed. Example: "buy now"
      // overflowing at 'w' breaks after "buy" (wrappableIndex 3). The next line then starts at the
      // space and is trimmed to "now".
      if (wrappable || width > maxWidth) {
        int breakIndex = wrappable ? i :
          wrappableIndex > lineStart ? wrappableIndex :
          i - 1;
        lines.add(trimText(text.substring(lineStart, breakIndex), justStartedNewLine));
        if (wrappable) {
          // The break character is skipped for hard breaks only. After a soft break, the next line
          // starts at breakIndex, and trimText removes any leading space.
          lineStart = breakIndex + 1;
          if (wrappableNewline) {
            // Each \n also adds an empty entry, so line feeds produce an extra blank line.
            lines.add(""); // a blank line, which drawText takes where it refuses null
          }
          justStartedNewLine = true;
        } else {
          lineStart = breakIndex;
          justStartedNewLine = false;
        }
      }
      // After '-' or '/', the break comes after the character. After a space, it comes just past
      // the last non-space character, held in last, so a run of spaces breaks at its start.
      if (wrappableBefore)
        wrappableIndex = i + 1;
      if (wrappableAfter)
        wrappableIndex = last + 1;
      else
        last = i;
    }

    // The remaining text always becomes the final line, even when it is empty.
    lines.add(trimText(text.substring(lineStart), justStartedNewLine));

    String[] wrapped = new String[lines.size()];
    lines.toArray(wrapped);
    return wrapped;
  }

  /**
   * Only layout 1 uses the ad's own text size. Every other layout, and a null ad, uses 14.
   */
  private float getTextSize() {
    return (adData != null && adData.adLayout == 1) ? adData.textSize : 14f;
  }
  
  private int getSpecSize(int measureSpec) {
    int result = View.MeasureSpec.getSize(measureSpec);
    return result;
  }
    
  /**
   * Computes the icon and text rectangles for the current size, then paints in order: background,
   * image or text, focus border, icon, pressed overlay, badge and type icon.
   */
  private void drawContent(Canvas canvas) {
    final int margin = 8;
    
    final int maxIconSize = 40, minIconSize = 24;
    int iconSpacing;
    Rect frame = new Rect(0, 0, getWidth(), getHeight());
    Bitmap icon = adData.icon;
    Bitmap bitmap = adData.image;
    
    Rect iconPosition = null, contentFrame;
    int frameHeight = frame.height();
    int iconSizeX, iconSizeY;

    if (icon!=null) {
      int iconWidth = icon.getWidth();
      int iconHeight = icon.getHeight();
      
      
      // A square icon keeps its size only within 24..40 px, otherwise it becomes 40. The same
      // spacing centres it vertically and insets it from the left. Example: a 60px icon in a
      // 50px-tall view becomes 40, spacing 5, icon at 5..45, and text starts at x = 50.
      if (iconWidth==iconHeight) {
        
        iconSizeX = iconWidth;
        if (iconSizeX > maxIconSize || iconSizeX < minIconSize) {
          iconSizeX = maxIconSize;
        }
        iconSpacing = (frameHeight - iconSizeX) / 2;
        iconPosition = new Rect(frame.left + iconSpacing, frame.top + iconSpacing,
            frame.left + iconSpacing + iconSizeX, frame.top + iconSpacing + iconSizeX);
        contentFrame = new Rect(iconSpacing + iconPosition.right, frame.top,
            frame.right - margin, frame.bottom);
            
      } else {
        boolean bitmapXwiderThanY = (iconWidth > iconHeight);
        int bitmapMaxSize = bitmapXwiderThanY ? iconWidth : iconHeight;
        // For a non-square icon, the longer side is forced to 40 when it is out of range, and the
        // other side is scaled to match. Example: 80x40 becomes 40x20. In a 50px frame this gives
        // a left inset of 5 and a top inset of 15.
        if (bitmapMaxSize > maxIconSize || bitmapMaxSize < minIconSize) {
          if (bitmapXwiderThanY) {
            iconSizeX = maxIconSize;
            iconSizeY = iconHeight * iconSizeX / iconWidth;
          } else {
            iconSizeY = maxIconSize;
            iconSizeX = iconWidth * iconSizeY / iconHeight;
          }
        }
        else
        {
          iconSizeX = iconWidth;
          iconSizeY = iconHeight;
        }
             
        // The horizontal inset is measured against the frame height as well as the width.
        int iconSpacingX = (frameHeight - iconSizeX) / 2;
        int iconSpacingY = (frameHeight - iconSizeY) / 2;
        iconPosition = new Rect(frame.left + iconSpacingX, frame.top + iconSpacingY, 
            frame.left + iconSizeX + iconSpacingX, frame.top + iconSizeY + iconSpacingY);
          
        contentFrame = new Rect(iconSpacingX + iconPosition.right, frame.top,
            frame.right - margin, frame.bottom);

      }
    } else {
      contentFrame = new Rect(frame.left + margin, frame.top,
          frame.right - margin, frame.bottom);
      iconPosition = null;
    }
    
    // While pressed, the fill is orange and the text is black. The configured colours are used
    // only when the view is not pressed.
    if (isPressed()) {
      fillBackground(canvas, frame, 0xFFFFB400);
      if (bitmap!=null)
        drawImage(canvas);
      else
        drawScrollingText(canvas, contentFrame, Color.BLACK);
      
    } else {
      fillBackground(canvas, frame, backgroundColor);
      if (bitmap!=null)
        drawImage(canvas);
      else 
        drawScrollingText(canvas, contentFrame, textColor);
      if (hasFocus()) {
        // The border is nudged down 1px and frame is then restored. The badge and type icon below
        // take their sizes from frame.height().
        frame.top++;
        drawBorder(canvas, frame);
        frame.top--;
      }
    }
    if (icon!=null)
      drawBitmap(canvas, iconPosition, icon);
    
    if (bitmap!=null) {
      if (isPressed()) {
        canvas.drawColor(0x33FFFFFF);
      }
    }
    
    // Badge in the upper half of the right edge
    byte[] data = AdImages.bannerPng;
    // Decoded again on every draw and recycled right after use.
    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
     
    if (bitmap!=null) {
      int width = bitmap.getWidth();
      // Clamped so the image fits a square of half the view height minus 2px. It is placed in the
      // upper half and centred horizontally within that square at the right edge.
      if (width>frame.height()/2) width = frame.height()/2-2;
      int height = bitmap.getHeight();
      if (height>frame.height()/2) height = frame.height()/2-2;
      
      int top = (frame.height()/2-height)/2;
      int left = frame.right - width-(frameHeight/2-width)/2;
      Rect dst = new Rect(left, top+3, left+width, top + height+3);
      drawBitmap(canvas, dst, bitmap);
      bitmap.recycle();
    }
    
    // Content type icon in the lower half of the right edge, drawn square
    bitmap = getTypeIcon();
    if (bitmap!=null) {
      int width = bitmap.getWidth();
      if (width>frame.height()/2) width = frame.height()/2-2;
      
      int pad = (frame.height()/2-width)/2;
      int top = frame.height()/2+pad;
      int left = frame.right - width-pad;
      Rect dst = new Rect(left, top+2, left+width, top + width+2);
      drawBitmap(canvas, dst, bitmap);
      bitmap.recycle();
    }
    
  }

  /**
   * The draw position comes from frame.left and frame.height() only, so the text is centred within
   * the view height.
   */
  private void drawScrollingText(Canvas canvas, Rect frame, int textColor) {
    String text = adData.text;
    if (text == null) return;

    paint.setTextSize(getTextSize());
    paint.setColor(textColor);

    // Wrapping is done once, on the first draw, for that frame width less 25px. Later size changes
    // reuse the cached lines.
    if (wrappedLines == null) {
      wrappedLines = wrapText(paint, text, frame.width() - 25);
      lineIndex = 0;
      lastSwitchTime = System.currentTimeMillis();
    }

    final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    final float fontHeight = fontMetrics.descent - fontMetrics.ascent;

    // With fewer than 3 lines there is no paging. The lines are drawn once, centred as if there
    // were two.
    if (wrappedLines.length < 3) {
      float y = -(int) paint.ascent() + (frame.height() - fontHeight - fontHeight) / 2;
      for (String string : wrappedLines) {
        canvas.drawText(string, frame.left, y, paint);
        y += fontHeight;
      }
      return;
    }

    final long DELAY_TIME = 5000;
    final long FADING_DURATION = 1000;
    long currentTime = System.currentTimeMillis();

    // A page stays for 5 seconds, but redraws are only scheduled every 3 seconds when idle. So a
    // fade can start up to about 3 seconds after that point.
    if (!isFading && currentTime > lastSwitchTime + DELAY_TIME) {
      lastSwitchTime = currentTime;
      isFading = true;
      fadeStartTime = currentTime;
    }

    if (isFading) {
      // progress runs from 1 to 0 over one second. The current page slides up and fades out, while
      // the next page rises from below with the opposite alpha.
      float fadeProgress = (currentTime - fadeStartTime) / (float) FADING_DURATION;
      float progress = Math.max(0, 1 - fadeProgress);

      paint.setAlpha((int) (255 * progress));
      int lines = Math.min(2, wrappedLines.length - lineIndex);
      float delta = fontHeight * lines; 
      float y = (frame.height() - delta) / 2.0f + delta;
      canvas.drawText(wrappedLines[lineIndex], frame.left,
          y * progress - fontHeight * lines - fontMetrics.ascent, paint);
      if (lines > 1) {
        canvas.drawText(wrappedLines[lineIndex + 1], frame.left,
            y * progress - fontMetrics.descent, paint);
      }

      // Pages advance two lines at a time and wrap to 0. Example: with 5 lines, index 2 goes to 4
      // and index 4 goes to 0. With 4 lines, index 2 goes to (2+2)%4 = 0.
      int nextIndex = wrappedLines.length - lineIndex >= 2 ? (lineIndex + 2) % wrappedLines.length : 0;
      lines = Math.min(2, wrappedLines.length - nextIndex);
      y = (frame.height() - (fontHeight * lines)) / 2.0f;
      paint.setAlpha(255 - paint.getAlpha());
      canvas.drawText(wrappedLines[nextIndex], frame.left,
          y + (frame.height() - y) * progress - fontMetrics.ascent, paint);
      if (lines > 1) {
        canvas.drawText(wrappedLines[nextIndex + 1], frame.left,
            y + fontHeight + (frame.height() - y) * progress - fontMetrics.ascent, paint);
      }

      // When the fade ends, the next page becomes current and the 5-second hold restarts. Redraws
      // run every 50ms while fading.
      if (progress == 0) {
        isFading = false;
        lineIndex = nextIndex;
        lastSwitchTime = currentTime;

        postInvalidateDelayed(3000);
      } else {
        postInvalidateDelayed(50);
      }
    } else {
      paint.setAlpha(255);
      int lines = Math.min(2, wrappedLines.length - lineIndex);
      float delta = fontHeight * lines;
      float y = (frame.height() - delta) / 2.0f + -(int) paint.ascent();
      for (int i = 0 ; i < lines; ++i) {
        canvas.drawText(wrappedLines[lineIndex + i], frame.left, y, paint);
        y += fontHeight;
      }

      postInvalidateDelayed(3000);
    }
  }

  /**
   * Cached result of wrapText. lineIndex is the first line of the visible page, and lastSwitchTime
   * and fadeStartTime are wall-clock milliseconds.
   */
  private String[] wrappedLines;

  private int lineIndex;
  private long lastSwitchTime;
  private boolean isFading;
  private long fadeStartTime;

  /**
   * Prefers 50px, limits that to the bound under AT_MOST, and takes an exact size as given.
   */
  private int measureHeight(int measureSpec) {

    int specMode = View.MeasureSpec.getMode(measureSpec);
    int specSize = View.MeasureSpec.getSize(measureSpec);
    
    final int screenSmDim = 50;
    
    int size = screenSmDim;
    
    /*
     * Compute the height based on the measure mode.
     */
    switch (specMode) {
    case View.MeasureSpec.UNSPECIFIED:
      size = screenSmDim;
      break;
    case View.MeasureSpec.AT_MOST:
      size = Math.min(screenSmDim, specSize);
      break;
    case View.MeasureSpec.EXACTLY:
      size = specSize;
      break;
    }

    // Layout 2 must be exactly 50 pixels tall
    if (size != screenSmDim && adData != null && adData.adLayout == 2) {
      Log.w("WiYun", "Cannot render the ad into " + size + " vertical pixels because it must be 50 tall.");
      size = 0;
    }

    return size;
  }
  
  /**
   * Maps the content type to one embedded PNG. Both video types share one image, and any other
   * type returns null. The caller recycles the decoded bitmap.
   */
  private Bitmap getTypeIcon() {
    Bitmap panel = null;
    byte[] data;

    if ("text/html".equals(adData.contentType)) {
      data = AdImages.panelPng;
      panel = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    else if ("text/x-phone-number".equals(adData.contentType)) {
      data = AdImages.closeIconPng;
      panel=BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    else if ("text/x-sms-number".equals(adData.contentType)) {
      data = AdImages.logoPng;
      panel=BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    else if ("audio/mp3".equals(adData.contentType)) {
      data = AdImages.buttonPng;
      panel = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    else if ("video/3gpp".equals(adData.contentType)||"video/mp4".equals(adData.contentType)) {
      data = AdImages.cornerIconPng;
      panel = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    else if ("application/x-map".equals(adData.contentType)) {
      data = AdImages.arrowIconPng;
      panel = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    else if ("application/x-app-store".equals(adData.contentType)) {
      data = AdImages.badgePng;
      panel = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    return panel;
  }
  
  /**
   * The pressed state is cleared before the target opens, so the banner does not stay highlighted.
   */
  private void handleAdClick() {
    if (null != adData) { // ad clicked
      // De-select
      if (isPressed())
        setPressed(false);
    
      
      openAdTarget();
    }
   

  }
  
  /**
   * Opens the ad's target.
   */
  private void openAdTarget() {
    // The application context is used for both the background click record and the intents. That
    // is why every intent adds FLAG_ACTIVITY_NEW_TASK.
    final Context context = getContext().getApplicationContext();
    new Thread() {
      @Override
      public void run() {
        AdFetcher.recordClick(context, adData);
      }
    }.start();

    // Each branch catches a failed startActivity and logs it, so a missing handler never escapes
    // the click.
    if ("text/html".equals(adData.contentType)
        || "application/x-app-store".equals(adData.contentType)) {
      // Open the browser
      // OR
      // Open the appstore
      Intent viewInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.target));
      viewInBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(viewInBrowser);
      } catch (Exception e) {
        Log.e("WiYun", "Could not open viewer on ad click to " + adData.target, e);
      }
    } else if ("text/x-phone-number".equals(adData.contentType)) {
        // Open the dialer, passing the phone number from the ad so the user
        // can confirm the call
        Intent callOrDial = new Intent(Intent.ACTION_DIAL);
        callOrDial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callOrDial.setData(Uri.parse("tel:" + adData.target));
        try {
            context.startActivity(callOrDial);
        } catch (Exception e) {
            Log.e("WiYun", "Could not call phone number " + adData.target, e);
        }
    } else if ("text/x-sms-number".equals(adData.contentType)) {
        // Open the messaging application, passing the SMS body from the ad
        Intent sms = new Intent(Intent.ACTION_SENDTO);
        sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sms.setData(Uri.parse("smsto:" + adData.target));
        if (!TextUtils.isEmpty(adData.smsBody))
            sms.putExtra("sms_body", adData.smsBody);

        try {
            context.startActivity(sms);
        } catch (Exception e) {
            Log.e("WiYun", "Could not send sms to number " + adData.target, e);
        }
    } else if ("audio/mp3".equals(adData.contentType) || "video/3gpp".equals(adData.contentType)
      || "video/mp4".equals(adData.contentType)) {
        // Open the media player
        Intent viewInPlayer = new Intent(Intent.ACTION_VIEW);
        viewInPlayer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewInPlayer.setDataAndType(Uri.parse(adData.target), adData.contentType);
        try {
          context.startActivity(viewInPlayer);
        } catch (Exception e) {
          Log.e("WiYun", "Could not open browser on ad click to " + adData.target, e);
        }
    } else if ("application/x-map".equals(adData.contentType)) {
        // Open google maps, or in a browser if we cannot
        Uri uri = null;
        if (adData.target.startsWith("addr://")) {
            uri = Uri.parse(String.format(
                "geo:0,0?q=%s", adData.target.substring("addr://".length())));
        } else if (adData.target.startsWith("loc://")) {
            String locBase = "http://maps.google.com/maps?q=";
            int namePos = adData.target.lastIndexOf('@');
            String loc;
            String name = null;
            if (namePos == -1) {
                loc = adData.target.substring("loc://".length());
            } else {
                loc = adData.target.substring("loc://".length(), namePos);
                name = adData.target.substring(namePos + 1);
            }
            StringBuilder locBuilder = new StringBuilder(locBase);
            locBuilder.append(loc);
            if (!TextUtils.isEmpty(name)) {
                locBuilder.append('(').append(name).append(')');
            }
            uri = Uri.parse(locBuilder.toString());
        } else if (adData.target.startsWith("http://")) {
            uri = Uri.parse(adData.target);
        }

        if (null != uri) {
            Intent local = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // Google Maps is forced as the target only when that package is installed.
                // Otherwise the view intent goes to whatever handles the URI.
                if (getContext().getPackageManager().getPackageInfo("com.google.android.apps.maps", 0) != null) {
                    local.setComponent(new ComponentName(
                    "com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity"));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not a problem: we failed to find google maps
            }
            local.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(local);
            } catch (Exception e) {
                Log.e("WiYun", "Could not open google map on ad click to " + adData.target, e);
            }
        }
        
    }
    // Broadcast ad clicked event
    if (null != listener) {
      listener.onAdClicked();
    }
  }
  
  
  /**
   * Gets the currently held ad data.
   */
  protected AdData getAdData() {
    return adData;
  }
  
  public void setTextColor(int textColor) {
    // Alpha is forced to opaque. postInvalidate lets this be called from any thread.
    this.textColor = 0xFF000000 | textColor;
    postInvalidate();
  }



  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    int action = ev.getAction();
    
    // Down presses the view, move keeps it pressed only inside the view bounds, and up opens the
    // ad only if it is still pressed. Dragging out and releasing therefore cancels the click.
    if (action == MotionEvent.ACTION_DOWN) {
      setPressed(true);
    } else if (action == MotionEvent.ACTION_MOVE) {
      // Stay pressed only while the touch is inside the view; event coordinates are view-local
      final float x = ev.getX();
      final float y = ev.getY();
      final int left = 0;
      final int top = 0;
      final int right = getWidth();
      final int bottom = getHeight();
      if (x < left || x > right || y < top || y > bottom) {
        setPressed(false);
      } else {
        setPressed(true);
      }
    } else if (action == MotionEvent.ACTION_UP) {
      if (isPressed()) {
        handleAdClick();
      }
      setPressed(false);
    }

    return super.dispatchTouchEvent(ev);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#onDraw(android.graphics.Canvas)
   */
  @Override
  protected void onDraw(Canvas canvas) {
    
   
    // Drawing errors are logged and swallowed so they do not escape onDraw.
    try {
      super.onDraw(canvas);
      if (adData != null) {
        drawContent(canvas);
      }
      
    } catch (Exception e) {
      // Log and continue
      Log.e("WiYun", "Exception raised during onDraw.",
          e);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (Log.isLoggable("WiYun", Log.VERBOSE)) {
      Log.v("WiYun", "onKeyDown: keyCode=" + keyCode);
    }
    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      setPressed(true);
    }
    return super.onKeyDown(keyCode, event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // A click fires on any Enter or D-pad-centre release, and the pressed state is cleared for
    // every key.
    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
      handleAdClick();
    }
    setPressed(false);
    return super.onKeyUp(keyCode, event);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Determine ad dimensions and set them here.
    int height = measureHeight(heightMeasureSpec);
    // A zero height collapses the width too. Otherwise the full width from the spec is taken.
    int width = (height != 0) ? getSpecSize(widthMeasureSpec) : 0;

    setMeasuredDimension(width, height);

    if (Log.isLoggable("WiYun", Log.DEBUG)) {
      Log.d("WiYun", "AdContainer.onMeasure() determined the ad to be " + width + "x"
          + height + " pixels.");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View#setBackgroundColor(int)
   */
  @Override
  public void setBackgroundColor(int backgroundColor) {
    // Alpha is forced to opaque. The value is kept in a field for drawContent rather than passed
    // to the superclass.
    this.backgroundColor = 0xFF000000 | backgroundColor;
    postInvalidate();
  }

  @Override
  public void setPressed(boolean pressed) {
    // Only refresh if it changed
    if (pressed != isPressed()) {
      super.setPressed(pressed);
      invalidate();
    }
  }
}
