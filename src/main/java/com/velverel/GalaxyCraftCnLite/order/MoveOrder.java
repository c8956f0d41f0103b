/*
 * Steers a ship to a point and finishes the order when the ship is within offset of it, when the
 * ship is gone or dead, or when its frame budget runs out. Thrust is applied only when the ship
 * roughly faces the point.
 */
package com.velverel.GalaxyCraftCnLite.order;

import dorvezo.pulsar.common.MathLib;

public class MoveOrder extends Order {

    //定位的精度，越小越准
    protected float offset;
    protected float x;
    protected float y;
    //该命令存在的有效帧数
    private int life = 2700;

    @Override
    public void onEffect() {
        //如果飞船不存在或已经死亡则结束命令
        if (ship == null || !ship.isAlive()) {
            this.completed = true;
        }
        // Starting at 2700, life drops below zero on the 2701st frame, and that ends the order.
        life--;
        if (life < 0) {
            this.completed = true;
        }
        ship.getMover().turnTowards(x, y);
        // The engine is at full power only while the heading from angleTo, taken modulo 360, is
        // under 60; otherwise it idles while the ship turns.
        if (ship.getSite().angleTo(x, y) % 360 < 60) {
            ship.getEngine().max();
        } else {
            ship.getEngine().idle();
        }
        if (MathLib.distance(x, y, ship.getSite().getX(),
                ship.getSite().getY()) <= offset) {
            this.completed = true;
            ship.getEngine().idle();
        }
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    /**
     * Ship.setMoveOrder uses this to cancel an order that a newer one replaces.
     */
    public void setCompleted(boolean complete) {
        this.completed = complete;
    }
}
