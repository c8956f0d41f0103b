/*
 * Full-screen, swipeable viewer for a list of screenshots passed in the launching intent, opening
 * at a chosen index. onCreate first reads the extras, creates the shared panel and bitmap maps and
 * the fade animations, and registers an image-download receiver. It then builds one workspace
 * screen per screenshot, each holding an inflated panel tagged with its ImageSet and stored under
 * an appId.index key. onPostCreate runs after those views exist and asks ImageLoader for each
 * large image, caching results in bitmaps; onDestroy unregisters the receiver and recycles every
 * cached bitmap.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.wiyun.game.model.ImageSet;
import com.wiyun.game.widget.CellLayout;
import com.wiyun.game.widget.ScreenIndicatorView;
import com.wiyun.game.widget.Workspace;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows full size screenshots, one per workspace screen.
 */
public class FullImageGallery extends Activity implements View.OnLongClickListener, Animation.AnimationListener,
        Workspace.ScreenListener {
    private Workspace workspace;
    ScreenIndicatorView indicator;
    Animation fadeOutAnimation;
    Animation fadeInAnimation;
    /**
     * Starts true and is set true again when the fade-in ends; hideIndicator does anything only
     * while it is false.
     */
    boolean ready;
    /**
     * Keyed by app id, a dot and the screen index, so screen 2 of app id x is "x.2"; the same key
     * is the cache key handed to ImageLoader for that screen.
     */
    Map<String, View> panels;
    /**
     * Filled by ImageLoader.loadBitmap in onPostCreate and owned by this activity: every entry is
     * recycled and the map emptied in onDestroy.
     */
    Map<String, Bitmap> bitmaps;
    private List<ImageSet> screenshots;
    private int startIndex;
    private String appId;
    /**
     * Built with this activity; gets delayed message 1 from onScreenChanged and message 2 from
     * hideIndicator.
     */
    private Handler handler = new FullImageGalleryHandler(this);

    /**
     * Registered in initData and unregistered in onDestroy, so it only hears IMAGE_DOWNLOADED
     * broadcasts while the activity is alive.
     */
    private BroadcastReceiver receiver = new ImageDownloadedReceiver(this);

    private void initData() {
        Intent intent = getIntent();
        screenshots = (List<ImageSet>) intent.getSerializableExtra("screenshots");
        startIndex = intent.getIntExtra("start", 0);
        appId = intent.getStringExtra("app_id");

        panels = new HashMap<String, View>();
        bitmaps = new HashMap<String, Bitmap>();
        ready = true;

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(300);
        // fillAfter keeps the final alpha, so the view stays hidden after fading out instead of
        // snapping back to opaque.
        fadeOutAnimation.setFillAfter(true);

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
        fadeInAnimation.setFillAfter(true);
        // Only the fade-in has a listener, so only its end resets ready; the fade-out ends
        // silently.
        fadeInAnimation.setAnimationListener(this);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(receiver, filter);
    }

    private void initViews() {
        workspace = (Workspace) findViewById(R.id.wy_workspace);

        indicator = (ScreenIndicatorView) findViewById(R.id.wy_screenindicator);
        workspace.setScreenIndicator(indicator);
        workspace.setScreenListener(this);

        // add a screen for every screenshot after the first
        for (int i = screenshots.size() - 1; i-- > 0;) {
            workspace.addScreen();
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        int count = workspace.getScreenCount();
        for (int i = 0; i < count; i++) {
            // Inflated with no parent and attached to the screen by hand on the next lines.
            View panel = inflater.inflate(R.layout.wy_view_full_image_panel, null);
            CellLayout screen = workspace.getScreen(i);
            screen.setOnLongClickListener(this);
            screen.addView(panel);
            // onPostCreate reads this tag back to get the big image URL for the panel.
            panel.setTag(screenshots.get(i));
            StringBuilder buf = new StringBuilder();
            buf.append(appId).append('.').append(i);
            panels.put(buf.toString(), panel);
        }

        // startIndex is 0 when the intent has no "start" extra.
        workspace.setCurrentScreen(startIndex);
    }

    private void recycleBitmaps() {
        Collection<Bitmap> bs = bitmaps.values();
        for (Bitmap b : bs) {
            // Skips null and already recycled entries, so calling this twice does no harm.
            if (b != null && !b.isRecycled()) {
                b.recycle();
            }
        }
        // Emptied so the map never hands out recycled bitmaps.
        bitmaps.clear();
    }

    @Override
    public void hideIndicator() {
        // Stops any running animation on the indicator and leaves the follow-up to the handler's
        // message 2.
        if (!ready) {
            indicator.clearAnimation();
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, so the default long-press handling
        // still runs.
        return false;
    }

    @Override
    public void onScreenChanged(int index) {
        // Dropping a pending message first restarts the 3-second timer on each swipe, so message 1
        // fires once, 3000 ms after the last screen change.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onScreenCountChanged(int count) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        ready = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WiGame.onActivityCreated();

        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.wy_activity_full_image_gallery);

        // initData must run first: initViews reads screenshots, appId and panels.
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        workspace.destroy();
        fadeOutAnimation = null;
        fadeInAnimation = null;

        unregisterReceiver(receiver);

        WiGame.onActivityDestroyed();

        recycleBitmaps();

        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        for (Map.Entry<String, View> e : panels.entrySet()) {
            View panel = e.getValue();

            ImageSet screenshot = (ImageSet) panel.getTag();
            ImageView iv = (ImageView) panel.findViewById(R.id.wy_image);
            // The "bscr_" prefix and the panel key name this image in ImageLoader's cache; a null
            // result means the bitmap is not yet available.
            Bitmap bitmap = ImageLoader.loadBitmap(this, bitmaps, false, "bscr_", e.getKey(), screenshot
                    .getBigUrl());
            iv.setImageBitmap(bitmap);

            View loadingPanel = panel.findViewById(R.id.wy_panel);
            // The loading panel stays visible only while there is no bitmap to show.
            loadingPanel.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return false; // disable default search related service
    }
}
