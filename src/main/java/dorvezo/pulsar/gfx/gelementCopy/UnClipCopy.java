/*
 * Acts as a render command that undoes a viewport clip by calling Gfx.unClipViewPort with the
 * viewport given at construction.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;

import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.ViewPort;

public class UnClipCopy implements IRenderableCopy {
	public UnClipCopy(ViewPort viewPort) {
		this.viewPort = viewPort;
	}

	@Override
	public void render(Canvas canvas) {
		Gfx.unClipViewPort(viewPort, canvas);
	}

	public ViewPort viewPort;
}
