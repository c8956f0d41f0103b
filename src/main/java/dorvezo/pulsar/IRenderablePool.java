/*
 * Keeps shared free lists of animation, image and minimap render copies, guarded by synchronized
 * methods so takes and returns from different threads do not corrupt a list. A take pops the most
 * recently returned copy, or builds a new one when its list is empty. A return simply appends,
 * with no duplicate check.
 */
package dorvezo.pulsar;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.gfx.gelementCopy.AnimateCopy;
import dorvezo.pulsar.gfx.gelementCopy.ImageCopy;
import dorvezo.pulsar.gfx.gelementCopy.MiniViewCopy;

/**
 * 绘制副本对象池：逻辑线程取出，绘制线程归还；池空时新建
 */
public class IRenderablePool {
	private static final IRenderablePool instance = new IRenderablePool();
	private final List<AnimateCopy> animateCopies = new ArrayList<AnimateCopy>();
	private final List<ImageCopy> imageCopies = new ArrayList<ImageCopy>();
	private final List<MiniViewCopy> miniviewCopies = new ArrayList<MiniViewCopy>();

	public static IRenderablePool getInstance() {
		return instance;
	}

	public synchronized AnimateCopy getAnimateCopy() {
		return animateCopies.isEmpty() ? new AnimateCopy() : animateCopies.remove(animateCopies.size() - 1);
	}

	public synchronized void returnAnimateCopy(AnimateCopy copy) {
		animateCopies.add(copy);
	}

	public synchronized ImageCopy getImageCopy() {
		return imageCopies.isEmpty() ? new ImageCopy() : imageCopies.remove(imageCopies.size() - 1);
	}

	public synchronized void returnImageCopy(ImageCopy copy) {
		imageCopies.add(copy);
	}

	public synchronized MiniViewCopy getMiniviewCopy() {
		if (miniviewCopies.isEmpty())
			return new MiniViewCopy();
		// Only minimap copies are cleaned on reuse: both ship lists are cleared so a copy carries
		// no ships from an earlier frame, while the other kinds come back exactly as they were
		// returned.
		MiniViewCopy copy = miniviewCopies.remove(miniviewCopies.size() - 1);
		copy.myShip.clear();
		copy.enemyShip.clear();
		return copy;
	}

	public synchronized void returnMiniviewCopy(MiniViewCopy copy) {
		miniviewCopies.add(copy);
	}
}
