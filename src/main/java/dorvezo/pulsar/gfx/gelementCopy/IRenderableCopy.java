/*
 * Describes a single drawing command that can be replayed onto a canvas.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;

public interface IRenderableCopy {
	void render(Canvas canvas);
}
