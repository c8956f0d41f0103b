/*
 * Keeps named models in a static table and drives the current one from a single daemon thread.
 * When a model is current and Gfx is ready, each pass of that thread starts the model if needed.
 * It then lets the model fill a frame between Gfx.startDraw and Gfx.endDraw and hands the frame to
 * Graphics to render. switchModel only moves to models that have already started.
 * switchModelWithWaiting shows a wait model while a second thread starts the target.
 */
package dorvezo.pulsar;

import com.velverel.GalaxyCraftCnLite.model.WaitModel;

import java.util.Hashtable;

import dorvezo.pulsar.common.WaitMessageStack;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.Graphics;
import dorvezo.pulsar.model.Model;

/**
 * 引擎核心：按名称保存模型，运行游戏循环（每秒约33次逻辑帧），切换模型
 */
public class Pulsar {
	/** 每逻辑帧的毫秒数 */
	private static final long TICK_TIME = 30;

	public static Model currentModel;
	private static Hashtable<String, Model> models = new Hashtable<String, Model>();
	private static boolean started = false;

	public static boolean isStarted() {
		return started;
	}

	public static void addModel(String name, Model m) {
		models.put(name, m);
	}

	public static Model getModel(String name) {
		return models.get(name);
	}

	public static void disposeModel(String name) {
		Model m = models.remove(name);
		if (m != null) {
			m.shutdown();
		}
	}

	/**
	 * 设置当前模型并启动游戏循环，模型在画布就绪后开始
	 */
	public static void start(String name) {
		currentModel = getModel(name);
		started = true;
		Thread loop = new Thread("Pulsar") {
			@Override
			public void run() {
				while (true) {
					long begin = System.currentTimeMillis();
					loop();
					// Sleeps for the rest of the 30 ms budget: a pass taking 12 ms sleeps 18 ms,
					// and one taking 30 ms or more still sleeps 1 ms.
					long rest = TICK_TIME - (System.currentTimeMillis() - begin);
					try {
						Thread.sleep(rest > 0 ? rest : 1);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		loop.setDaemon(true);
		loop.start();
	}

	private static void loop() {
		// Reads currentModel once, so a switch from another thread during a pass cannot mix two
		// models in one pass.
		Model model = currentModel;
		if (model == null || !Gfx.isReady()) {
			return;
		}
		if (!model.isStart) {
			model.start();
		}
		Frame f = Graphics.getFillFrame();
		Gfx.startDraw();
		// Rechecked after start: if the model is still not started, the frame is drawn and posted
		// without a tick.
		if (model.isStart) {
			model.tick(f);
		}
		Gfx.endDraw(f);
		Graphics.frameEnd();
		Graphics.doRender();
	}

	/**
	 * 切换到已开始的模型
	 */
	public static void switchModel(String name) {
		Model m = getModel(name);
		if (m != null && m.isStart) {
			currentModel = m;
		}
	}

	/**
	 * 显示等待模型，在后台开始目标模型；载入结束后等待模型切换到name
	 */
	public static void switchModelWithWaiting(final Model target, String name, final WaitModel wait) {
		wait.startName = name;
		WaitMessageStack.nowStep = WaitMessageStack.maxStep - 1;
		currentModel = wait;
		new Thread("PulsarLoading") {
			@Override
			public void run() {
				try {
					// Polls once per tick until the surface is ready and the wait model has
					// started, so target.start runs while the wait model is on screen.
					while (!Gfx.isReady() || !wait.isStart) {
						Thread.sleep(TICK_TIME);
					}
					target.start();
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}
}
