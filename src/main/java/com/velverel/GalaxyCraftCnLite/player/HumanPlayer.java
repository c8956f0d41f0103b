/*
 * Player subtype that adds nothing to Player.
 */
package com.velverel.GalaxyCraftCnLite.player;

public class HumanPlayer extends Player {

}
