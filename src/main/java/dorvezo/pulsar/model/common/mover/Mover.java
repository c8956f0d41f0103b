/*
 * Drives a Site with eased speed and rate-limited turning. tick moves the current speed toward the
 * throttled target by moveAcceleration or moveDeceleration, never overshooting. It also turns the
 * site's angle toward targetAngle by at most turnSpeed along the shorter way. Position changes
 * only through moveAhead, which first saves the site into lastSite so that moveToLastSite can undo
 * that one step. A site must be set before tick or moveAhead is called.
 */
package dorvezo.pulsar.model.common.mover;

import dorvezo.pulsar.ITick;
import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;

public class Mover implements BaseMover, ITick {

	private float moveSpeed;
	private float moveAcceleration;
	private float moveDeceleration;
	private float targetMoveSpeed;
	private float turnSpeed;
	private Site site;
	public float targetAngle;

	Point global;

	/**
	 * Snapshot of the site taken before the latest move; only one step back is kept.
	 */
	private Site lastSite = new Site();

	public Mover() {
		super();
	}

	public Mover(Site site) {
		this();
		this.setSite(site);
	}

	public void throttleMove(float targetSpeed) {
		this.targetMoveSpeed = targetSpeed;
	}

	public void throttleMoveToIdle() {
		this.throttleMove(0);
	}

	public void throttleTurn(float targetTurnSpeed) {
		// Sets the turn rate at once, unlike throttleMove, whose target tick eases toward.
		this.turnSpeed = targetTurnSpeed;
	}

	public void throttleTurnToIdle() {
		this.throttleTurn(0);
	}

	private void moveAcc() {
		moveSpeed += moveAcceleration;
		// The clamp lands a large step exactly on the target: speed 0, target 3 and acceleration 2
		// give 2, then 3.
		if (moveSpeed > targetMoveSpeed) {
			moveSpeed = targetMoveSpeed;
		}
	}

	private void moveDec() {
		moveSpeed -= moveDeceleration;
		if (moveSpeed < targetMoveSpeed) {
			moveSpeed = targetMoveSpeed;
		}
	}

	@Override
	public void tick() {
		// 速度处理
		if (moveSpeed < targetMoveSpeed) {
			this.moveAcc();
		} else if (moveSpeed > targetMoveSpeed) {
			this.moveDec();
		}
		// 角度处理
		float a = site.getAngle();
		float target = targetAngle;
		float angleDelta = target - a;
		// Brings the gap into [0, 360): angle 350 and target 10 give -340, then 20, so a turnSpeed
		// of 5 moves the angle to 355.
		angleDelta = angleDelta % 360;
		if (angleDelta < 0) {
			angleDelta += 360;
		}
		// A gap of 1 degree or less counts as reached; above 180 the site turns the negative way,
		// capped at turnSpeed.
		if (angleDelta > 1) {
			if (angleDelta > 180) {
				a += MathLib.max(-turnSpeed, angleDelta - 360);
			} else {
				a += MathLib.min(turnSpeed, angleDelta);
			}
			site.setAngle(a);
		}
	}

	public void moveAhead() {
		// 移动
		this.move(site.getGlobalAngle());
	}

	public void turn(float angle) {
		targetAngle = angle;
	}

	public void turnTowards(float targetX, float targetY) {
		// The bearing is taken from the site's local coordinates.
		targetAngle = MathLib.angle(site.getX(), site.getY(), targetX, targetY);
	}

	private void move(float angle) {
		// Steps along the global angle but writes local x and y; the sine term is subtracted from
		// y.
		moveTo(site.getX() + MathLib.cos(angle) * moveSpeed, site.getY() - MathLib.sin(angle) * moveSpeed);
	}

	private void moveTo(float x, float y) {
		lastSite.copyFrom(site);
		site.setLocation(x, y);
	}

	public void moveToLastSite() {
		this.site.copyFrom(this.lastSite);
	}

	public float getMoveAcceleration() {
		return moveAcceleration;
	}

	public void setMoveAcceleration(float moveAcceleration) {
		this.moveAcceleration = moveAcceleration;
	}

	public float getMoveDeceleration() {
		return moveDeceleration;
	}

	public void setMoveDeceleration(float moveDeceleration) {
		this.moveDeceleration = moveDeceleration;
	}

	public Site getSite() {
		return site;
	}

	public void setSite(Site site) {
		this.site = site;
	}

	public float getMoveSpeed() {
		return moveSpeed;
	}

	public float getTurnSpeed() {
		return turnSpeed;
	}

	public void setMoveSpeed(float moveSpeed) {
		this.moveSpeed = moveSpeed;
	}

	public void setTurnSpeed(float turnSpeed) {
		this.turnSpeed = turnSpeed;
	}

	@Override
	public void setTargetAngle(float targetAngle) {
		this.targetAngle = targetAngle;
	}
}
