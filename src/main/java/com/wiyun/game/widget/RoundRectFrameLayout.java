/*
 * Clips its children to a rounded rectangle the size of the view each time it draws them.
 * setRounded(false) falls back to plain drawing, and setRounded invalidates so that either change
 * shows at once.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that clips its children to a rectangle with rounded corners, unless told not to.
 */
public class RoundRectFrameLayout extends FrameLayout {
	private boolean rounded = true;
	private final Path path = new Path();
	private final RectF bounds = new RectF();

	public RoundRectFrameLayout(Context context) {
		super(context);
	}

	public RoundRectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!rounded) {
			super.dispatchDraw(canvas);
			return;
		}
		// The radius is 8 dp in pixels, for example 12 on a density-1.5 screen. path and bounds
		// are reused fields, so drawing allocates nothing.
		float radius = 8 * getResources().getDisplayMetrics().density;
		bounds.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
