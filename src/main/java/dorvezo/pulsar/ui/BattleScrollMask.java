package dorvezo.pulsar.ui;

/**
 * This is a special ScrollMask implementation especially for the battle page.
 * When DeployButton is dropped on it, a deploy ship event will be triggered.
 */
public class BattleScrollMask extends ScrollMask {

	@Override
	public boolean acceptDrop(Object dropObject, float x, float y) {
		if (dropObject instanceof DeployButton) {
			((DeployButton) dropObject).onDeployShip(x, y);
		}
		return super.acceptDrop(dropObject, x, y);
	}
}
