/*
 * Launches a guided Missile bullet from its slot along the ship's heading, using a configured
 * acceleration, throttle speed and turn rate. canInvoke allows firing only while the pilot has a
 * target within min/max range. beforeFire is called by Weapon.fire after the bullet is built, sets
 * the mover and site, and then hands the current target to the missile. The Builder copies
 * optional XStream attributes onto a new instance.
 */
package com.velverel.GalaxyCraftCnLite.device.weapon;

import com.velverel.GalaxyCraftCnLite.bullet.Bullet;
import com.velverel.GalaxyCraftCnLite.bullet.Missile;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class MissileWeapon extends Weapon {
    private float moveSpeed;
    private float moveAcc;
    private float turnSpeed;

    @Override
    protected boolean canInvoke() {
        Ship target = getShip().getPilot().getTarget();
        if (target == null) {
            return false;
        }
        return isInRange(target);
    }

    @Override
    protected void beforeFire(Bullet bullet) {
        // Acceleration is set before throttling to moveSpeed; no current speed is set here, unlike
        // the mine.
        bullet.getMover().setMoveAcceleration(moveAcc);
        bullet.getMover().throttleMove(moveSpeed);
        bullet.getMover().setTurnSpeed(turnSpeed);
        bullet.getSite().copyGlobalFrom(slot.getSite());
        // The heading is taken from the ship, not the slot, while the position is taken from the
        // slot.
        bullet.getSite().setGlobalAngle(getShip().getSite().getGlobalAngle());

        // The target may have changed since canInvoke ran; a null target leaves the missile
        // unguided. The built bullet must be a Missile or the cast throws.
        Ship target = getShip().getPilot().getTarget();
        if (target != null) {
            ((Missile) bullet).setTarget(target);
        }
    }

    @XStreamAlias("missileWeapon")
    public static class Builder extends Weapon.Builder<MissileWeapon> {
        @Override
        protected MissileWeapon newObject() {
            return new MissileWeapon();
        }

        @XStreamAlias("moveSpeed")
        @XStreamAsAttribute
        private Float moveSpeed;

        @XStreamAlias("moveAcc")
        @XStreamAsAttribute
        private Float moveAcc;

        @XStreamAlias("turnSpeed")
        @XStreamAsAttribute
        private Float turnSpeed;

        @Override
        public void doFill(MissileWeapon t) {
            // Base fields are filled first, then each non-null attribute overrides its field.
            super.doFill(t);
            if (moveSpeed != null) {
                t.moveSpeed = moveSpeed;
            }
            if (moveAcc != null) {
                t.moveAcc = moveAcc;
            }
            if (turnSpeed != null) {
                t.turnSpeed = turnSpeed;
            }
        }
    }
}
