/*
 * Fires an unguided projectile from its slot at a fixed configured speed. canInvoke requires a
 * target in range unless the weapon is manual, and auto-aim also refuses a present target that is
 * out of range. beforeFire, run by Weapon.fire after building, sets the speed and position; with
 * autoAim it turns the bullet toward the target or falls back to the ship's heading. Without
 * autoAim the angle is left as the built bullet had it.
 */
package com.velverel.GalaxyCraftCnLite.device.weapon;

import com.velverel.GalaxyCraftCnLite.bullet.Bullet;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class ProjectileWeapon extends Weapon {
    protected float speed;
    protected boolean autoAim;

    @Override
    protected boolean canInvoke() {
        if(!isManual()){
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
        // Both the move speed and the throttle target are set to the same value, so the projectile
        // travels at speed from the start.
        bullet.getMover().setMoveSpeed(speed);
        bullet.getMover().throttleMove(speed);
        bullet.getSite().copyGlobalFrom(slot.getSite());

        if(autoAim){
            Ship target = getShip().getPilot().getTarget();
            if (target != null) {
                // The bullet turns toward the target's global position at fire time, not toward a
                // predicted position.
                bullet.getSite().turnTowards(target.getSite().getGlobal());
            }else{
                // With no target, auto-aim falls back to the ship's global angle.
                bullet.getSite().setAngle(getShip().getSite().getGlobalAngle());
            }
        }
    }

    @XStreamAlias("projectileWeapon")
    public static class Builder extends Weapon.Builder<ProjectileWeapon> {
        @Override
        protected ProjectileWeapon newObject() {
            return new ProjectileWeapon();
        }
        
        @XStreamAlias("autoAim")
        @XStreamAsAttribute
        private Boolean autoAim;

        @XStreamAlias("speed")
        @XStreamAsAttribute
        private Float speed;

        @Override
        public void doFill(ProjectileWeapon t) {
            // Base fields are filled first; each null attribute keeps the existing value, false or
            // 0 by default.
            super.doFill(t);
            if (speed != null) {
                t.speed = speed;
            }
            if (autoAim != null){
                t.autoAim = autoAim;
            }
        }
    }
    
    public boolean isAutoAim(){
        return autoAim;
    }
}
