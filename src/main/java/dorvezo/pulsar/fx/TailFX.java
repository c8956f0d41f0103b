/*
 * A tail effect that behaves exactly like its GElementFX parent.
 */
package dorvezo.pulsar.fx;

import dorvezo.pulsar.gfx.gelement.GElement;

/**
 * 拖尾效果
 *
 */
public class TailFX extends GElementFX{

	public TailFX(GElement facade) {
		super(facade);
	}
}
