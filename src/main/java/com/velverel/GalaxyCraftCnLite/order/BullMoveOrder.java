/*
 * A move order that runs the engine at full power from the start and then steers in one of two
 * ways: it follows a joystick's target angle on every frame, or it makes a single turn toward the
 * target point, which completes the order.
 */
package com.velverel.GalaxyCraftCnLite.order;

import com.velverel.GalaxyCraftCnLite.model.BullModel;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.ui.JoyStick;

public class BullMoveOrder extends MoveOrder {
    
    private JoyStick js;
    
    public void setJs(JoyStick js) {
        this.js = js;
    }

    @Override
    public void onEffectStart(){
        ship.getEngine().max();
        started = true;
    }
    
    @Override
    public void onEffect() {

        if (ship == null || !ship.isAlive()) {
              completed = true;
        }
        // The joystick branch never marks the order completed itself.
        if(BullModel.isJoyStick && js != null){
            ship.getMover().setTargetAngle(js.getTargetAngle());
        }else{
            if (MathLib.distance(x, y, ship.getSite().getX(),
                    ship.getSite().getY()) > offset && !completed) {
                ship.getMover().turnTowards(Math.round(x), Math.round(y));
                completed = true;
            }
        }
      
    }
}
