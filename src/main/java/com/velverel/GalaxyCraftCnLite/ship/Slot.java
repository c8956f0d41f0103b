/*
 * A named mount point on a ship with its own site and at most one device; ticking it forwards to
 * the device when one is present. install and remove keep the device's slot reference and its
 * callbacks in step. The XML builder fills in the name and site, falling back to a default site
 * builder or a plain Site.
 */
package com.velverel.GalaxyCraftCnLite.ship;

import com.velverel.GalaxyCraftCnLite.device.Device;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.ITick;
import dorvezo.pulsar.factory.XMLBuilder;
import dorvezo.pulsar.model.common.Site;

public class Slot implements ITick {

    /**
     * Names that Ship uses to look up its engine and primary weapon slots.
     */
    public static final String ENGINE = "engine";
    public static final String PRIMARY_WEAPON = "primaryWeapon";

    private String name;
    private Ship ship;
    private Site site;
    private Device device;

    public void tick() {
        if (device != null) {
            device.tick();
        }
    }

    /**
     * Replaces any current device without calling that device's onRemove; the new device has its
     * slot set before onInstall runs.
     */
    public void install(Device d) {
        device = d;
        d.setSlot(this);
        d.onInstall(this);
    }

    public boolean isEmpty() {
        return device == null;
    }

    /**
     * Requires a device to be present; the device is detached and notified before the field is
     * cleared, so onRemove receives this slot.
     */
    public void remove() {
        device.setSlot(null);
        device.onRemove(this);
        device = null;
    }

    public Site getSite() {
        return site;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Sets the field only, skipping the slot link and the onInstall call that install performs.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    public Ship getShip() {
        return ship;
    }

    public void setShip(Ship ship) {
        this.ship = ship;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @XStreamAlias("slot")
    public static class Builder extends XMLBuilder<Slot> {
        @XStreamAsAttribute
        @XStreamAlias("name")
        private String name;
        @XStreamAlias("site")
        private Site.Builder siteBuilder;

        @Override
        public void doFill(Slot s) {
            // After doInit, siteBuilder is non-null, so the plain new Site is only used when
            // doFill runs without doInit.
            s.setName(name);
            if (siteBuilder != null) {
                s.site = siteBuilder.build();
            } else {
                s.site = new Site();
            }
        }

        @Override
        protected Slot newObject() {
            return new Slot();
        }

        @Override
        protected void doInit() {
            if (siteBuilder == null) {
                siteBuilder = Site.Builder.getDefault();
            }
        }

    }

}
