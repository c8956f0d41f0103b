/*
 * A growing Menu that also draws text labels, each kept under a key. The labels scale and move in
 * step with the menu's expansion animation. addText registers a label with its own site under the
 * menu's site; tick positions those sites, and render turns them into a CheckMenuCopy handed to
 * the frame.
 */
package dorvezo.pulsar.ui;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.gelementCopy.CheckMenuCopy;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;

public class CheckMenu extends Menu {
	public int color;
	/**
	 * The four maps share the same keys; addText fills all of them at once.
	 */
	public Map<String, Site> siteMap = new HashMap<String, Site>();//建立一个string与Site的映射
	public Map<String, Float> sizeMap = new HashMap<String, Float>();
	public Map<String, float[]> prelocMap = new HashMap<String, float[]>();
	public Map<String, String> textMap = new HashMap<String, String>();

	public CheckMenu(int maxStep) {
		super(maxStep);
	}

	/**
	 * Stores an opaque colour (alpha 0xff) that render copies into each CheckMenuCopy.
	 */
	public void setParam(int r, int g, int b) {	//设置字体颜色
		this.color = Color.argb(0xff, r, g, b);
	}

	public void stop() {
		super.stop();
	}

	public void addText(String key, String txt, float[] preloc, float size) {
		textMap.put(key, txt);
		prelocMap.put(key, preloc);
		sizeMap.put(key, size);
		Site sit = new Site();
		// Parenting to the menu's site makes the label positions that tick computes relative to
		// the menu.
		sit.setParent(site);
		siteMap.put(key, sit);
	}

	/**
	 * Only updates keys that already exist; an unknown key is ignored, and the label's preloc
	 * stays as it was.
	 */
	public void changeText(String key, String txt, float size) {
		if (textMap.get(key) != null) {
			textMap.put(key, txt);
			sizeMap.put(key, size);
		}
	}

	public void render(Frame f) {
		if (!run)
			return;
		super.render(f);
		CheckMenuCopy cmc = new CheckMenuCopy();
		cmc.color = this.color;
		
		// At step 0 the copy is still added, only without text. Text size grows linearly: size 20
		// with maxStep 10 at step 5 gives 10.
		if (step > 0) {
			Iterator<String> itor = siteMap.keySet().iterator();
			while (itor.hasNext()) {
				String key = itor.next();
				Point pt = siteMap.get(key).getGlobal();
				cmc.site.add(new Point(pt.getX(), pt.getY()));
				cmc.txt.add(textMap.get(key));
				cmc.txtsize.add(sizeMap.get(key) / maxStep * step);
			}

		}
		f.add(cmc);
	}

	
	/**
	 * Repeats Menu's growth steps and then places each label. For example, preloc (100, 50), text
	 * "Start" (5 characters), size 20, step 5 of 10: x = (100 - 5*20/2) * 0.5 = 25, and y = (50 +
	 * 20/2) * 0.5 = 30.
	 */
	public void tick() {
		if (run) {
			if (step < maxStep) {
				step += 1;
				this.setSize(step * (maxWidth / maxStep), step
						* (maxHeight / maxStep));
				this.getSite().setLocation(//1)自己的扩张  
						preLoc[0] - step * (maxWidth / maxStep) / 2,
						preLoc[1] - step * (maxHeight / maxStep) / 2);
				for (UIItem e : children) { // 2)子元素的扩张
					e.setWidth(e.getMaxWidth() * (step / maxStep));
					e.setHeight(e.getMaxHeight() * (step / maxStep));
					e.getSite().setLocation(
							(e.getPriLoc()[0] - e.maxWidth / 2)
									* (step / maxStep),
							(e.getPriLoc()[1] - e.maxHeight / 2)
									* (step / maxStep));
				}
				//3)Text 的扩张
				Iterator<String> itor = siteMap.keySet().iterator();
				while (itor.hasNext()) {
					String key = itor.next();
					Site sit = siteMap.get(key);
					float x = prelocMap.get(key)[0];
					float size = sizeMap.get(key).floatValue();
					x = x - (textMap.get(key).length() * size / 2);
					x = x * (step / maxStep);
					float y = prelocMap.get(key)[1];
					y = y + (sizeMap.get(key) / 2);
					y = y * (step / maxStep);
					sit.setLocation(x, y);

				}
			}
			// Clears Gfx.gameStart on every tick while the menu runs, even after it has fully
			// expanded.
			Gfx.gameStart = false;
		}
	}

}
