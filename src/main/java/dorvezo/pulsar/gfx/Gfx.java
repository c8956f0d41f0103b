/*
 * Static entry point of the graphics layer. init binds a SurfaceView, sets up Graphics with its
 * holder and registers a callback that sets a ready flag and records width and height in landscape
 * order once the surface exists. clipViewPort and unClipViewPort bracket drawing with a view port
 * stack on a Canvas. endDraw adds one to totaltime and, given a frame, asks the current model to
 * add its info to it.
 */
package dorvezo.pulsar.gfx;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Stack;

import dorvezo.pulsar.IRenderable;
import dorvezo.pulsar.Pulsar;

/**
 * 图形核心部分,Pulsar图形系统的入口, 所有图像信息都由其显示到屏幕
 * 
 */
public class Gfx {
	private static SurfaceView sv;
	private static SurfaceHolder holder;
	public static int width, height;
	/* 运行状态 */

	public static boolean gameStart = false;
	public static long totaltime = 0;

	/**
	 * 初始化 Gfx
	 * 
	 * @param sv
	 *            画布
	 */
	public static void init(SurfaceView sv) {
		// Stays false until surfaceCreated runs, so Graphics.doRender skips drawing before then.
		ready = false;

		Gfx.sv = sv;
		holder = Gfx.sv.getHolder();
		sv.setFocusableInTouchMode(true);
		sv.setFocusable(true);

		Graphics.init();
		Graphics.setHolder(holder);
		holder.addCallback(callback);
	}
	private static boolean ready=false;
	
	/**
	 * 视窗栈
	 */
	private static Stack<ViewPort> viewPortStack=new Stack<ViewPort>();

	/**
	 * Surface回调,创建时记录横屏宽高
	 */
	private static SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			ready=true;
			
			// The larger side always becomes width, e.g. a 1080x1920 portrait view gives width
			// 1920 and height 1080.
			if (Gfx.sv.getHeight() < sv.getWidth()) {
				width= sv.getWidth();
				height = sv.getHeight();
			} else {
				width= sv.getHeight();
				height = sv.getWidth();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	};
	public static boolean isReady() {
		return ready;
	}
	/**
	 * 渲染操作的起始
	 */
	public static void startDraw() {
	}

	/**
	 * 压入一个视窗<br/>
	 * clipViewPort 与 unClipViewPort 必须同时调用
	 * 
	 * @param viewPort 要压入的视窗
	 */
	public static void clipViewPort(ViewPort viewPort,Canvas canvas) {
		viewPortStack.push(viewPort);
		doClip(viewPort,canvas);
	}

	
	/**
	 * 弹出一个视窗
	 * 
	 * @param viewPort
	 *            要弹出的视窗
	 */
	public static void unClipViewPort(ViewPort viewPort,Canvas canvas) {
		// Calls must nest: the popped port must be the one passed in, or this throws. restore then
		// undoes the save made in doClip.
		ViewPort pop = viewPortStack.pop();
		if (pop != viewPort) {
			throw new RuntimeException("Bad view port stack");
		}
		canvas.restore();
	}

	public static void render(IRenderable renderable,Frame frame) {
		if (frame!=null){
			renderable.render(frame);
		}
	}

	private static void doClip(ViewPort viewPort,Canvas canvas) {
		// Saving first lets unClipViewPort's restore undo both the clip and the translation.
		// Translating by the negative view position puts world point (viewX, viewY) at the canvas
		// origin.
		canvas.save();
		canvas.clipRect(viewPort.getClipRect());
		canvas.translate(-viewPort.getViewX(), -viewPort.getViewY());
	}

	/**
	 * 渲染结束
	 */
	public static void endDraw(Frame frame) {
		tick();
		if(frame!=null){
			Pulsar.currentModel.drawInfo(frame);
		}
	}

	private static void tick() {
		// totaltime is cast to int by Graphics.getFillFrame and used as the time stamp of the next
		// frame it hands out.
		totaltime += 1;
	}
}
