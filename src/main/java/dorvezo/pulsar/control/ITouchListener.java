/*
 * Callbacks a touch target implements for taps, presses, drags, releases and drag-and-drop; onDrop
 * supplies the dragged payload, and acceptDrop or onDropRejected answer a drop.
 */
package dorvezo.pulsar.control;

/**
 * 
 * 此接口的对象可实时侦听触屏动作。
 * 
 */
public interface ITouchListener {
	/** 单击 */
	void onTap(float x, float y);

	/** 在button上按下屏幕 */
	void onDown(float x, float y);

	void onDrag(float x, float y, float startX,float startY, float offsetX, float offsetY);

	void onUp(float x, float y);

	/** 返回一个对象作为拖动数据 */
	Object onDrop(float x, float y);

	boolean acceptDrop(Object source, float x, float y);

	void onDropRejected(Object source, float x, float y);
}
