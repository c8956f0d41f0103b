/*
 * Lets an object add its drawing copies to a given Frame.
 */
package dorvezo.pulsar;

import dorvezo.pulsar.gfx.Frame;

/**
 * 可以向一帧填充绘制副本的对象
 */
public interface IRenderable {
	public void render(Frame frame);
}
