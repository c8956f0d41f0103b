/*
 * Draws the battle HUD text onto a canvas from public fields set beforehand: elapsed time,
 * resources, countdown, wave and, when drawvicinfo is set, the remaining life.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import dorvezo.pulsar.gfx.Gfx;

public class BattleInfoCopy implements IRenderableCopy {
	
	public boolean drawvicinfo;

	public BattleInfoCopy() {
		p.setAntiAlias(true);
		p.setTypeface(null);
	}

	@Override
	public void render(Canvas canvas) {
		p.setColor(Color.argb(255, 255, 153, 0));
		p.setTextSize(15);
		// time counts ticks at 33 per second, so 1980 ticks make a minute; a time of 2145 shows 1
		// and 5.
		canvas.drawText("已坚守：" + time / 1980 + "‘" + time / 33 % 60,
				width * 4 / 5 - 120, 20, p);
		canvas.drawText("资源为：" + resources, width * 4 / 5 - 120, 45,
				p);
		canvas.drawText("距下一波还有" + nextTime, width / 2 - 180, 20,
				p);
		canvas.drawText("当前评分:", width / 2 - 180, 45, p);
		canvas.drawText("第" + wave + "波", width / 2 - 30, 20, p);
		if ((drawvicinfo) && (life > 0)) {
			p.setTextSize(50);
			p.setAlpha(255);
			// Colour shifts from red toward green as life rises: life 5 gives red 195 and green
			// 60, at alpha 100.
			p.setColor(Color.argb(100, 255 - life * 12, life * 12,
					0));
			canvas.drawText(""+life, width / 5 * 2 - 25,
					height / 2 + 25, p);
		}
	}
	
    public String nextTime;
    public int wave;
	public long time;
	public long resources;
	public int life;
	public int fps;
	
	/**
	 * The Paint is static and shared by every instance; width and height are copied from Gfx once,
	 * when the class loads.
	 */
	public static Paint p = new Paint();
	public static int width = Gfx.width;
	public static int height = Gfx.height;
}
