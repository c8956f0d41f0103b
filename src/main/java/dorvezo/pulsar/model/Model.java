/*
 * Serves as the base for game screens. start builds a full-screen UI container, runs the subclass
 * setup, clears the graphics buffer and sets Gfx.gameStart. tick then sends touch events to the
 * container, ticks it, runs the subclass tick while the game is started, and renders into the
 * frame when one is given. start must run before tick, addUIItem or removeUIItem, because the
 * container is created there.
 */
package dorvezo.pulsar.model;

import dorvezo.pulsar.common.WaitMessageStack;
import dorvezo.pulsar.control.TouchEventDispatcher;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.GFactory;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.Graphics;
import dorvezo.pulsar.ui.Container;
import dorvezo.pulsar.ui.UIItem;

public abstract class Model {
	public abstract void doPause();

	public abstract void doResume();

	public abstract void doShutdown();

	protected abstract void doStart();

	protected abstract void doTick();

	protected UIItem uiContainer;

	public void drawInfo(Frame frame) {
	}

	public Boolean isStart=false;
	
	public void pause() {
		this.doPause();
	}

	public void resume() {
		for (int i = 0; i < Graphics.frames.length; i++) {
			Graphics.frames[i].state = Frame.EMPTY;
		}
		this.doResume();
	}

	public void shutdown() {
		this.doShutdown();
	}

	public void start() {
		// WaitMessageStack is set one step below maxStep during setup and one step past it once
		// setup is done.
		WaitMessageStack.nowStep=WaitMessageStack.maxStep-1;
		isStart=false;
		uiContainer = new Container();
		uiContainer.setSize(Gfx.width, Gfx.height);
		doStart();
		GFactory.clearGBuffer();
		Gfx.gameStart=true;
		isStart=true;
		WaitMessageStack.nowStep=WaitMessageStack.maxStep+1;
	}

	public void tick(Frame frame) {
		TouchEventDispatcher.dispatchEvent(uiContainer);
		uiContainer.tick();
		if (Gfx.gameStart) {
			doTick();
		}
		if (frame != null) {
			Gfx.render(uiContainer, frame);
		}
	}
	protected void addUIItem(UIItem uiItem){
		uiContainer.addChild(uiItem);
	}
	protected void removeUIItem(UIItem uiItem){
		uiContainer.removeChild(uiItem);
	}
}
