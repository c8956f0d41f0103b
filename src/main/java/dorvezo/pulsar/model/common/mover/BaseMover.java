/*
 * Declares what a mover offers over a Site: throttling move and turn rates toward targets or idle,
 * stepping ahead, turning by angle or toward a global point, returning to the last site, tuning
 * acceleration and deceleration, and a per-frame tick.
 */
package dorvezo.pulsar.model.common.mover;

import dorvezo.pulsar.model.common.Site;

public interface BaseMover {
	public void throttleMove(float speed);

	public void throttleMoveToIdle();

	public void throttleTurn(float speed);

	public void throttleTurnToIdle();

	public void moveAhead();

	public void turn(float worldAngle);

	public void turnTowards(float globalX, float globalY);

	public void moveToLastSite();

	public float getMoveAcceleration();

	public void setMoveAcceleration(float moveAcceleration);

	public float getMoveDeceleration();

	public void setMoveDeceleration(float moveDeceleration);

	public Site getSite();

	public void setSite(Site site);

	public float getMoveSpeed();

	public float getTurnSpeed();

	public void setMoveSpeed(float moveSpeed);

	public void setTurnSpeed(float turnSpeed);

	public void tick();

	public void setTargetAngle(float targetAngle);
}
