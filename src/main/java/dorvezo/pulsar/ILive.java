/*
 * Lets an object report and change whether it is still alive.
 */
package dorvezo.pulsar;

/**
 * 有生命周期的对象
 */
public interface ILive {
	public boolean isAlive();

	public void setAlive(boolean alive);
}
