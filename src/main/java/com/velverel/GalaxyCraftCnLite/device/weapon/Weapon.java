/*
 * Base class for ship weapons. It holds a bullet builder, min/max range, bullet live time, effect
 * builders and fire listeners. doInvoke only notifies listeners, and bullets come from fire(): it
 * builds one, stamps its live time, owning weapon and player, then calls the subclass hook
 * beforeFire to place and aim it. Range tests measure from the ship's site and include both
 * bounds. The nested Builder merges optional XStream attributes into an instance and defaults live
 * time to 500 when nothing supplies it.
 */
package com.velverel.GalaxyCraftCnLite.device.weapon;

import com.velverel.GalaxyCraftCnLite.bullet.Bullet;
import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.effection.Effection;

public abstract class Weapon extends Device {
    protected Bullet.Builder<?> bulletBuilder;
    protected float maxRange;
    protected float minRange;
    protected int liveTime;
    protected List<Effection.Builder<?>> effectionBuilders;

    /**
     * setWeaponListener can replace this list, even with null, which is why notifyFire checks for
     * null.
     */
    protected List<IWeaponListener> listeners = new ArrayList<>();

    public List<IWeaponListener> getListeners(){
        return listeners;
    }
    
    public void addWeaponListener(IWeaponListener listener){
        listeners.add(listener);
    }

    public void setWeaponListener(List<IWeaponListener> listener){
        listeners = listener;
    }
    
    public void removeWeaponListener(IWeaponListener listener){
        listeners.remove(listener);
    }

    /**
     * Measures from raw coordinates to the ship's site, not the slot's. With minRange 100 and
     * maxRange 500, a distance of 100 or 500 passes and a distance of 501 fails.
     */
    protected boolean inRange(float x, float y){
        float d = MathLib.distance(x, y, getShip().getSite().getX(), getShip().getSite().getY());
        return d >= minRange && d <= maxRange;
    }

    @Override
    protected void doInvoke() {
        notifyFire();
    }

    protected boolean isInRange(Ship target) {
        float d = MathLib.distance(getShip().getSite(), target.getSite());
        return d >= minRange && d <= maxRange;
    }

    /**
     * A new bullet is built on every call. beforeFire runs last, so subclasses see a bullet that
     * already has its live time, weapon and player.
     */
    public Bullet fire() {
        Bullet bullet = bulletBuilder.build();
        bullet.setLiveTime(liveTime);
        bullet.setWeapon(this);
        bullet.setPlayer(slot.getShip().getPlayer());

        beforeFire(bullet);
        return bullet;
    }

    protected void beforeFire(Bullet bullet) {
    }

    /**
     * Iterates the live ArrayList, so a listener that adds or removes listeners during onFire
     * makes the loop throw ConcurrentModificationException.
     */
    protected void notifyFire() {
        if(getListeners() != null){
            for(IWeaponListener listener:getListeners()){
               listener.onFire(this); 
            }
        }
    }

    public Bullet.Builder<?> getBulletBuilder() {
        return bulletBuilder;
    }

    public List<Effection.Builder<?>> getEffectionBuilders() {
        return effectionBuilders;
    }

    public float getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(float maxRange) {
        this.maxRange = maxRange;
    }

    public float getMinRange() {
        return minRange;
    }

    public void setMinRange(float minRange) {
        this.minRange = minRange;
    }

    public static abstract class Builder<T extends Weapon> extends Device.Builder<T> {
        @XStreamAlias("liveTime")
        @XStreamAsAttribute
        protected Integer liveTime;

        @XStreamAlias("minRange")
        @XStreamAsAttribute
        protected Float minRange;

        @XStreamAlias("maxRange")
        @XStreamAsAttribute
        protected Float maxRange;

        @XStreamAlias("bullet")
        protected Bullet.Builder<?> bulletBuilder;

        @XStreamImplicit
        protected List<Effection.Builder<?>> effectionBuilders = new ArrayList<>();

        @Override
        protected void doInit() {
            super.doInit();
            // The nested bullet builder is initialised along with this builder, so it is ready
            // before fire builds from it.
            if (bulletBuilder != null)
                bulletBuilder.init();
        }

        @Override
        public void doFill(T t) {
            super.doFill(t);
            if (bulletBuilder != null) {
                // The bullet builder reference is shared, not copied, so every weapon filled by
                // this builder builds bullets from the same builder.
                t.bulletBuilder = bulletBuilder;
            }
            if (maxRange != null) {
                t.maxRange = maxRange;
            }
            if (minRange != null) {
                t.minRange = minRange;
            }
            // When a linkBuilder is present and liveTime is absent, the field keeps whatever value
            // it already holds.
            if (liveTime != null) {
                t.liveTime = liveTime;
            } else if(linkBuilder == null) {
                // default bullet live time when neither set nor inherited
                t.liveTime = 500;
            }

            // An existing list on the weapon grows: a weapon already holding 2 effect builders
            // ends with 3 after a fill that adds 1. Otherwise a new list is made, so the weapon
            // does not share this builder's list.
            if (t.effectionBuilders != null) {
                t.effectionBuilders.addAll(effectionBuilders);
            } else {
                t.effectionBuilders = new ArrayList<>(effectionBuilders);
            }
        }
    }

    /**
     * Notified once for each doInvoke, with the weapon that was invoked.
     */
    public interface IWeaponListener {
        public void onFire(Weapon weapon);
    }
}
