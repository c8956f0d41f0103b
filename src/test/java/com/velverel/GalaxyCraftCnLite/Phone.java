package com.velverel.GalaxyCraftCnLite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velverel.GalaxyCraftCnLite.model.BattleModel;
import com.velverel.GalaxyCraftCnLite.model.SelectModel;
import com.velverel.GalaxyCraftCnLite.model.StartModel;
import com.wiyun.game.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.gfx.Graphics;

/**
 * The device's part for the start command and the tests: it builds GalaxyCraftActivity, hands the
 * engine a SurfaceHolder backed by a Bitmap, fires the surface callback and passes touches on; the
 * social screens the game starts are walked by its Screens.
 */
public class Phone implements SurfaceHolder {
	public final ActivityController<GalaxyCraftActivity> controller;
	public final GalaxyCraftActivity activity;
	private final Bitmap back, front;

	/** The social screens the game starts. */
	public final Screens screens = new Screens();

	public Phone() {
		// an hour's track: Robolectric's player loops a short one without end once the clock runs
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		controller = Robolectric.buildActivity(GalaxyCraftActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		SurfaceView sv = activity.findViewById(R.id.Surface);
		back = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
		front = Bitmap.createBitmap(sv.getWidth(), sv.getHeight(), Bitmap.Config.ARGB_8888);
		Graphics.setHolder(this);
		for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(this);
	}

	public void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.onTouchEvent(e);
		e.recycle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// the first move stays on the pressed item, as a finger's does: the engine hands the drag to the item under it
		for (int i = 0; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A returning player's way from the main menu into a battle, past its story and level card, to play. */
	public BattleModel playBattle() {
		waitFor("the main menu", () -> Pulsar.currentModel instanceof StartModel, 20000);
		GalaxyCraftActivity.USER.isNew = false;
		tap(640, 217);
		waitFor("the mode choice", () -> Pulsar.currentModel instanceof SelectModel, 10000);
		tap(520, 360);
		waitFor("the battle", () -> Pulsar.currentModel instanceof BattleModel, 10000);
		BattleModel b = (BattleModel) Pulsar.getModel("testModel");
		tap(400, 240);
		waitFor("the mission", () -> b.mission, 5000);
		tap(400, 240);
		waitFor("the level card", () -> b.nextMenu.run, 5000);
		tap(400, 240);
		waitFor("play", () -> !b.nextMenu.run, 5000);
		return b;
	}

	/** Waits until the condition holds, checking every 50 ms; fails after timeoutMs. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			sleep(50);
		}
	}

	/** The last frame the game drew. */
	public synchronized Bitmap screen() {
		return front.copy(Bitmap.Config.ARGB_8888, false);
	}

	public void shot(String name) throws IOException {
		Bitmap shown = screens.top() == null ? screen() : screens.draw();
		File f = new File("target/shots/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(back);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		synchronized (this) {
			new Canvas(front).drawBitmap(back, 0, 0, null);
		}
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, back.getWidth(), back.getHeight());
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
