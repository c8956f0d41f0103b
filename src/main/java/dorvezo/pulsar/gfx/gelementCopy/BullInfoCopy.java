/*
 * Draws the heads-up panel: orange text with the kill count and level, a health bar, and a red
 * boss bar along the bottom when drawBossHp is set. Width and height are read from Gfx once, when
 * the class loads, and all instances share one static Paint.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import dorvezo.pulsar.gfx.Gfx;

public class BullInfoCopy implements IRenderableCopy {
	public boolean drawBossHp = false;
	public float bossMaxHp;
	public float bossHp;

	public BullInfoCopy() {
		p.setAntiAlias(true);
		p.setTypeface(null);
	}

	@Override
	public void render(Canvas canvas) {
		p.setColor(Color.argb(255, 255, 153, 0));
		p.setTextSize(20);
		canvas.drawText("生命值：", width / 2 - 75, 27, p);
		canvas.drawText("击落敌机：" + kill, width / 2 - 75, 57, p);
		canvas.drawText("等级：" + level, width / 2 - 220, 27, p);
		// health bar fades from green to red as hp drops
		this.p.setColor(Color.argb(255, (int) (255 * (1 - hp / maxHp)),
				(int) (255 * (hp / maxHp)), 0));
		// The bar starts just right of centre and reaches width-30 at full hp; on an 800-wide
		// screen at half hp it spans x 401 to 585.
		canvas.drawRect(width / 2 + 1, 11, width / 2
				+ (width - 30 - width / 2) * (hp / maxHp), 28, p);
		if (drawBossHp) {
			p.setColor(Color.argb(255, 255, 0, 0));
			canvas.drawRect(10, height - 30, (width-10) * (bossHp / bossMaxHp),
					height - 10, p);
		}
	}

	public int kill;
	public int level;
	public float maxHp;
	public float hp;

	public static Paint p = new Paint();

	public static int width = Gfx.width;

	public static int height = Gfx.height;
}
