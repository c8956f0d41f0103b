/*
 * Makes a ship follow a target ship and hold it near the ship's optimized range. Thrust and
 * heading are reset on each frame, the engine idles when the order ends, and the order completes
 * once the target dies.
 */
package com.velverel.GalaxyCraftCnLite.order;

import com.velverel.GalaxyCraftCnLite.ship.Ship;

import dorvezo.pulsar.common.MathLib;

public class ChaseOrder extends Order {

    //持续追随的目标
    protected Ship target;

    @Override
    public void onEffect() {
        float tx, ty, mx, my;
        tx = target.getSite().getX();
        ty = target.getSite().getY();
        mx = ship.getSite().getX();
        my = ship.getSite().getY();
        // With an optimized range of 100, a distance of 200 (above 150) turns toward the target at
        // full power, 120 matches the target's speed while turning, and 80 slows the ship down.
        float distance = MathLib.distance(tx, ty, mx, my);
        //判断与目标的距离，小于最优射程则减速，大于则追击
        if (distance > (ship.getOptimizedRange() * 1.5)) {
            ship.getMover().turnTowards(tx, ty);
            ship.getEngine().max();
        } else if (distance > ship.getOptimizedRange()) {
            ship.getEngine().setSpeedTo(target.getMover().getMoveSpeed());
            ship.getMover().turnTowards(tx, ty);
        } else if (distance < ship.getOptimizedRange()) {
            ship.getEngine().setSpeedTo(target.getMover().getMoveSpeed());
            ship.getEngine().setSpeedTo(ship.getMover().getMoveSpeed() * 0.9f);
        }
        // The alive check runs after steering, so the last frame still steers toward a target that
        // has just died.
        if (!target.isAlive()) {
            target = null;
            this.completed = true;
        }
    }

    @Override
    public void onEffectStart() {
        ship.getEngine().max();
    }

    @Override
    public void onEffectEnd() {
        ship.getEngine().idle();
    }

    /**
     * These accessors read and write target, not the ship that carries out the order.
     */
    public Ship getShip() {
        return target;
    }

    public void setShip(Ship ship) {
        this.target = ship;
    }
}
