/*
 * Draws count dots in a centred row, the dot at index current with the on drawable and the rest
 * with off. Workspace updates both values through setScreens, which triggers a redraw.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.wiyun.game.R;

/**
 * A row of dots, one per Workspace screen, the current one lit.
 */
public class ScreenIndicatorView extends View {
	private final Drawable on;
	private final Drawable off;
	private int count = 1;
	private int current;

	public ScreenIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		on = context.getResources().getDrawable(R.drawable.wy_screen_indicator_on);
		off = context.getResources().getDrawable(R.drawable.wy_screen_indicator_off);
	}

	void setScreens(int count, int current) {
		this.count = count;
		this.current = current;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for twice the dot width per screen and one dot's height; both sizes come from the
		// on drawable.
		setMeasuredDimension(getDefaultSize(count * 2 * on.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(on.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = on.getIntrinsicWidth();
		int h = on.getIntrinsicHeight();
		// Dots are one dot width apart, so the row spans (2·count−1)·w; for example, 3 dots of 10
		// px in a 100 px view start at x = 25.
		int x = (getWidth() - (2 * count - 1) * w) / 2;
		int y = (getHeight() - h) / 2;
		for (int i = 0; i < count; i++, x += 2 * w) {
			Drawable d = i == current ? on : off;
			d.setBounds(x, y, x + w, y + h);
			d.draw(canvas);
		}
	}
}
