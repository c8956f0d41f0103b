/*
 * Loading screen. doStart shows a full-screen background and a progress bar image. doTick switches
 * to the model named by startName once the shared WaitMessageStack step count reaches its maximum.
 */
package com.velverel.GalaxyCraftCnLite.model;

import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.common.WaitMessageStack;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.model.Model;
import dorvezo.pulsar.ui.ImageViewer;

public class WaitModel extends Model {
	ImageViewer iv = null;
	ImageViewer progressBar=null;
	public String startName="";
	@Override
	public void doStart() {
		iv = new ImageViewer();
		iv.setFacade(FactoryManager.getInstance()
				.getGFactory().getBuilder("waitback").build());
		iv.setWidth(Gfx.width);
		iv.setHeight(Gfx.height);
		progressBar = new ImageViewer();
		progressBar.setFacade(FactoryManager.getInstance()
				.getGFactory().getBuilder("startBicon").build());
		progressBar.setWidth(0);
		progressBar.setHeight(Gfx.height/6);
		// Places the bar with its bottom edge at four fifths of the height; at 480 high, y is 384
		// minus 80, which gives 304.
		progressBar.getFacade().getSite().setLocation(Gfx.width/10, Gfx.height/5*4-Gfx.height/6);
		addUIItem(iv);
		addUIItem(progressBar);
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

	@Override
	protected void doTick() {
		if(!(WaitMessageStack.nowStep<WaitMessageStack.maxStep))
		{
			// Runs once nowStep reaches maxStep; startName must hold the target name by then,
			// since this class never assigns it.
			Pulsar.switchModel(startName);
			Pulsar.disposeModel("waitModel");
		}
	}

}
