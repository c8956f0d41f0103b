/*
 * Fires a laser bullet placed at its slot's global position and angle, and keeps the most recently
 * fired laser in a field. canInvoke decides whether a shot is allowed from the pilot's target and
 * range. beforeFire positions the laser once Weapon.fire has built it. The nested Builder copies
 * the optional speed and auto-aim attributes onto a new instance.
 */
package com.velverel.GalaxyCraftCnLite.device.weapon;

import com.velverel.GalaxyCraftCnLite.bullet.Bullet;
import com.velverel.GalaxyCraftCnLite.bullet.Laser;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class LaserWeapon extends Weapon {
    protected float speed;
    protected boolean autoAim;

    private Laser firingLaser;

    @Override
    protected boolean canInvoke() {
        if (!isManual()){
            Ship target = getShip().getPilot().getTarget();
            if (target == null) {
                return false;
            }
            if (!isInRange(target)) {
                return false;
            }
        }
        if(autoAim){
            Ship target = getShip().getPilot().getTarget();
            if(target != null && !isInRange(target)){
                return false;
            }
        }
        return true;
    }

    @Override
    protected void beforeFire(Bullet bullet) {
        // The bullet built by bulletBuilder must be a Laser, otherwise this cast throws
        // ClassCastException.
        this.firingLaser = (Laser) bullet;
        firingLaser.getSite().setGlobal(slot.getSite().getGlobal());
        // Heading comes from the slot's global angle, not from the ship's angle as missiles use.
        bullet.getSite().setAngle(slot.getSite().getGlobalAngle());
    }

    @XStreamAlias("laserWeapon")
    public static class Builder extends Weapon.Builder<LaserWeapon> {
        @Override
        protected LaserWeapon newObject() {
            return new LaserWeapon();
        }

        /**
         * The XML attribute is named moveSpeed but fills the speed field.
         */
        @XStreamAlias("moveSpeed")
        @XStreamAsAttribute
        private Float speed;
        
        @XStreamAlias("autoAim")
        @XStreamAsAttribute
        private Boolean autoAim;

        @Override
        public void doFill(LaserWeapon t) {
            // Base fields are filled first; each null attribute leaves the matching field as it
            // already was.
            super.doFill(t);
            if (speed != null) {
                t.speed = speed;
            }
            if (autoAim != null){
                t.autoAim = autoAim;
            }
        }
    }
}
