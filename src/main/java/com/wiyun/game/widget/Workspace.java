/*
 * Pages horizontally across its children, laying out screen i at i times its width and scrolling
 * to show one screen at a time. onInterceptTouchEvent claims a gesture once horizontal movement
 * passes the touch slop. onTouchEvent then drags with the finger and picks a target screen on
 * release. snapToScreen starts a Scroller animation, advanced frame by frame in computeScroll, and
 * reports the new index to the indicator and listener. setCurrentScreen jumps without animation
 * and without a listener callback.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager of CellLayout screens, each as wide as the workspace. A drag moves the screens
 * with the finger, and on release they snap to the nearest screen, or to the next one for a fling.
 * It starts with one screen; addScreen appends more.
 */
public class Workspace extends ViewGroup {
	public interface ScreenListener {
		/** A touch began; the listener may show its indicator again. */
		void hideIndicator();

		void onScreenChanged(int index);

		void onScreenCountChanged(int count);
	}

	/**
	 * Fling threshold in pixels per second, compared with the tracker's velocity computed over
	 * 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 500;

	private final Scroller scroller;
	private final int touchSlop;
	private ScreenIndicatorView indicator;
	private ScreenListener listener;
	private VelocityTracker velocityTracker;
	private int currentScreen;
	private float lastX;
	private boolean dragging;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflation with no child screens still yields one empty CellLayout.
		if (getChildCount() == 0) {
			addView(new CellLayout(getContext()));
		}
	}

	public void setScreenIndicator(ScreenIndicatorView indicator) {
		this.indicator = indicator;
		updateIndicator();
	}

	public void setScreenListener(ScreenListener listener) {
		this.listener = listener;
	}

	public void addScreen() {
		addView(new CellLayout(getContext()));
		updateIndicator();
		if (listener != null) {
			listener.onScreenCountChanged(getChildCount());
		}
	}

	public int getScreenCount() {
		return getChildCount();
	}

	public CellLayout getScreen(int index) {
		return (CellLayout) getChildAt(index);
	}

	public void setCurrentScreen(int index) {
		// Clamped to 0..count−1; for example, index 5 with 3 screens gives 2. Any running
		// animation stops first so that computeScroll cannot move away from the new position.
		currentScreen = Math.max(0, Math.min(index, getChildCount() - 1));
		scroller.forceFinished(true);
		scrollTo(currentScreen * getWidth(), 0);
		updateIndicator();
	}

	public void destroy() {
		scroller.forceFinished(true);
		listener = null;
		indicator = null;
		removeAllViews();
	}

	private void updateIndicator() {
		if (indicator != null) {
			indicator.setScreens(getChildCount(), currentScreen);
		}
	}

	private void snapToScreen(int index) {
		currentScreen = Math.max(0, Math.min(index, getChildCount() - 1));
		int dx = currentScreen * getWidth() - getScrollX();
		// Duration grows with distance, |dx| + 100 ms capped at 400; for example, a 120 px snap
		// takes 220 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) + 100, 400));
		invalidate();
		updateIndicator();
		if (listener != null) {
			listener.onScreenChanged(currentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// During an animation the Scroller owns the scroll position, so layout re-aligns only once
		// it has finished, for example after a resize.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			// A touch landing mid-animation is claimed at once, so the user can catch the moving
			// screens.
			dragging = !scroller.isFinished();
			if (listener != null) {
				listener.hideIndicator();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - lastX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true hands the rest of the gesture to onTouchEvent instead of the child.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int max = (getChildCount() - 1) * getWidth();
			int x = getScrollX() + (int) (lastX - ev.getX());
			// Scroll is clamped between the first and last screen, so a drag never shows space
			// past either end.
			scrollTo(Math.max(0, Math.min(x, max)), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			if (velocity > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				// Without a fling, this picks the screen whose half-way point the view has passed;
				// for example, width 480 and scrollX 300 give (300+240)/480 = 1. A zero width
				// keeps the current screen and avoids dividing by zero.
				snapToScreen(getWidth() == 0 ? currentScreen : (getScrollX() + getWidth() / 2) / getWidth());
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}
}
