/*
 * Plays the splash logo. doStart shows a full-screen image, and doTick fades the shared bitmap
 * paint in, holds it, and fades it out. It then waits for loading to finish before switching to
 * startName.
 */
package com.velverel.GalaxyCraftCnLite.model;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.common.WaitMessageStack;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.gelement.BitmapElement;
import dorvezo.pulsar.ui.ImageViewer;

public class LogoModel extends WaitModel{
	ImageViewer iv=null;
	ImageViewer ship=null;
	private float step=0;
	@Override
	public void doStart() {
		iv=new ImageViewer();
		iv.setFacade(FactoryManager.getInstance().getGFactory().getBuilder("velverel").build());
		iv.setWidth(Gfx.width);
		iv.setHeight(Gfx.height);
		addUIItem(iv);
	}

	@Override
	public void doPause() {

	}

	@Override
	public void doResume() {

	}

	@Override
	public void doShutdown() {

	}

	/**
	 * 进行一次渲染刷新调用
	 */
	@Override
	protected void doTick() {
		// step counts ticks: 0-59 fade in (step 30 gives alpha 127), 60-89 hold, and 90-149 fade
		// out (step 120 gives alpha 128).
		if(step<60){
			BitmapElement.filterPaint.setAlpha((int)(step*255/60));
			step++;
		}
		else if(step<90){
			step++;
		}
		else if(step<150){
			BitmapElement.filterPaint.setAlpha(255-(int)((step-90)*255/60));
			step++;
		}
		else if(WaitMessageStack.nowStep>=WaitMessageStack.maxStep){
			Pulsar.switchModel(startName);
			Pulsar.disposeModel("logoModel");
			// filterPaint is a static field of BitmapElement shared beyond this screen, so it is
			// put back to full opacity on leaving.
			BitmapElement.filterPaint.setAlpha(255);
		}

	}
}
