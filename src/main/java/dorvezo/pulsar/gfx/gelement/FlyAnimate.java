/*
 * Text animation built on Animate's timing. Each render snapshots its string, size, color and
 * alpha into a new FlyAnimateCopy. It can fade alpha as the pass progresses and can pin itself to
 * a screen position by following the viewport.
 */
package dorvezo.pulsar.gfx.gelement;

import android.graphics.Color;
import android.graphics.Typeface;

import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.ViewPort;
import dorvezo.pulsar.gfx.gelementCopy.FlyAnimateCopy;
import dorvezo.pulsar.gfx.gelementCopy.IRenderableCopy;

/**
 * 可渐隐的文字动画
 * 
 */
public class FlyAnimate extends Animate {
	private boolean fixedOnScreen = false;
	float a = 0;
	private String txt = "";

	private Typeface MONOSPACE = null;
	public boolean bFade = false;

	private int alpha;
	private int color;
	private float txtsize;
	private int x, y;
	private ViewPort vp;

	public void setColor(int r, int g, int b) {
		color = Color.argb(255, r, g, b);
	}

	public void render(Frame frame) {
		frame.add(fill());
	}

	public IRenderableCopy fill() {
		FlyAnimateCopy fCopy = new FlyAnimateCopy();
		fCopy.txt = txt;
		fCopy.txtSize = txtsize;
		fCopy.currentTime = currentTime;
		fCopy.time = time;
		global = site.getGlobal();
		fCopy.site.setX(global.getX());
		fCopy.site.setY(global.getY());
		fCopy.currentFrame = currentFrame;
		fCopy.alpha = alpha;
		fCopy.color = color;
		return fCopy;
	}

	public void tick() {
		if (currentTime < time) {
			currentFrame = currentTime * frameCount / time;
			currentTime++;
		} else {
			if (isAlive()) {
				currentTime = 0;
				currentFrame = currentTime * frameCount / time;
				if (repeat > 0)
					repeat--;
			}
		}
		// Fading and screen pinning run after the time step, so they use the updated currentTime.
		if (bFade) {
			fade();
		}
		if (fixedOnScreen) {
			stayOnScreen();
		}
	}

	public void stayOnScreen() {
		// Adds the viewport's view origin to the stored screen offset, so the element keeps its
		// place on screen as the view moves. fixOnScreen must have set vp first.
		getSite().setGlobal(x + vp.getViewX(), y + vp.getViewY());
	}

	public void fade() {
		a = (float) currentTime / time;

		// Alpha changes only strictly inside the pass: time 20 and currentTime 5 give a = 0.25 and
		// alpha 191. At 0 and 1 it keeps its last value.
		if (a < 1.0f && a > 0.0f) {
			alpha = (int) (255.0f - 255.0f * a);
		}
	}

	public void fixOnScreen(int x, int y, ViewPort vp) {
		this.x = x;
		this.y = y;
		fixedOnScreen = true;
		this.vp = vp;
	}

	public void setParam(String s, int textSize) {
		this.txtsize = textSize;
		this.txt = s;
	}
}
