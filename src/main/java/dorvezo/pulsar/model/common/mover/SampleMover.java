/*
 * A minimal mover with a fixed speed and an instant heading: moveAhead steps the site by moveSpeed
 * along its local angle, and turnTowards sets that angle straight away. Throttle, acceleration,
 * turn and tick calls have no effect, and the acceleration and turn getters return 0.
 */
package dorvezo.pulsar.model.common.mover;

import dorvezo.pulsar.ITick;
import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.model.common.Site;

public class SampleMover implements ITick, BaseMover {
	private float moveSpeed;
	private Site site;

	public SampleMover(Site site) {
		this.setSite(site);
	}

	@Override
	public void throttleMove(float speed) {
	}

	@Override
	public void throttleMoveToIdle() {
	}

	@Override
	public void throttleTurn(float speed) {
	}

	@Override
	public void throttleTurnToIdle() {

	}

	@Override
	public void moveAhead() {

		// Uses the local angle and saves no earlier position, so moveToLastSite has nothing to
		// restore.
		this.site.setLocation(this.site.getX() + MathLib.cos(this.site.getAngle()) * moveSpeed, this.site.getY()
				- MathLib.sin(this.site.getAngle()) * moveSpeed);
	}

	@Override
	public void turn(float worldAngle) {
	}

	@Override
	public void turnTowards(float globalX, float globalY) {
		// Takes the bearing from the local position to the given point and applies it at once,
		// with no rate limit.
		site.setAngle(MathLib.angle(site.getX(), site.getY(), globalX, globalY));
	}

	@Override
	public void moveToLastSite() {

	}

	@Override
	public float getMoveAcceleration() {
		return 0;
	}

	@Override
	public void setMoveAcceleration(float moveAcceleration) {

	}

	@Override
	public float getMoveDeceleration() {
		return 0;
	}

	@Override
	public void setMoveDeceleration(float moveDeceleration) {

	}

	@Override
	public Site getSite() {

		return null;
	}

	@Override
	public void setSite(Site site) {
		this.site = site;
	}

	@Override
	public float getMoveSpeed() {

		return moveSpeed;
	}

	@Override
	public float getTurnSpeed() {

		return 0;
	}

	@Override
	public void setMoveSpeed(float moveSpeed) {
		this.moveSpeed = moveSpeed;
	}

	@Override
	public void setTurnSpeed(float turnSpeed) {

	}

	@Override
	public void tick() {
	}

	@Override
	public void setTargetAngle(float targetAngle) {
	}

}
