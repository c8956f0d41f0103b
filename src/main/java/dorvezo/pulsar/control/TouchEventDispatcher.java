/*
 * Converts Android MotionEvents into TouchEvents and queues them; dispatchEvent later drains the
 * queue into a UIItem tree. The queue is locked around every add and around the whole drain, so an
 * add from another thread waits until the drain ends. detect chooses single- or multi-touch
 * parsing from isMultiTouch, then makes the calling thread sleep for 30 ms.
 */
package dorvezo.pulsar.control;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.ui.UIItem;

public class TouchEventDispatcher {
	/**
	 * Non-null only while dispatchEvent is running; getDispatchingRoot exposes it.
	 */
	private static UIItem dispatchingRoot;
	// TODO 位置敏感事件要有次序
	private static List<TouchEvent> eventQueue = new ArrayList<TouchEvent>();

	public static boolean isMultiTouch = false;

	/**
	 * Delivers queued events in arrival order and then empties the queue under the same lock, so
	 * events from other threads wait and go out on the next call.
	 */
	public static void dispatchEvent(UIItem root) {
		dispatchingRoot = root;
		synchronized (eventQueue) {
			for (TouchEvent e : eventQueue) {
				root.dispatch(e);
			}

			eventQueue.clear();
		}
		dispatchingRoot = null;
	}

	private static int it;

	public static void detectMultiTouch(MotionEvent motionEvent) {
		int size = motionEvent.getPointerCount();
		// One pointer is handled as in detectSingleTouch; any other action, such as CANCEL, is
		// ignored.
		if (size == 1) {
			int action = motionEvent.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				synchronized (eventQueue) {
					eventQueue.add(new TouchEvent(TouchEvent.MOVE, motionEvent
							.getX(), motionEvent.getY(), 0));
				}
				break;
			// 第一个点down
			case MotionEvent.ACTION_DOWN:
				synchronized (eventQueue) {
					eventQueue.add(new TouchEvent(TouchEvent.DOWN, motionEvent
							.getX(), motionEvent.getY(), 0));
				}
				break;
			// 最后一个点up
			case MotionEvent.ACTION_UP:
				synchronized (eventQueue) {
					eventQueue.add(new TouchEvent(TouchEvent.UP, motionEvent
							.getX(), motionEvent.getY(), 0));
				}
				break;
			}
		} else {
			// getAction returns the raw value, which for pointer actions also carries the pointer
			// index in its upper bits, so the cases below match exact combined values.
			for (it = 0; it < size; it++) {
				int id = motionEvent.getPointerId(it);
				int action = motionEvent.getAction();
				// 按下与离开只属于动作所指的那个点
				if (action != MotionEvent.ACTION_MOVE && it != motionEvent.getActionIndex())
					continue;

				switch (action) {
				// 第一个点down
				case (MotionEvent.ACTION_DOWN):
					synchronized (eventQueue) {
						eventQueue.add(new TouchEvent(TouchEvent.DOWN,
								motionEvent.getX(it), motionEvent.getY(it), 0));
					}
					break;
				// 最后一个点离开
				case (MotionEvent.ACTION_UP):
					synchronized (eventQueue) {
						eventQueue.add(new TouchEvent(TouchEvent.UP,
								motionEvent.getX(it), motionEvent.getY(it), 0));
					}
					break;
				case (MotionEvent.ACTION_MOVE):
					synchronized (eventQueue) {
						eventQueue.add(new TouchEvent(TouchEvent.MOVE,
								motionEvent.getX(it), motionEvent.getY(it), 0));
					}
					break;
				// ACTION_POINTER_DOWN 非第一个点
				case (MotionEvent.ACTION_POINTER_DOWN):
					synchronized (eventQueue) {
						eventQueue.add(new TouchEvent(TouchEvent.DOWN,
								motionEvent.getX(it), motionEvent.getY(it), 1));
					}
					break;
				case (MotionEvent.ACTION_POINTER_UP):
					synchronized (eventQueue) {
						eventQueue.add(new TouchEvent(TouchEvent.UP,
								motionEvent.getX(it), motionEvent.getY(it), 1));
					}
					break;
				case (MotionEvent.ACTION_POINTER_DOWN + 0x100):
					synchronized (eventQueue) {
						eventQueue.add(new TouchEvent(TouchEvent.DOWN,
								motionEvent.getX(it), motionEvent.getY(it), 2));
					}
					break;
				case (MotionEvent.ACTION_POINTER_UP + 0x100):
					synchronized (eventQueue) {
						eventQueue.add(new TouchEvent(TouchEvent.UP,
								motionEvent.getX(it), motionEvent.getY(it), 2));
					}
					break;
				}
			}
		}
	}

	/**
	 * Uses only the first pointer's position and ignores every action except MOVE, DOWN and UP,
	 * including pointer-index-encoded ones.
	 */
	public static void detectSingleTouch(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			synchronized (eventQueue) {
				eventQueue.add(new TouchEvent(TouchEvent.MOVE, motionEvent
						.getX(), motionEvent.getY(), 0));
			}
			break;
		case MotionEvent.ACTION_DOWN:
			synchronized (eventQueue) {
				eventQueue.add(new TouchEvent(TouchEvent.DOWN, motionEvent
						.getX(), motionEvent.getY(), 0));
			}
			break;
		case MotionEvent.ACTION_UP:
			synchronized (eventQueue) {
				eventQueue.add(new TouchEvent(TouchEvent.UP, motionEvent.getX(),
						motionEvent.getY(), 0));
			}
			break;
		}
	}

	/**
	 * The 30 ms sleep blocks the thread that delivered the MotionEvent and spaces out how fast
	 * events are queued; an interrupt is only printed.
	 */
	public static void detect(MotionEvent motionEvent) {
		if (isMultiTouch) {
			detectMultiTouch(motionEvent);
		} else {
			detectSingleTouch(motionEvent);
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 请用此方法获取是否正在调度触控相关事件，加入事件请尽量紧紧在调度此方法返回值非null时加入
	 */
	public static UIItem getDispatchingRoot() {
		return dispatchingRoot;
	}
}
