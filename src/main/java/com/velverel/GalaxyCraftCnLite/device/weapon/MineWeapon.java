/*
 * Launches a Missile bullet from its slot, facing the ship's heading, with configured
 * acceleration, deceleration, throttle speed, start speed and turn rate. It fires only while the
 * pilot has a target within the weapon's min/max range. beforeFire runs inside Weapon.fire after
 * the bullet is built; it sets up the mover and the site, then assigns the target. The Builder
 * fills the five motion values from optional XStream attributes, and any value left unset stays 0.
 */
package com.velverel.GalaxyCraftCnLite.device.weapon;

import com.velverel.GalaxyCraftCnLite.bullet.Bullet;
import com.velverel.GalaxyCraftCnLite.bullet.Missile;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class MineWeapon extends Weapon {
    private float moveSpeed;
    private float moveAcc;
    private float turnSpeed;
    private float startSpeed;
    private float moveDec;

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
        // Acceleration and deceleration are set before the throttle call. moveSpeed goes to
        // throttleMove and startSpeed goes to setMoveSpeed, so the two speeds are applied
        // separately, with startSpeed set last.
        bullet.getMover().setMoveAcceleration(moveAcc);
        bullet.getMover().setMoveDeceleration(moveDec);
        bullet.getMover().throttleMove(moveSpeed);
        bullet.getMover().setMoveSpeed(startSpeed);
        bullet.getMover().setTurnSpeed(turnSpeed);
        // Position is copied from the slot, while the angle below is the ship's global angle, so
        // the mine points along the ship's heading.
        bullet.getSite().copyGlobalFrom(slot.getSite());
        bullet.getSite().setGlobalAngle(getShip().getSite().getGlobalAngle());

        // The target is read again at fire time; if it is null the bullet is left without a target
        // instead of failing. The cast requires the built bullet to be a Missile.
        Ship target = getShip().getPilot().getTarget();
        if (target != null) {
            ((Missile) bullet).setTarget(target);
        }
    }

    @XStreamAlias("mineWeapon")
    public static class Builder extends Weapon.Builder<MineWeapon> {
        @Override
        protected MineWeapon newObject() {
            return new MineWeapon();
        }

        @XStreamAlias("moveSpeed")
        @XStreamAsAttribute
        private Float moveSpeed;

        @XStreamAlias("moveAcc")
        @XStreamAsAttribute
        private Float moveAcc;
        
        @XStreamAlias("moveDec")
        @XStreamAsAttribute
        private Float moveDec;

        @XStreamAlias("turnSpeed")
        @XStreamAsAttribute
        private Float turnSpeed;

        @XStreamAlias("startSpeed")
        @XStreamAsAttribute
        private Float startSpeed;

        @Override
        public void doFill(MineWeapon t) {
            // Each attribute that is absent leaves its field untouched, so an unconfigured
            // deceleration or start speed stays 0.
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
            if (startSpeed != null) {
                t.startSpeed = startSpeed;
            }
            if(moveDec != null){
                t.moveDec = moveDec;
            }
        }
    }
}
