/*
 * Lets an object advance its state by one logic tick.
 */
package dorvezo.pulsar;

/**
 * 每一逻辑帧被调用一次的对象
 */
public interface ITick {
	public void tick();
}
