/*
 * Describes a clip window. The screen position x, y and the view size form a rectangle that each
 * of their setters stores in clipRect. viewX and viewY are the view offset that Gfx translates by,
 * and they do not change clipRect.
 */
package dorvezo.pulsar.gfx;

import android.graphics.RectF;

/**
 * 描述一个视窗 剪切窗口时使用
 * 
 */
public class ViewPort {
	/**
	 * 在屏幕上的位置坐标
	 */
	private float x, y;
	/**
	 * 剪切视窗的大小
	 */
	private float viewWidth, viewHeight;
	/**
	 * 视窗坐标
	 */
	private float viewX, viewY;

	private RectF clipRect = new RectF();

	/**
	 * 设置剪切窗口大小,并设置clipRect
	 */
	private void setClipRect() {
		// For example, x=10, y=20 and size 100x50 give left 10, top 20, right 110 and bottom 70.
		clipRect.set(x, y, x + viewWidth, y + viewHeight);
	}

	public float getViewX() {
		return viewX;
	}

	public void setViewX(float viewX) {
		this.viewX = viewX;
	}

	public float getViewY() {
		return viewY;
	}

	public void setViewY(float viewY) {
		this.viewY = viewY;
	}

	public void setViewSize(float viewWidth, float viewHeight) {
		// Each setter recomputes clipRect, so a new size is applied in two steps.
		this.setViewWidth(viewWidth);
		this.setViewHeight(viewHeight);
	}

	public float getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(float viewWidth) {
		this.viewWidth = viewWidth;
		setClipRect();
	}

	public float getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(float viewHeight) {
		this.viewHeight = viewHeight;
		setClipRect();
	}

	/**
	 * Right edge of the view in view coordinates, e.g. viewX 200 with width 320 gives 520.
	 */
	public float getViewRight() {
		return viewX + viewWidth;
	}

	public float getViewBottom() {
		return viewY + viewHeight;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
		setClipRect();
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
		setClipRect();
	}

	/**
	 * Returns the stored RectF itself, so changes made through it alter this port's clip.
	 */
	public RectF getClipRect() {
		return clipRect;
	}
}
