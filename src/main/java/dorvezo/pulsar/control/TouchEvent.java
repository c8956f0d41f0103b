/*
 * Mutable record of one queued touch: its kind (UP, DOWN or MOVE), its position and a pointer slot
 * number.
 */
package dorvezo.pulsar.control;

public class TouchEvent {

	public static final int UP = 1;
	public static final int DOWN = 2;
	public static final int MOVE = 3;
	public int type;
	public float x;
	public float y;
	public int pointId;

	public TouchEvent(int type, float x, float y, int pointId) {
		this.type = type;
		this.x = x;
		this.y = y;
		this.pointId = pointId;
	}
}
