/*
 * Runs a pool of five frames between a producer that fills frames and a renderer that draws them
 * to the SurfaceHolder. getFillFrame claims a frame and stamps it, frameEnd marks it READY, and
 * doRender draws the newest READY frame that is not older than the last one drawn, then returns it
 * to EMPTY. Frame selection and hand-off happen inside lock.
 */
package dorvezo.pulsar.gfx;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import dorvezo.pulsar.gfx.gelementCopy.IRenderableCopy;

public class Graphics {
	/** 待填充轮次 */
	public static Frame filling;
	/** 待绘制轮次 */
	public static Frame drawing;

	public static Frame lastFill;

	private static int iterator = 0;
	public static Frame[] frames = new Frame[5];
	/**
	 * A zero-length array serving as the monitor that guards frame state changes.
	 */
	public static byte[] lock = new byte[0];
	public static SurfaceHolder holder;
	private static Canvas canvas;
	private static int lastTimeStamp = -1;

	public static void init() {
		frames[0] = new Frame();
		frames[1] = new Frame();
		frames[2] = new Frame();
		frames[3] = new Frame();
		frames[4] = new Frame();
	}

	public static void doRender() {
		if (!Gfx.isReady()){
			// 画布未准备完毕
			return;
		}
		if (!processFrameStart()) {
			//没有预备绘制的帧，跳过
			return;
		}
		canvas = holder.lockCanvas();
		if (canvas == null) {
			// With no canvas, the chosen frame is still released, so it does not stay in DRAWING.
			processFrameEnd();
			return;
		}
		
		clear();
		if (drawing!=filling){
			for (iterator = 0; iterator < drawing.getRender().size(); iterator++)
				drawing.getRender().get(iterator).render(canvas);
		}
		processFrameEnd();
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * 一帧绘制完成 帧状态变为空
	 */
	private static void processFrameEnd() {
		drawing.clear();
		drawing.state = Frame.EMPTY;
		drawing = null;
	}

	/**
	 * 取得一个准备好要绘制的帧，帧状态结束后变为空
	 */
	private static boolean processFrameStart() {
		boolean r=false;
		synchronized (lock) {
			Frame toDraw = null;
			for (Frame frame : frames) {
				// The timeStamp test keeps an older frame from being drawn after a newer one; e.g.
				// after stamp 7 is drawn, a READY frame stamped 6 is skipped.
				if (frame.state == Frame.READY&&(frame.timeStamp>=lastTimeStamp)) {
					if (toDraw == null || frame.timeStamp > toDraw.timeStamp) {
						toDraw = frame;
					}
				}
			}
			if (toDraw!=null&&toDraw.state!=Frame.FILL&&toDraw!=filling){
				toDraw.state =  Frame.DRAWING;
				drawing=toDraw;
				lastTimeStamp=toDraw.timeStamp;
				r=true;
			}
		}
		return r;
	}

	private static void clear() {
		canvas.drawColor(0xFF000000);
	}

	/**
	 * 返回一个最新的空帧<br/>
	 * 
	 * @return 当前时间一帧可用 <br/>
	 *         否则 null
	 */
	public static Frame getFillFrame() {
		synchronized (lock) {
			// Only one frame may be filled at a time; the caller gets null until frameEnd.
			if (filling != null) {
				return null;
			}
			Frame emptyFrame = null;
			Frame oldFrame = null;
			for (Frame frame : frames) {
				if (frame.state==Frame.EMPTY){
					emptyFrame=frame;
					break;
				}
				if (frame.state == Frame.READY){
					// The most recently finished frame is kept for the renderer; among the other
					// READY frames, the last one in array order is recycled.
					if (frame!=lastFill){
						oldFrame=frame;
					}
				}
			}
			if (emptyFrame == null) {
				filling=oldFrame;
				if (filling==null){
					return null;
				}
			}else{
				filling=emptyFrame;
			}

			// A recycled READY frame still holds its old commands, so they are cleared before
			// refilling.
			if (filling.state == Frame.READY) {
				filling.clear();
			}
			filling.state = Frame.FILL;
			filling.timeStamp = (int) Gfx.totaltime;
		}
		return filling;
	}

	/**
	 * 帧写入结束 帧状态由FILL变为READY
	 */
	public static void frameEnd() {
		synchronized (lock) {
			if (filling != null) {
				lastFill=filling;
				filling = null;
				lastFill.state = Frame.READY;
			}
		}
	}

	public static void setHolder(SurfaceHolder holder) {
		Graphics.holder = holder;
	}
}
