/*
 * Acts as a render command that clips the canvas to a viewport through Gfx.clipViewPort;
 * UnClipCopy calls the matching Gfx.unClipViewPort.
 */
package dorvezo.pulsar.gfx.gelementCopy;

import android.graphics.Canvas;

import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.ViewPort;

public class ClipCopy implements IRenderableCopy {

	public ClipCopy(ViewPort viewPort) {
		this.viewPort = viewPort;
	}

	@Override
	public void render(Canvas canvas) {
		Gfx.clipViewPort(viewPort, canvas);
	}
	public ViewPort viewPort;
}
