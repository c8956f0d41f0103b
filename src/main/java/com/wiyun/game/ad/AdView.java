/*
 * Fetches ads on a background thread and shows them inside this FrameLayout, swapping ads with a
 * fade or a 3D flip and optionally refreshing on a timer. requestAd sets requestingAd, and a
 * worker thread stores the AdFetcher result in loadedAd. It then posts applyLoadedAd to the UI
 * thread, which wraps the ad in an AdContainerView, tells the listener, animates the swap and
 * clears requestingAd so the next request can run. The refresh timer runs only while the view is
 * attached with window focus and a positive interval, and each tick just calls requestAd.
 * currentAd, loadedAd and requestingAd are shared between these threads, partly under the view's
 * own monitor.
 */
package com.wiyun.game.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.wiyun.game.WiGame;
import com.wiyun.game.c.NetworkMonitor;
import com.wiyun.game.c.RotateAnimation3D;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AdView extends FrameLayout implements View.OnClickListener {
    /**
     * The three type values are 1, 2 (1 << 1) and 3.
     */
    public static final int AD_TYPE_TEXT = 1;
    public static final int AD_TYPE_BANNER = 1 << 1;
    public static final int AD_TYPE_FULL_SCREEN = 3;

    public interface AdListener {
        void onAdLoaded();

        void onAdClicked();

        void onAdLoadFailed();

        void onExitButtonClicked();
    }

    /**
     * The container on screen or being animated in; it stays null until the first ad is applied,
     * and hasAd depends on it.
     */
    private AdContainerView currentAd;
    /**
     * Written by the fetch thread and read by applyLoadedAd on the UI thread; null there means the
     * request loaded no ad.
     */
    private AdData loadedAd;
    /**
     * True from the start of requestAd until applyLoadedAd finishes, so overlapping requests are
     * dropped.
     */
    private boolean requestingAd;
    private String resId;
    private String slot;
    private String acceptType = "*/*";
    /**
     * Zero means "not set" for both colors, and applyLoadedAd then falls back to the ad's own
     * color and then to a default.
     */
    private int backgroundColor = 0;
    private int textColor = 0;
    private boolean testMode;
    private AdListener listener;
    private Timer refreshTimer;
    /**
     * Refresh period in seconds; 0 disables the timer.
     */
    private int refreshInterval;
    private boolean goneIfFail;
    private int testAdType = AD_TYPE_BANNER;

    /*
    * Constructors, initializers, and teardown.
    */
    public AdView(Context context) {
        this(context, null, 0);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        // Delete any old cached image files (older than 24 hrs) to avoid filling up the device cache.
        File cacheDir = getContext().getCacheDir();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening to
            // long.
            long threshold = 1000 * 60 * 60 * 24; // 24 hours.
            long now = System.currentTimeMillis();
            for (File file : files) {
                if ((now - file.lastModified()) > threshold) {
                    // The delete result is ignored, so a file that cannot be removed is simply
                    // tried again by the next AdView.
                    file.delete();
                }
            }
        }
    }

    /*
    * Animations.
    */
    private void fadeInAd(AdContainerView newAd) {
        // currentAd is set before the fade starts, so a later ad goes through the flip path
        // instead of fading again.
        currentAd = newAd;

        // Animate the ad into view.
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(350);
        anim.startNow();
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        startAnimation(anim);
    }

    /**
     * Second half of the flip: once the AdView has turned edge-on, it shows the new ad and turns
     * back to face the viewer.
     */
    private final class FlipInAd implements Runnable {
        private AdContainerView pendingAd;

        public FlipInAd(AdContainerView newAd) {
            pendingAd = newAd;
        }

        public void run() {
            currentAd.setVisibility(View.GONE);
            pendingAd.setVisibility(View.VISIBLE);

            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float ratio = 0.4f;
            // The depth grows with width; for a 320 px wide view it is -0.4 * 320 = -128.
            float depthZ = -(ratio * getWidth());

            RotateAnimation3D rotation = new RotateAnimation3D(90, 0, centerX, centerY, depthZ, false);
            rotation.setDuration(700);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    // The old container is removed and its bitmaps are recycled only when the flip
                    // ends, so it stays drawable during the animation.
                    removeView(currentAd);
                    if (currentAd.getAdData() != null)
                        currentAd.getAdData().recycleBitmaps();
                    currentAd = pendingAd;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            startAnimation(rotation);
        }
    }

    /**
     * Receives the new ad, hides it while the AdView rotates from 0 to -90 degrees, and then hands
     * it to FlipInAd.
     */
    private void flipOutAd(AdContainerView ad) {
        ad.setVisibility(View.GONE);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float ratio = 0.4f;
        float depthZ = -(ratio * getWidth());

        RotateAnimation3D rotation = new RotateAnimation3D(0, -90, centerX, centerY, depthZ, true);
        rotation.setDuration(700);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Posted rather than run directly, so the swap happens after this animation
                // callback has returned.
                post(new FlipInAd(ad));
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        startAnimation(rotation);
    }

    /**
     * Starts a timer only when animate is true, the interval is positive and no timer exists yet;
     * any other call cancels the timer. A running timer keeps its old period until it is
     * cancelled.
     */
    private void scheduleRefresh(boolean animate) {
        synchronized (this) {
            if (animate && refreshInterval > 0) {
                if (refreshTimer == null) {
                    refreshTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (Log.isLoggable("WiYun", Log.DEBUG)) {
                                Log.d("WiYun", "Requesting a fresh ad because a request " +
                                        "interval passed (" + refreshInterval + " seconds).");
                            }
                            // TimerTask runs on the timer's thread, so the request is posted to
                            // the UI thread.
                            AdView.this.post(new Runnable() {
                                public void run() {
                                    AdView.this.requestAd();
                                }
                            });
                        }
                    };
                    // With an interval of 30, the first request comes after 30,000 ms and then
                    // every 30,000 ms. The product is int arithmetic, so intervals above 2,147,483
                    // seconds overflow to a negative delay, which Timer.schedule rejects with
                    // IllegalArgumentException.
                    refreshTimer.schedule(task, refreshInterval * 1000, refreshInterval * 1000);
                }
            } else if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    private void applyLoadedAd() {
        // Makes the old ad visible again, since flipOutAd may have hidden a container.
        if (currentAd != null) {
            currentAd.setVisibility(View.VISIBLE);
        }

        if (loadedAd != null) {
            AdContainerView newAdContainer;
            boolean firstAd;
            synchronized (this) {
                // A new container is built only for the first ad or one that is not equal to the
                // ad already shown.
                if (currentAd == null || !loadedAd.equals(currentAd.getAdData())) {
                    firstAd = (currentAd == null);
                    newAdContainer = new AdContainerView(getContext(), loadedAd, listener);
                    // Colors fall back from this view's setting to the ad's value to black or
                    // white. For example, with nothing set and an ad color of 0, the background
                    // becomes Color.BLACK.
                    int color = getBackgroundColor();
                    if (color == 0)
                        color = loadedAd.backgroundColor;
                    if (color == 0)
                        color = Color.BLACK;
                    int textcolor = getTextColor();
                    if (textcolor == 0)
                        textcolor = loadedAd.textColor;
                    if (textcolor == 0)
                        textcolor = Color.WHITE;
                    newAdContainer.setBackgroundColor(color);
                    newAdContainer.setTextColor(textcolor);
                    // Uses super to read the real visibility, bypassing the override below that
                    // can report GONE.
                    int visibility = super.getVisibility();
                    newAdContainer.setVisibility(visibility);
                    try {
                        if (listener != null) {
                            try {
                                // Listener errors are logged rather than thrown, so the new ad is
                                // still added.
                                listener.onAdLoaded();
                            } catch (Exception e) {
                                Log.w("WiYun", "Unhandled exception raised in your AdListener.onAdLoaded().", e);
                            }
                        }
                        addView(newAdContainer);
                        // If the view is visible, the first ad fades in and later ads flip, with
                        // FlipInAd replacing currentAd at the end. If the view is hidden, the old
                        // ad is swapped out at once without animation.
                        if (visibility == View.VISIBLE) {
                            if (firstAd) {
                                fadeInAd(newAdContainer);
                            } else {
                                flipOutAd(newAdContainer);
                            }
                        } else {
                            if (currentAd != null) {
                                removeView(currentAd);
                                if (currentAd.getAdData() != null)
                                    currentAd.getAdData().recycleBitmaps();
                            }
                            currentAd = newAdContainer;
                        }
                    } catch (Exception e) {
                        Log.e("WiYun", "Unhandled exception placing AdContainer into AdView.", e);
                    }
                } else {
                    // Same ad as shown: the container is re-added if it was detached, and the
                    // freshly loaded copy's bitmaps are recycled because that copy is discarded.
                    if (currentAd.getParent() == null) {
                        addView(currentAd);
                    }
                    loadedAd.recycleBitmaps();
                }
            }
        } else {
            // On failure the previous ad, if any, stays on screen.
            if (currentAd != null && currentAd.getParent() == null) {
                addView(currentAd);
            }
            if (listener != null) {
                try {
                    listener.onAdLoadFailed();
                } catch (Exception e) {
                    Log.w("WiYun", "Unhandled exception raised in your AdListener.onLoadAdFailed().", e);
                }
            }
        }

        // Cleared last and under the lock that requestAd checks, so a new request cannot start
        // while this one is still being applied.
        synchronized (this) {
            requestingAd = false;
        }
    }

    /*
    * Interface overrides.
    */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        NetworkMonitor.init(getContext(), null);
        // a view added again to a focused window gets no focus change; its refresh starts again here
        if (hasWindowFocus()) {
            scheduleRefresh(true);
        }
    }

    public void onClick(View v) {
        if (listener != null) {
            listener.onExitButtonClicked();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases what onAttachedToWindow initialised, so attach and detach stay paired.
        NetworkMonitor.release();
        // a removed view gets no focus change, so its refresh stops here
        scheduleRefresh(false);

        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Gaining focus starts the refresh timer and losing it stops the timer.
        scheduleRefresh(hasWindowFocus);
    }

    /*
    * User actions.
    */
    public synchronized void requestAd() {
        // Ignore the request if we are in the middle of requesting an ad.
        if (requestingAd) {
            // A call made while a request is pending is dropped, not queued.
            return;
        }

        // Prepare for a new ad request.
        loadedAd = null;
        requestingAd = true;

        // The fetch runs off the UI thread and assigns loadedAd outside the lock. A successful
        // result is applied through WiGame's handler, and a failure through this view's own post.
        new Thread() {
            public void run() {
                try {
                    Context context = getContext();
                    loadedAd = AdFetcher.loadAd(context, AdView.this);
                    WiGame.getHandler().post(new Runnable() {
                        public void run() {
                            applyLoadedAd();
                        }
                    });
                } catch (Exception e) {
                    Log.e("WiYun", "Unhandled exception requesting a fresh ad.", e);
                    // ends the request as one that loaded no ad: the listener is told, later ones run
                    post(new Runnable() {
                        public void run() {
                            applyLoadedAd();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Passing 0 clears the override, so the next new ad uses its own or the default color
        // again.
        backgroundColor = color;
        if (currentAd != null) {
            currentAd.setBackgroundColor(color);
        }
        invalidate();
    }

    /**
     * Sets whether the receiving AdView should collapse (setVisibility(View.GONE)) when an ad
     * request fails (default is false).
     *
     * @param flag If true, then the AdView will collapse on an ad request failure.
     */
    public void setGoneIfFail(boolean flag) {
        // Only affects what getVisibility reports while no ad has been shown.
        goneIfFail = flag;
    }

    public void setListener(AdListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    /**
     * <p>
     * Automatically request a fresh ad every <tt>interval</tt> number of seconds. Set the
     * <tt>interval</tt> to 0 to disable automatic refresh. The default is 0 (disabled).
     * </p>
     * <p>
     * Values of less than 30 seconds are reported as an error.
     * </p>
     *
     * @param interval Interval in seconds to automatically refresh an ad.
     */
    public void setRefreshInterval(int interval) {
        // Example: -5 becomes 0 and turns refresh off. 10 logs an error but is still used as 10
        // seconds, and 45 is used as is.
        if (interval <= 0) {
            interval = 0;
        } else if (interval < 30) {
            AdLog.error("AdView.setRefreshInterval(" + interval + ") seconds must be >= 30");
        }
        this.refreshInterval = interval;
        if (interval == 0) {
            scheduleRefresh(false);
        } else {
            Log.i("WiYun", "Requesting fresh ads every " + interval + " seconds.");
            scheduleRefresh(true);
        }
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    /**
     * Set test mode for ad. Don't use it on production.
     *
     * @param testMode
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public void setTestAdType(int testAdType) {
        this.testAdType = testAdType;
    }

    public void setTextColor(int color) {
        textColor = color;
        if (currentAd != null) {
            currentAd.setTextColor(color);
        }
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        int originalVisiblity = super.getVisibility();
        // When visibility actually changes, every child gets the same value before the view
        // itself, so new containers copy it in applyLoadedAd.
        if (originalVisiblity != visibility) {
            synchronized (this) {
                // The current AdView visibility has changed.  Update all
                // its children and then remember the visibility we set.
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    child.setVisibility(visibility);
                }
                super.setVisibility(visibility);
            }
        }
    }

    /**
     * Returns the resource id set with setResId().
     *
     * @return The resource id, or null if none is set.
     */
    protected String getResId() {
        return resId;
    }

    String getAcceptType() {
        return acceptType;
    }

    String getSlot() {
        return slot;
    }

    /*
    * Accessors.
    */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * <p>
     * Get the current seconds between refresh requests. A return value of 0 indicates that automatic
     * refresh is disabled.
     * </p>
     * <p/>
     * <p>
     * By default, refresh is disabled.  Use <code>setRefreshInterval()</code> to change this
     * behavior.
     * </p>
     */
    public int getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Get test ad type.
     *
     * @return test ad type.
     */
    public int getTestAdType() {
        return testAdType;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public int getVisibility() {
        // Until an ad has been shown and with goneIfFail set, this reports GONE even though the
        // real visibility may still be VISIBLE.
        return hasAd() ? super.getVisibility() : (isGoneIfFail() ? View.GONE : super.getVisibility());
    }

    public boolean hasAd() {
        // Becomes true after the first applied ad and is never reset to false in this class.
        return currentAd != null;
    }

    /**
     * Retrieves whether the receiving AdView should collapse (setVisibility(View.GONE)) when the an
     * ad request fails (default is false).
     */
    public boolean isGoneIfFail() {
        return goneIfFail;
    }

    /**
     * Synchronized so it reads the flag under the same lock that requestAd and applyLoadedAd use
     * to write it.
     */
    public synchronized boolean isRequestingAd() {
        return requestingAd;
    }

    /**
     * Retrieve test mode.
     *
     * @return true if test mode is on.
     */
    public boolean isTestMode() {
        return testMode;
    }
}
