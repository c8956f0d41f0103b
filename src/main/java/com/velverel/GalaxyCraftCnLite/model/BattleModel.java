/*
 * Runs one battle session of a wave-defence strategy game: doStart builds the view port, the XML
 * factories, the UI and the players, and each doTick then ticks entities and effections, advances
 * effects, refreshes the victory flags and spawns enemy waves. The frame counter time advances in
 * drawInfo, not in doTick, and only while Gfx.gameStart is set, so every pause menu also freezes
 * waves and life loss. Ships and bullets made during the entity pass wait in entityToAdd or
 * entityToRemove until that pass ends. ShipController feeds pilots the ship lists, and
 * BulletController resolves hits against the opposing list. Resources come from enemy deaths and
 * are spent in deployCostShip, and CheckScript ratings drive medals, achievements and leaderboard
 * scores.
 */
package com.velverel.GalaxyCraftCnLite.model;

import android.media.MediaPlayer;
import android.os.Message;

import com.velverel.GalaxyCraftCnLite.CheckScript;
import com.velverel.GalaxyCraftCnLite.GalaxyCraftActivity;
import com.velverel.GalaxyCraftCnLite.R;
import com.velverel.GalaxyCraftCnLite.bullet.Bullet;
import com.velverel.GalaxyCraftCnLite.bullet.Missile;
import com.velverel.GalaxyCraftCnLite.bullet.ProjectileBullet;
import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.device.Engine;
import com.velverel.GalaxyCraftCnLite.device.invoker.ChargeInvoker;
import com.velverel.GalaxyCraftCnLite.device.shield.Shield;
import com.velverel.GalaxyCraftCnLite.device.weapon.LaserWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.MineWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.MissileWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.ProjectileWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.Weapon;
import com.velverel.GalaxyCraftCnLite.effection.DamageEffection;
import com.velverel.GalaxyCraftCnLite.effection.InvokeEffection;
import com.velverel.GalaxyCraftCnLite.effection.SpeedEffection;
import com.velverel.GalaxyCraftCnLite.order.MoveOrder;
import com.velverel.GalaxyCraftCnLite.order.formation.Formation;
import com.velverel.GalaxyCraftCnLite.order.formation.FreeFormationOrder;
import com.velverel.GalaxyCraftCnLite.player.Player;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.Pilot;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.velverel.GalaxyCraftCnLite.ship.Slot;
import com.velverel.GalaxyCraftCnLite.TimeConverter;
import com.wiyun.game.WiGame;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.Entity;
import dorvezo.pulsar.IEntityPool;
import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.common.WaitMessageStack;
import dorvezo.pulsar.effection.Effection;
import dorvezo.pulsar.factory.FactoryManager;
import dorvezo.pulsar.factory.IFactory;
import dorvezo.pulsar.factory.XMLFactory;
import dorvezo.pulsar.fx.FX;
import dorvezo.pulsar.fx.FXSystem;
import dorvezo.pulsar.fx.GElementFX;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.GFactory;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.ViewPort;
import dorvezo.pulsar.gfx.gelement.FlyAnimate;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.gfx.gelement.Image;
import dorvezo.pulsar.gfx.gelementCopy.BattleInfoCopy;
import dorvezo.pulsar.model.Model;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.mover.BaseMover;
import dorvezo.pulsar.model.common.part.LinePart;
import dorvezo.pulsar.model.common.part.RoundPart;
import dorvezo.pulsar.ui.BattleScrollMask;
import dorvezo.pulsar.ui.Button;
import dorvezo.pulsar.ui.CheckMenu;
import dorvezo.pulsar.ui.DeployButton;
import dorvezo.pulsar.ui.ImageViewer;
import dorvezo.pulsar.ui.Layer;
import dorvezo.pulsar.ui.Menu;
import dorvezo.pulsar.ui.MiniViewer;
import dorvezo.pulsar.ui.ScrollMask;

/* 这个类也不用多讲得，就是对系统操作的管理而已。
 * 注册船体和子弹的逻辑，控制生命周期。处理策略模式游戏的大部分业务逻辑
 */

public class BattleModel extends Model implements Weapon.IWeaponListener {

	/**
	 * Builds ships from ids such as "ship1" or "enemyship1"; it is set in initFactory, which
	 * doStart runs before any ship can be deployed.
	 */
	private IFactory<Ship.Builder> shipFactory;
	/**
	 * Owner tests compare a ship's or bullet's player against these two objects by reference;
	 * createPlayers makes them during doStart.
	 */
	private Player myPlayer;
	private Player enemyPlayer;

	private Menu menu;
	private Button menuButton;
	/**
	 * Medal screen shown after each checkpoint past the first; drawInfo hides the HUD medal
	 * preview while this menu's run flag is set.
	 */
	public CheckMenu checkMenu;
	/**
	 * Mission briefing, started at the end of initUI so it covers the map first; its full-size
	 * transparent button pages through the text.
	 */
	private CheckMenu missionMenu;
	public boolean drawScore =false;
	/**
	 * Stays false until the first tap on the briefing swaps in its second page; the next tap
	 * closes the briefing if checkPoint is below 4.
	 */
	public boolean mission = false;

	/**
	 * Holds the map image at depth 0, ships and bullets at depth 1 and the FX system at depth 2,
	 * all scrolled by viewPort.
	 */
	private Layer mapLayer;
	/**
	 * Four fifths of the screen wide; screen taps become map coordinates by adding its view
	 * offset.
	 */
	private ViewPort viewPort;
	/**
	 * Its width and height bound the playfield for bullet culling, enemy spawn corners and deploy
	 * edges.
	 */
	private GElement mapFacade;
	/**
	 * A single half-scale medal image that drawInfo moves and renders up to three times per frame.
	 */
	private GElement goldMedalFacade;

	private Button returnButton;
	private Button bronzeMedal;
	private Button silverMedal;
	private Button goldMedal;
	private MiniViewer miniViewer;
	private Button moveButton;
	private FXSystem fxSystem;
	private ScrollMask scrollMask;
	public Image movepoint;
	/**
	 * Map coordinates of the last move target, which animateMovePoint uses to keep the shrinking
	 * marker on that point.
	 */
	public float[] preloc;
	
	/**
	 * Starts at 500; deployCostShip subtracts ship costs and removeShip pays out for each
	 * destroyed ship not owned by myPlayer.
	 */
	public long resources = 500;

	/**
	 * gameStart sets this to -1 with wave 5, so waveTick's rollover check moves it to 0 and calls
	 * check() once time passes 10 frames.
	 */
	public int checkPoint=0;
	/**
	 * Wave inside the current checkpoint; checkPoint*5+wave is the global wave number that sets
	 * spawn counts and the interval until the next wave.
	 */
	public int wave = 0;
	/**
	 * Drops by one every 33 frames while drawvicinfo holds; at zero or below doTick shows game
	 * over, and drawVicInFo later stores -101 in it.
	 */
	public int life = 20;

	public long checktime =0;
	public long gameStartTime = 0;

	/**
	 * Frame of the last life decrement; drawVicInFo waits 33 frames past it before the next one.
	 */
	private long lastTime = 0;
	private CheckMenu vicMenu;
	public boolean drawResources = false;
	/**
	 * True after an entity pass that ticked no living player ship but at least one enemy ship.
	 */
	public boolean drawvicinfo = false;
	/**
	 * True after an entity pass that ticked no enemy ship; it lets waveTick end a checkpoint early
	 * and lets drawEnemyVicInFo skip time forward.
	 */
	public boolean drawenemyvicinfo = false;
	
	/**
	 * Value of time when the last wave spawned; waveTick and the HUD countdown measure from it.
	 */
	public long waveTime;
	public long time;

	/**
	 * Enemy ships gathered in one entity pass to be sent toward targetShip as a formation on the
	 * following pass.
	 */
	ArrayList<Ship> formationShips = new ArrayList<Ship>();
	
	/**
	 * Set to what=1 on game over and what=0 on leaving or resuming; nothing in this class reads
	 * it.
	 */
	public Message message = null;

	/**
	 * Sum of the angles from each gathered enemy to targetShip; dividing it by
	 * formationShips.size() gives the formation heading.
	 */
	float sumAngle = 0;

	/**
	 * entityTick sets this when it ticks a living player ship and victoryTick clears it
	 * afterwards, so each tick it reflects only the latest pass.
	 */
	boolean victory = true;

	/**
	 * Same scheme as victory, for enemy ships.
	 */
	public boolean enemyVictory = true;
	public boolean bMovePoint =false;
	/**
	 * Countdown for the move-marker animation; it starts at 40 and animateMovePoint resets it to
	 * 25 after each run.
	 */
	public float step = 40;
	MediaPlayer mediaPlayer;

	/**
	 * Set at the start of the pass after enemies were gathered, so that pass issues the formation
	 * order.
	 */
	private boolean haveOrder = false;

	/**
	 * Set when a pass picks a target; while it stays set, enemies are gathered instead of ordered.
	 */
	private boolean haveTarget = false;

	Ship targetShip;
	public long resourcesSpent = 0;
	/**
	 * Starts at -1 so drawInfo computes the medal preview level on its first call.
	 */
	public long lastResourcesSpent = -1;
	public int level = 0;

	public int gold = 0;

	public CheckMenu nextMenu;

	public List<Ship> myShips = new ArrayList<Ship>();
	public List<Ship> enemyShips = new ArrayList<Ship>();
	private List<Entity> entities = new ArrayList<Entity>();
	private List<Entity> entityToRemove = new ArrayList<Entity>();
	private List<Entity> entityToAdd = new ArrayList<Entity>();

	/**
	 * Live list; addEffection and BulletController append to it directly, while pilots and
	 * formations use the queue two lines below.
	 */
	private List<Effection> effections = new ArrayList<Effection>();// 所有effection
	private List<Effection> effectionToRemove = new ArrayList<Effection>();
	private List<Effection> effectionToAdd = new ArrayList<Effection>();

	/**
	 * A single shared listener instance, so removeShip can detach exactly what addShip attached.
	 */
	private ShipController shipController = new ShipController();
	private BulletController bulletController = new BulletController();

	/**
	 * Receives effectionToAdd, the same deferred queue the pilots get, and serves both the tap
	 * handler and the enemy formations.
	 */
	private Formation currentFormation = new FreeFormationOrder(effectionToAdd);
	/**
	 * Kept in step with entities by addBullet and removeBullet.
	 */
	private List<Bullet> bullets = new ArrayList<Bullet>();

	/**
	 * Registers a ship: hooks both controller listeners, subscribes this model to each weapon
	 * already in an occupied slot so its firing reaches onFire, files the ship by owner, and adds
	 * it to entities and map depth 1.
	 */
	private void addShip(Ship s) {
		s.addEntityListener(shipController);
		s.addShipListener(shipController);

		for (int i = 0; i < s.getSlots().size(); i++) {
			Slot slot = s.getSlots().get(i);
			if (!slot.isEmpty()) {
				Device d = slot.getDevice();
				if (d instanceof Weapon) {
					((Weapon) d).addWeaponListener(this);
				}
			}
		}

		// A ship owned by neither player still enters entities but neither list, so no bullet hit
		// check and no pilot ever sees it.
		if (s.getPlayer() == myPlayer) {
			myShips.add(s);
		} else if (s.getPlayer() == enemyPlayer) {
			enemyShips.add(s);
		}
		addEntity(s);
	}

	/**
	 * Undoes addShip; for a ship not owned by myPlayer it also pays out resources and shows the
	 * gain as floating text.
	 */
	private void removeShip(Ship s) {
		s.removeEntityListener(shipController);
		s.removeShipListener(shipController);

		for (int i = 0; i < s.getSlots().size(); i++) {
			Slot slot = s.getSlots().get(i);
			if (!slot.isEmpty()) {
				Device d = slot.getDevice();
				if (d instanceof Weapon) {
					((Weapon) d).removeWeaponListener(this);
				}
			}
		}

		if (s.player != myPlayer) {
			// For example, weight 15 adds 30 resources, while the yellow text below reads +15.
			resources += s.getWeight()*2;

			FlyAnimate rIcon = new FlyAnimate();
			GElementFX rIconFX = new GElementFX(rIcon);
			rIcon.setTime(30);
			rIcon.bFade = true;
			String param = "　　+" + s.getWeight();
			rIcon.setColor(255, 255, 0);
			rIcon.setParam(param, 35);
			rIcon.getSite().setX(s.getSite().getX());
			rIcon.getSite().setY(s.getSite().getY());
			rIcon.setRepeat(1);
			rIcon.setVisible(true);
			rIcon.setAlive(true);
			fxSystem.addFX(rIconFX);

			enemyShips.remove(s);
		} else {
			myShips.remove(s);
		}
		// Ships are not pooled; removeEntity returns only the two bullet kinds to the pool.
		removeEntity(s);
	}

	/**
	 * Gives the bullet BulletController as its listener, which carries out hit checks when the
	 * bullet moves.
	 */
	private void addBullet(Bullet b) {
		b.addEntityListener(bulletController);
		bullets.add(b);
		addEntity(b);
	}

	private void removeBullet(Bullet b) {
		b.removeEntityListener(bulletController);
		bullets.remove(b);// 删除速度慢
		removeEntity(b);
	}

	/**
	 * Depth 1 draws between the map image at 0 and the FX system at 2.
	 */
	private void addEntity(Entity e) {
		entities.add(e);
		mapLayer.addToLayer(e, 1);
	}

	/**
	 * Drops the entity from the tick list and the map layer, then hands ProjectileBullet and
	 * Missile objects back to IEntityPool, so nothing may use a bullet after it has gone through
	 * here.
	 */
	private void removeEntity(Entity e) {
		entities.remove(e);
		mapLayer.removeFromLayer(e, 1);
		if (e instanceof ProjectileBullet) {
			IEntityPool.getInstance().returnProjectileBullet(
					(ProjectileBullet) e);
		}

		if (e instanceof Missile) {
			IEntityPool.getInstance().returnMissile((Missile) e);
		}
	}

	/**
	 * Appends straight to the live list, unlike effections that pilots and formations queue in
	 * effectionToAdd.
	 */
	public void addEffection(Effection e) {
		effections.add(e);
	}

	/**
	 * Order matters: victoryTick reads the flags this entity pass just set, and waveTick reads
	 * drawenemyvicinfo from victoryTick. The game-over block runs again on every tick while life
	 * is at or below zero.
	 */
	@Override
	public void doTick() {
		entityTick();
		effectionTick();
		fxSystem.tick();
		
		victoryTick();
		waveTick();
		if(bMovePoint)
			animateMovePoint(25);
		if (life <= 0) {
			// time按帧计数，每秒33帧
			vicMenu.addText("para", "成功坚守" + time / 1980 + "‘" + time / 33 % 60,
					new float[] { 180, 90 }, 30);
			vicMenu.start();
			message = new Message();
			message.what = 1;
		}
	}

	/**
	 * Shrinks the marker one step per call, zooming it by step/time and moving its corner back by
	 * 12.5 per unit of zoom around preloc. With step 40 and time 25 the first call zooms 1.6 and
	 * shifts 20; once step falls below 0 it is reset to time, the marker is hidden and bMovePoint
	 * cleared.
	 */
	private void animateMovePoint(float time) {
			if(step>=0){
			movepoint.setZoomY(step/time);
			movepoint.setZoomX(step/time);
			movepoint.getSite().setLocation(preloc[0] - step/time*12.5f, preloc[1] - step/time*12.5f);
				step--;
			}
			else{
				step=time;
				movepoint.setAlive(false);
				bMovePoint = false;
			}
	}

	/**
	 * Spawns the wave for global number n = checkPoint*5+wave at a corner from
	 * getEnemyDeployLocation, each type in a diagonal line with 30 to 100 units between ships, and
	 * queues a red Warning text. For n=8: 10 enemyship1, 6 enemyship2, 2 enemyship3, and 0 each of
	 * enemyship4 and enemyship5 because (8-7)/2 and (8-7)/4 are 0 in integer division.
	 */
	public void wave() {

		FlyAnimate rIcon = new FlyAnimate();
		GElementFX rIconFX = new GElementFX(rIcon);
		rIcon.setTime(20);
		rIcon.bFade = true;
		String param = "　　　　Warning";
		rIcon.setColor(255, 0, 0);
		rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height / 2, viewPort);
		rIcon.setRepeat(3);
		rIcon.setVisible(true);
		rIcon.setAlive(true);

		Point result = this.getEnemyDeployLocation();
		for (int i = 0; i < Math.min(10, ((checkPoint * 5 + wave) * 2)); i++) {
			// wave() runs from waveTick after entityTick has finished its loop, so deployEnemyShip
			// can register ships at once without entityToAdd.
			deployEnemyShip(result.getX() + i * 30, result.getY() + i * 30,
					"enemyship1");
		}
		if (checkPoint * 5 + wave >= 3) {
			for (int i = 0; i < Math.min(8, (checkPoint * 5 + wave - 2)); i++) {
				deployEnemyShip(result.getX() + i * 40, result.getY() + i * 40,
						"enemyship2");
			}
		}

		if (checkPoint * 5 + wave >= 5) {
			for (int i = 0; i < Math.min(8, ((checkPoint * 5 + wave - 4) / 2)); i++) {
				deployEnemyShip(result.getX() + i * 50, result.getY() + i * 50,
						"enemyship3");
			}
		}
		if (checkPoint * 5 + wave >= 8) {
			for (int i = 0; i < Math.min(10, ((checkPoint * 5 + wave - 7) / 2)); i++) {
				deployEnemyShip(result.getX() + i * 60, result.getY() + i * 60,
						"enemyship4");
			}
			for (int i = 0; i < Math.min(10, ((checkPoint * 5 + wave - 7) / 4)); i++) {
				deployEnemyShip(result.getX() + i * 70, result.getY() + i * 70,
						"enemyship5");
			}
		}

		if (checkPoint * 5 + wave >= 10) {
			for (int i = 0; i < Math.min(4, ((checkPoint * 5 + wave - 7) / 6)); i++) {
				deployEnemyShip(result.getX() + i * 100,
						result.getY() + i * 100, "mainShip");
			}
		}
		if (checkPoint * 5 + wave >= 15) {
			// This count has no cap; n=21 gives 5 and n=31 gives 10.
			for (int i = 0; i < ((checkPoint * 5 + wave - 11) / 2); i++) {
				deployEnemyShip(result.getX() + i * 100,
						result.getY() + i * 100, "enemyship8");

			}
		}
		rIcon.setParam(param, 50);
		fxSystem.addFX(rIconFX);
		// Forces the next entity pass to pick a new player target for the fresh enemies.
		this.targetShip = null;
	}

	/**
	 * Picks the corner 100 units inside the map that lies opposite the first player ship on both
	 * axes, or the map centre when no player ship exists. Example: map 2000x1200, ship at
	 * (300,900) gives x 1900, because 300 < 1000, and y 100, because 900 >= 600.
	 */
	private Point getEnemyDeployLocation() {
		Point result = new Point();
		if (myShips.size() > 0) {
			Point p = myShips.get(0).getSite().getGlobal();
			if (p.getX() < mapFacade.getWidth() / 2f) {// 左
				result.setX(mapFacade.getWidth() - 100);
			} else {// 右
				result.setX(100);
			}
			if (p.getY() < mapFacade.getHeight() / 2f) {// 上
				result.setY(mapFacade.getHeight() - 100);
			} else {// 下
				result.setY(100);
			}
		} else {
			result.setX(mapFacade.getWidth() / 2f);
			result.setY(mapFacade.getHeight() / 2f);
		}
		return result;
	}

	/**
	 * Turns the raw flags from the last entity pass into the draw flags, then clears both raw
	 * flags so the next pass has to set them again.
	 */
	private void victoryTick() {
		if (victory == false && enemyVictory == true) {
			drawvicinfo = true;
		}
		else {
			drawvicinfo = false;
		}
		victory = false;
		if (enemyVictory == false) {
			drawenemyvicinfo = true;
		}
		else {
			drawenemyvicinfo = false;
		}
		enemyVictory = false;

	}

	/**
	 * Ticks every living entity, kills bullets more than 100 units outside the map, chooses a
	 * player target and gathers enemies for a formation, then applies the queued removals and
	 * additions. Formation orders lag one pass: the pass that picks a target gathers enemies, and
	 * the next pass, seeing formationShips non-empty, sets haveOrder, gathers nothing and issues
	 * the order with the averaged angle.
	 */
	private void entityTick() {
		if (formationShips.size() > 0) {
			haveTarget = false;
			haveOrder = true;
		}

		// Index loop over the live list; nothing here adds or removes entries, because all changes
		// wait in entityToRemove and entityToAdd.
		for (int i = 0; i < entities.size(); i++) {
			Entity e = entities.get(i);
			if (e instanceof Bullet) {
				// A culled bullet fails isAlive below on this same pass and is queued for removal
				// at once.
				if (e.getSite().getX() > mapFacade.getWidth() + 100
						|| e.getSite().getX() < -100) {
					e.setAlive(false);
				}
				if (e.getSite().getY() > mapFacade.getHeight() + 100
						|| e.getSite().getY() < -100) {
					e.setAlive(false);
				}
			}
			if (e.isAlive()) {
				e.tick();
				// The victory guard means only the first living player ship in each pass can
				// become the target.
				if (e instanceof Ship && e.player == myPlayer && victory == false) {
					victory = true;
					// Retargets when there is no target, the target died, or time is a multiple of
					// 100.
					if ((targetShip == null || !targetShip.isAlive() || time % 100 == 0)
							&& e.isAlive()) {
						targetShip = (Ship) e;
						haveTarget = true;
					}
				}

				if (e instanceof Ship && e.player == enemyPlayer) {
					enemyVictory = true;
					// Enemies only join the formation on a pass that chose a target, and only once
					// the target has been picked earlier in the list.
					if (targetShip != null && targetShip.isAlive() && haveTarget) {
						formationShips.add((Ship) e);
						sumAngle += MathLib.angle(((Ship) e).getSite().getX(),
								((Ship) e).getSite().getY(), targetShip.getSite()
										.getX(), targetShip.getSite().getY());
					}
				}
			} else {
				entityToRemove.add(e);
			}
		}

		// The list and angle sum are reset even when the target died before the order could be
		// given.
		if (haveOrder && !haveTarget) {
			if (targetShip != null && targetShip.isAlive())
				setFormationOrder(formationShips, targetShip.getSite().getX(),
						targetShip.getSite().getY(), sumAngle
								/ formationShips.size());
			formationShips.clear();
			sumAngle = 0;
			haveOrder = false;
		}

		// Removals come before additions; removeShip and removeBullet also detach listeners and
		// may pay out resources.
		for (int i = 0; i < entityToRemove.size(); i++) {
			Entity e = entityToRemove.get(i);
			if (e instanceof Ship) {
				removeShip((Ship) e);
			} else if (e instanceof Bullet) {
				removeBullet((Bullet) e);
			}
		}	
		entityToRemove.clear();

		for (int i = 0; i < entityToAdd.size(); i++) {
			Entity e = entityToAdd.get(i);
			if (e instanceof Ship) {
				addShip((Ship) e);
			} else if (e instanceof Bullet) {
				addBullet((Bullet) e);
			}
		}
		entityToAdd.clear();
	}

	private void setFormationOrder(ArrayList<Ship> ships, float x, float y,
			float ang) {
		currentFormation.onEffect(ships, x, y, ang);
	}

	/**
	 * Ticks unfinished effections, drops finished ones after the loop, then merges the
	 * effectionToAdd queue so anything queued during the tick starts on the next call.
	 */
	private void effectionTick() {
		for (int i = 0; i < effections.size(); i++) {
			Effection e = effections.get(i);
			if (!e.isCompleted()) {
				e.tick();
			} else {
				effectionToRemove.add(e);
			}
		}
		for (int i = 0; i < effectionToRemove.size(); i++) {
			Effection e = effectionToRemove.get(i);
			effections.remove(e);
		}
		effectionToRemove.clear();
		for (int i = 0; i < effectionToAdd.size(); i++) {
			Effection e = effectionToAdd.get(i);
			addEffection(e);
		}
		effectionToAdd.clear();
	}

	/**
	 * Registers four XML factories in FactoryManager under "shipHull", "ship", "device" and
	 * "bullet", each with a resource folder and the builder classes it may produce; this must run
	 * before any ship is built.
	 */
	private void initFactory() {
		IFactory<Ship.ShipHullBuilder> hullFactory = new XMLFactory<Ship.ShipHullBuilder>(
				"/com/velverel/GalaxyCraftCnLite/xml/ship/hull",
				new Class[] { Ship.ShipHullBuilder.class,
						RoundPart.Builder.class });
		FactoryManager.getInstance().addFactory("shipHull", hullFactory);

		shipFactory = new XMLFactory<Ship.Builder>(
				"/com/velverel/GalaxyCraftCnLite/xml/ship",
				new Class[] { Ship.Builder.class });
		FactoryManager.getInstance().addFactory("ship", shipFactory);

		IFactory<Device.Builder<?>> deviceFactory = new XMLFactory<Device.Builder<?>>(
				"/com/velverel/GalaxyCraftCnLite/xml/device", new Class[] {
						LaserWeapon.Builder.class,
						ChargeInvoker.Builder.class,
						Engine.Builder.class,
						ProjectileWeapon.Builder.class,
						MissileWeapon.Builder.class,
						Bullet.Builder.class,
						DamageEffection.Builder.class,
						SpeedEffection.Builder.class,
						LinePart.Builder.class,
						InvokeEffection.Builder.class,
						MineWeapon.Builder.class,
						Shield.Builder.class });
		FactoryManager.getInstance().addFactory("device", deviceFactory);

		IFactory<Bullet.Builder<?>> bulletFactory = new XMLFactory<Bullet.Builder<?>>(
				"/com/velverel/GalaxyCraftCnLite/xml/bullet",
				new Class[] { ProjectileBullet.Builder.class });
		FactoryManager.getInstance().addFactory("bullet", bulletFactory);

	}

	/**
	 * Starts the looping music and builds the scroll mask, mini map, map layer, sidebar, pause
	 * menu, game-over, medal, next-stage and briefing menus and five deploy buttons. It needs
	 * mapFacade, viewPort and fxSystem, which doStart creates first.
	 */
	private void initUI() {
		int len = 5;
		
		movepoint = (Image) GFactory.getElement("movepoint");
		
		mediaPlayer = MediaPlayer.create(GalaxyCraftActivity.appContext,
				R.raw.m_scene);
		mediaPlayer.start();
		mediaPlayer.setLooping(true);

		scrollMask = new BattleScrollMask();
		scrollMask.setMapSize(mapFacade.getWidth(), mapFacade.getHeight());
		scrollMask.setViewPort(viewPort);
		scrollMask.setSize(Gfx.width * 4 / 5, Gfx.height);
		scrollMask.setListener(new ScrollMask.IScrollViewClickListener() {

			@Override
			public void onClick(float x, float y) {
				// Local sum that shadows the field of the same name, so taps never disturb the
				// enemy formation state.
				float sumAngle = 0;
				float desX = x + viewPort.getViewX();
				float desY = y + viewPort.getViewY();

				// Taps move ships only while moveButton is toggled; initUI toggles it on.
				if (!moveButton.isToggled())
					return;
				ArrayList<Ship> ships = new ArrayList<Ship>();
				for (int i = 0; i < myShips.size(); i++) {
					Ship s = myShips.get(i);
					if (s.getPlayer() == myPlayer) {
						ships.add(s);
						sumAngle += MathLib.angle(s.getSite().getX(), s
								.getSite().getY(), desX, desY);
					}
				}
				// Sends every player ship toward the tapped map point, heading along the average
				// of the angles from each ship to that point.
				currentFormation.onEffect(ships, desX, desY, sumAngle
						/ ships.size());

				GElementFX mp =new GElementFX(movepoint);
				

				// Restarts the shrinking marker at the tapped point through animateMovePoint in
				// doTick.
				bMovePoint =  true;
				preloc = new float[]{desX,desY};

				movepoint.setAlive(true);
				
				fxSystem.addFX(mp);
			}
		});

		miniViewer = new MiniViewer(myShips, enemyShips);
		miniViewer.setMapSize(mapFacade.getWidth(), mapFacade.getHeight());
		// Scales a 182-unit box from a 216-by-670 sidebar layout; for an 800x480 screen it is
		// about 134.8 by 130.4.
		miniViewer.setSize(182.0f * (Gfx.width / 5 / 216.0f),
				182.0f * (Gfx.height / 670.0f));
		miniViewer.setViewPort(viewPort);
		miniViewer.getSite().setLocation(
				Gfx.width / 5 * 4
						+ 18.0f * (Gfx.width / 5 / 216.0f),
				8.0f * (Gfx.height / 670.0f));

		mapLayer = new Layer();
		mapLayer.setSize(Gfx.width * 4 / 5, Gfx.height);
		mapLayer.addToLayer(mapFacade, 0);
		mapLayer.addToLayer(fxSystem, 2);
		mapLayer.setViewPort(viewPort);
		
		GElement UIbackground = GFactory.getElement("UIbackground");
		ImageViewer iv = new ImageViewer();
		iv.setFacade(UIbackground);
		iv.setSize(Gfx.width / 5, Gfx.height);
		iv.getSite().setLocation(Gfx.width / 5 * 4, 0);

		moveButton = new Button("moveunpress", "movepress");
		moveButton.setSize(74f, 35f);
		moveButton.setMode(1);
		moveButton.getSite().setLocation(50, Gfx.height -  45);
		moveButton.setToggled(true);
		
		menuButton = new Button("cilun", "cilun");
		menuButton.setSize(58f, 50f);
		menuButton.setMode(1);
		menuButton.getSite().setLocation(15, 15);
		// Opening the pause menu clears Gfx.gameStart, which also stops time in drawInfo; closing
		// it sets the flag again.
		menuButton.onToggle(new Button.IButtonToggleListener() {

			@Override
			public void onToggle(boolean isToggled) {
				if (isToggled) {
					menu.start();
					Gfx.gameStart = false;
				} else {
					menu.stop();
					Gfx.gameStart = true;
				}
			}
		});
		
		// Game-over dialog; doTick starts it and fills the survival time once life reaches zero.
		vicMenu = new CheckMenu(10);
		vicMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
		vicMenu.setFacade(GFactory.getElement("menu"));
		vicMenu.setMax(300, 250);
		vicMenu.setSize(0, 0);
		
		
		vicMenu.getSite().setLocation(Gfx.width/2, Gfx.height/2);
		vicMenu.setParam(255,0,0);
		
		vicMenu.addText("title", "ＧＡＭＥ　ＯＶＥＲ", new float[] { 150, 35 }, 30);
		Button wyunButton2 = new Button("loginicon", "loginPicon");
		wyunButton2.setSize(0, 0);
		wyunButton2.setMaxHeight(34);
		wyunButton2.setMaxWidth(130);
		vicMenu.addChild(wyunButton2);
		wyunButton2.setPriLoc(150, 150);
		wyunButton2.getSite().setLocation(0, 0);
		wyunButton2.onClick(new Button.IButtonClickListener() {

			@Override
			public void onClick() {
				WiGame.setScoreConverter(new TimeConverter());
				WiGame.startUI();
			}
		});
		
		Button return2 = new Button("mainmenu", "mainmenuP");
		return2.setSize(0, 0);
		return2.setMaxHeight(34);
		return2.setMaxWidth(130);
		return2.setPriLoc(150, 200);
		vicMenu.addChild(return2);
		return2.getSite().setLocation(0, 0);
		// Leaves the battle: switches to and resumes "startModel", disposes "testModel" and
		// releases the music player.
		return2.onClick(new Button.IButtonClickListener() {
			@Override
			public void onClick() {
				WiGame.setScoreConverter(new TimeConverter());
				Pulsar.switchModel("startModel");
				gameOver();
				drawvicinfo = false;
				drawResources = false;
				message = new Message();
				message.what = 0;
				Pulsar.disposeModel("testModel");
				Model m = Pulsar.getModel("startModel");
				m.doResume();

				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				mediaPlayer.release();
			}
		});

		missionMenu = new CheckMenu(10);
		missionMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
		missionMenu.setFacade(GFactory.getElement("menu"));
		missionMenu.setMax(300, 250);
		missionMenu.setSize(0, 0);
		missionMenu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);
		// Page one shows CheckScript.pointList entries 0 to 5; the first tap replaces them with
		// entries 6 to 9 and blanks the last two rows.
		missionMenu.addText("title",  CheckScript.pointList.get(0), new float[] { 150, 35 }, 30);
		missionMenu.addText("row1", CheckScript.pointList.get(1), new float[] { 150, 90 }, 20);
		missionMenu.addText("row2", CheckScript.pointList.get(2), new float[] { 150, 120 }, 20);
		missionMenu.addText("row3", CheckScript.pointList.get(3), new float[] { 150, 150 }, 20);
		missionMenu.addText("row4", CheckScript.pointList.get(4), new float[] { 150, 180 }, 20);
		missionMenu.addText("row5", CheckScript.pointList.get(5), new float[] { 150, 210 }, 20);
		missionMenu.setParam(255, 255, 255);

		missionMenu.start();

		menu = new Menu(10);
		menu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
		menu.setFacade(GFactory.getElement("menuback"));
		menu.setMax(207, 307);
		menu.setSize(0, 0);
		menu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);

		Button cancelButton = new Button("transparent", "transparent");
		cancelButton.setSize(0, 0);
		cancelButton.setMaxHeight(300);
		cancelButton.setMaxWidth(200);
		missionMenu.addChild(cancelButton);
		cancelButton.setPriLoc(150, 100);
		cancelButton.getSite().setLocation(0, 0);
		// A transparent 200x300 button over the whole briefing, so any tap on it counts.
		cancelButton.onClick(new Button.IButtonClickListener() {

			@Override
			public void onClick() {
				if (mission == false) {
					mission = true;
					missionMenu.stop();
					missionMenu.start();
					missionMenu.addText("title",  CheckScript.pointList.get(6), new float[] { 150, 35 }, 30);
					missionMenu.addText("row1", CheckScript.pointList.get(7), new float[] { 150, 90 }, 20);
					missionMenu.addText("row2", CheckScript.pointList.get(8), new float[] { 150, 120 }, 20);
					missionMenu.addText("row3", CheckScript.pointList.get(9), new float[] { 150, 150 }, 20);
					missionMenu.addText("row4", "", new float[] { 150, 180 }, 20);
					missionMenu.addText("row5", "", new float[] { 150, 210 }, 20);

				} else if (checkPoint < 4) {
					missionMenu.stop();
					Gfx.gameStart = true;
				}
			}
		});

		returnButton = new Button("mainmenu", "mainmenuP");
		returnButton.setSize(0, 0);
		returnButton.setMaxHeight(34);
		returnButton.setMaxWidth(130);
		returnButton.setPriLoc(104, 175);
		menu.addChild(returnButton);

		returnButton.getSite().setLocation(0, 0);
		returnButton.onClick(new Button.IButtonClickListener() {

			@Override
			public void onClick() {
				// Submits gold only when non-zero and always submits time, with a label built the
				// same way as the game-over text.
				if(gold != 0)
	  	      		WiGame.submitScore("LEADERBOARD_GOLD_ID", gold, null, true);
				WiGame.submitScore("LEADERBOARD_TIME_ID", (int)time,(""+time/1980+"'"+time/33%60).getBytes() , true);
				Pulsar.switchModel("startModel");
				gameOver();
				drawvicinfo = false;
				drawResources = false;
				message = new Message();
				message.what = 0;
				Pulsar.disposeModel("testModel");

				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				mediaPlayer.release();
			}
		});

		Button wyunButton = new Button("loginicon", "loginPicon");
		wyunButton.setSize(0, 0);
		wyunButton.setMaxHeight(34);
		wyunButton.setMaxWidth(130);
		menu.addChild(wyunButton);
		wyunButton.setPriLoc(104, 130);
		wyunButton.getSite().setLocation(0, 0);
		wyunButton.onClick(new Button.IButtonClickListener() {

			@Override
			public void onClick() {
				WiGame.setScoreConverter(new TimeConverter());
				WiGame.startUI();
			}
		});

		Button returngame = new Button("returngame", "returngameP");
		returngame.setSize(0, 0);
		returngame.setMaxHeight(34);
		returngame.setMaxWidth(130);
		menu.addChild(returngame);
		returngame.setPriLoc(104, 220);
		returngame.getSite().setLocation(0, 0);
		// Closes the pause menu and restarts the frame clock.
		returngame.onClick(new Button.IButtonClickListener() {

			@Override
			public void onClick() {
				menu.stop();
				message = new Message();
				message.what = 0;
				Gfx.gameStart = true;
			}
		});

		checkMenu = new CheckMenu(10);
		checkMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
		checkMenu.setFacade(GFactory.getElement("starstar"));
		checkMenu.setMax(300, 250);
		checkMenu.setSize(0, 0);
		checkMenu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);

		goldMedalFacade = GFactory.getElement("jin");
		goldMedalFacade.setVisible(true);
		goldMedalFacade.setZoomX(0.5f);
		goldMedalFacade.setZoomY(0.5f);
		goldMedal = new Button("jin", "jin");
		goldMedal.setSize(0, 0);
		goldMedal.setMaxHeight(40);
		goldMedal.setMaxWidth(40);

		checkMenu.addChild(goldMedal);
		goldMedal.setPriLoc(85, 200);
		goldMedal.getSite().setLocation(0, 0);
		// The three medal buttons and checkSure share one action: close the medal screen, then
		// open the next-stage menu below checkpoint 4, or the briefing from checkpoint 4 onward.
		goldMedal.onClick(new Button.IButtonClickListener() {
			@Override
			public void onClick() {

				checkMenu.stop();
				if (checkPoint < 4) {
					nextMenu.start();
				} else {
					missionMenu.start();
					System.out.println("STARTSTARTSTARTSTARTSATRTSATRST");
				}
			}
		});

		silverMedal = new Button("jin", "jin");
		silverMedal.setSize(0, 0);
		silverMedal.setMaxHeight(40);
		silverMedal.setMaxWidth(40);

		checkMenu.addChild(silverMedal);
		silverMedal.setPriLoc(150, 200);
		silverMedal.getSite().setLocation(0, 0);
		silverMedal.onClick(new Button.IButtonClickListener() {
			@Override
			public void onClick() {

				checkMenu.stop();
				if (checkPoint < 4) {
					nextMenu.start();
				} else {
					missionMenu.start();
					System.out.println("STARTSTARTSTARTSTARTSATRTSATRST");
				}
			}
		});

		bronzeMedal = new Button("jin", "jin");
		bronzeMedal.setSize(0, 0);
		bronzeMedal.setMaxHeight(40);
		bronzeMedal.setMaxWidth(40);

		checkMenu.addChild(bronzeMedal);
		bronzeMedal.setPriLoc(215, 200);
		bronzeMedal.getSite().setLocation(0, 0);
		bronzeMedal.onClick(new Button.IButtonClickListener() {
			@Override
			public void onClick() {

				checkMenu.stop();
				if (checkPoint < 4) {
					nextMenu.start();
				} else {
					missionMenu.start();
					System.out.println("STARTSTARTSTARTSTARTSATRTSATRST");
				}
			}
		});

		// A transparent button covering the full 300x250 medal screen.
		Button checkSure = new Button("transparent", "transparent");
		checkSure.setSize(0, 0);
		checkSure.setMaxHeight(250);
		checkSure.setMaxWidth(300);
		checkMenu.addChild(checkSure);
		checkSure.setPriLoc(150, 125);
		checkSure.getSite().setLocation(0, 0);
		checkSure.onClick(new Button.IButtonClickListener() {
			@Override
			public void onClick() {
				checkMenu.stop();
				if (checkPoint < 4) {
					nextMenu.start();
				} else {
					missionMenu.start();
					System.out.println("STARTSTARTSTARTSTARTSATRTSATRST");
				}
			}
		});

		nextMenu = new CheckMenu(10);
		nextMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
		nextMenu.setFacade(GFactory.getElement("starstar1"));
		nextMenu.setMax(300, 250);
		nextMenu.setSize(0, 0);
		nextMenu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);
		
		
		
		Button next = new Button("transparent", "transparent");
		next.setSize(0, 0);
		next.setMaxHeight(250);
		next.setMaxWidth(300);
		nextMenu.addChild(next);
		next.setPriLoc(150, 125);
		next.getSite().setLocation(0, 0);
		// Resuming here resets resourcesSpent, so the next medal rating counts only what is spent
		// in the coming checkpoint.
		next.onClick(new Button.IButtonClickListener() {

			@Override
			public void onClick() {
				nextMenu.stop();
				Gfx.gameStart = true;
				gameStartTime = time;
				resourcesSpent = 0;
			}
		});
		
		addUIItem(iv);

		addUIItem(mapLayer);
		addUIItem(scrollMask);
		addUIItem(miniViewer);

		addUIItem(moveButton);
		addUIItem(menuButton);
		addUIItem(vicMenu);
		addUIItem(checkMenu);

		addUIItem(nextMenu);

		addUIItem(missionMenu);

		addUIItem(menu);
		// Places buttons ship1 to ship5 upward from the bottom of the sidebar, 40 units apart, i=0
		// at Gfx.height-55 and i=4 at Gfx.height-215; each drop calls deployCostShip.
		for (int i = 0; i < len; i++) {
			final DeployButton deployShip = new DeployButton("ship" + (i + 1),
					"ship" + (i + 1) + "shadow");
			deployShip.setSize(50, 50);
			deployShip.setLocation(Gfx.width - Gfx.width / 10 - 25, Gfx.height
					- (i * 40 + 5) - 50);
			deployShip.setShipName("ship" + (i + 1));
			deployShip
					.deployShip(new DeployButton.IDeployShipListener() {
						@Override
						public void onDeployShip(float x, float y, String s) {
							BattleModel.this.deployCostShip(x, y, s);
						}
					});

			addUIItem(deployShip);
		}

	}

	

	/**
	 * Converts the drop point to map coordinates, spawns the ship 20 units beyond the nearer pair
	 * of map edges facing inward, and adds a MoveOrder with offset 50 toward that point. Example:
	 * map 2000x1200 and map point (300,700) give 300 < 500, so left or right, and 300 < 400 picks
	 * x -20 at angle 0.
	 */
	private void deployShip(float x, float y, String shipId) {

		Ship s = shipFactory.getBuilder(shipId).build();
		s.setPlayer(myPlayer);
		s.getPilot().setEffections(effectionToAdd);

		float mapX = viewPort.getViewX() + x;
		float mapY = viewPort.getViewY() + y;

		if (MathLib.min(mapX, mapFacade.getWidth() - mapX) < MathLib.min(mapY,
				mapFacade.getHeight() - mapY)) {
			if (mapX < 400) {
				s.getSite().setLocation(-20, mapY);
				s.getSite().setAngle(0);
			} else {
				s.getSite().setLocation(mapFacade.getWidth() + 20, mapY);
				s.getSite().setAngle(180);
			}
		} else {
			if (mapY < 400) {
				s.getSite().setLocation(mapX, -20);
				s.getSite().setAngle(270);
			} else {
				s.getSite().setLocation(mapX, mapFacade.getHeight() + 20);
				s.getSite().setAngle(90);
			}
		}
		addShip(s);
		MoveOrder moveOrder = new MoveOrder();
		moveOrder.setX(mapX);
		moveOrder.setY(mapY);
		moveOrder.setOffset(50f);
		moveOrder.setShip(s);
		s.setMoveOrder(moveOrder);
		addEffection(moveOrder);
	}

	/**
	 * Charges shipCost and counts it in resourcesSpent before deploying; an unknown id costs 0.
	 * When funds are short it shows yellow "not enough resources" text instead.
	 */
	public void deployCostShip(float x, float y, String shipId) {
		if (resources >= shipCost(shipId)) {
			resources -= shipCost(shipId);
			resourcesSpent += shipCost(shipId);
			deployShip(x, y, shipId);
		} else {
			FlyAnimate rIcon = new FlyAnimate();
			GElementFX rIconFX = new GElementFX(rIcon);
			rIcon.setTime(70);
			rIcon.bFade = true;
			rIcon.setColor(255, 255, 0);
			rIcon.setParam("没有足够的资源", 30);
			rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height - 100, viewPort);
			rIcon.setRepeat(1);
			rIcon.setVisible(true);
			rIcon.setAlive(true);
			fxSystem.addFX(rIconFX);
		}
		}


	/**
	 * Same edge placement as deployShip but with map coordinates as given. Example: map 2000x1200
	 * and spawn point (1990,190) give min 10 against 190, so the ship starts at x 2020, angle 180,
	 * and moves to (1990,190).
	 */
	private Ship deployEnemyShip(float x, float y, String shipId) {

		Ship s = shipFactory.getBuilder(shipId).build();
		s.setPlayer(enemyPlayer);
		s.getPilot().setEffections(effectionToAdd);

		float mapX = x;
		float mapY = y;

		if (MathLib.min(mapX, mapFacade.getWidth() - mapX) < MathLib.min(mapY,
				mapFacade.getHeight() - mapY)) {
			if (mapX < 400) {
				s.getSite().setLocation(-20, mapY);
				s.getSite().setAngle(0);
			} else {
				s.getSite().setLocation(mapFacade.getWidth() + 20, mapY);
				s.getSite().setAngle(180);
			}
		} else {
			if (mapY < 400) {
				s.getSite().setLocation(mapX, -20);
				s.getSite().setAngle(270);
			} else {
				s.getSite().setLocation(mapX, mapFacade.getHeight() + 20);
				s.getSite().setAngle(90);
			}
		}
		addShip(s);
		MoveOrder moveOrder = new MoveOrder();
		moveOrder.setX(mapX);
		moveOrder.setY(mapY);
		moveOrder.setOffset(50f);
		moveOrder.setShip(s);
		s.setMoveOrder(moveOrder);
		addEffection(moveOrder);
		return s;
	}


	/**
	 * Cost doubles per tier, 10 for ship1 up to 160 for ship5; any other id, null included, costs
	 * 0.
	 */
	public static int shipCost(String shipId) {
		if ("ship1".equals(shipId)) {
			return 10;
		} else if ("ship2".equals(shipId)) {
			return 20;
		} else if ("ship3".equals(shipId)) {
			return 40;
		} else if ("ship4".equals(shipId)) {
			return 80;
		} else if ("ship5".equals(shipId)) {
			return 160;
		}
		return 0;
	}
	/**
	 * Runs when waveTick advances checkPoint: it freezes the game clock, rates resourcesSpent with
	 * CheckScript, adds 3, 2, 1 or 0 gold for ratings 0, 1, 2 or other, shows that many medals,
	 * unlocks the highest gold achievement reached and fills both menus. Checkpoint 0 goes
	 * straight to the next-stage menu.
	 */
	public void check() {
		if(checkPoint==0)
			nextMenu.start();
		else
			checkMenu.start();
		if(checkPoint==1){
			// At checkpoint 1 the briefing rows are replaced by a different message, which the
			// medal buttons show from checkpoint 4 onward.
			missionMenu.changeText("title", "感谢有你", 30);
			missionMenu.changeText("row1", "　　亲爱的玩家，非常感谢您", 20);
			missionMenu.changeText("row2", "试玩我们的游戏，如果你觉得", 20);
			missionMenu.changeText("row3", "我们的游戏还不错请购买完整", 20);
			missionMenu.changeText("row4", "版，这对我们是莫大的鼓励。", 20);
			missionMenu.changeText("row5", "", 20);
		}
		Gfx.gameStart = false;
		checkMenu.setParam(255, 255, 255);
		int k = CheckScript.check(resourcesSpent, checkPoint);
		if(k==0){
			gold+=3;
			goldMedal.getUpFacade().setVisible(true);
			goldMedal.getDownFacade().setVisible(true);
			silverMedal.getUpFacade().setVisible(true);
			silverMedal.getDownFacade().setVisible(true);
			bronzeMedal.getUpFacade().setVisible(true);
			bronzeMedal.getDownFacade().setVisible(true);
		}
		else if(k==1){
			gold+=2;
			goldMedal.getUpFacade().setVisible(true);
			goldMedal.getDownFacade().setVisible(true);
			silverMedal.getUpFacade().setVisible(true);
			silverMedal.getDownFacade().setVisible(true);
			bronzeMedal.getUpFacade().setVisible(false);
			bronzeMedal.getDownFacade().setVisible(false);
		}
		else if(k==2){
			gold+=1;
			goldMedal.getUpFacade().setVisible(true);
			goldMedal.getDownFacade().setVisible(true);
			silverMedal.getUpFacade().setVisible(false);
			silverMedal.getDownFacade().setVisible(false);
			bronzeMedal.getUpFacade().setVisible(false);
			bronzeMedal.getDownFacade().setVisible(false);
		}
		else{
			silverMedal.getUpFacade().setVisible(false);
			silverMedal.getDownFacade().setVisible(false);
			goldMedal.getUpFacade().setVisible(false);
			goldMedal.getDownFacade().setVisible(false);
			bronzeMedal.getUpFacade().setVisible(false);
			bronzeMedal.getDownFacade().setVisible(false);
		}
		
		// Only the highest threshold reached is unlocked in each call; with gold 9 only the 9
		// achievement fires.
		if(gold>=12){
			WiGame.unlockAchievement("ACHIEVEMENT_GOLD_12_ID");
		}
		else if(gold>=9){
			WiGame.unlockAchievement("ACHIEVEMENT_GOLD_9_ID");
		}
		else if(gold>=6){
			WiGame.unlockAchievement("ACHIEVEMENT_GOLD_6_ID");
		}
		else if(gold>=3){
			WiGame.unlockAchievement("ACHIEVEMENT_GOLD_3_ID");
		}
		// The medal screen describes the checkpoint just finished, so it reads index checkPoint-1,
		// clamped to 0.
		checkMenu.addText("board1", CheckScript.nextboard1List.get(Math.max(checkPoint-1,0)), new float[] { 200, 45 }, 25);
		checkMenu.addText("board2", CheckScript.nextboard2List.get(Math.max(checkPoint-1,0)), new float[] { 200, 92 }, 25);
		checkMenu.addText("board3", CheckScript.nextboard3List.get(Math.max(checkPoint-1,0)), new float[] { 200, 141}, 25);
		checkMenu.addText("tips", "点击屏幕确认", new float[] { 150, 225 }, 15);
		
		
		
		// The next-stage menu reads the entries for the checkpoint now starting.
		nextMenu.addText("title", CheckScript.nextTitleList.get(checkPoint), new float[] { 150, 35 }, 30);
		nextMenu.addText("board1", CheckScript.nextboard1List.get(checkPoint), new float[] { 180, 100 }, 20);
		nextMenu.addText("board2", CheckScript.nextboard2List.get(checkPoint), new float[] { 180, 140 }, 20);
		nextMenu.addText("board3", CheckScript.nextboard3List.get(checkPoint), new float[] { 180, 180 }, 20);
		nextMenu.addText("tips", "点击屏幕进入下一关", new float[] { 150, 220 },
				15);
		nextMenu.setParam(255, 255, 255);

	}
	
	
	
	/**
	 * Advances the frame clock, runs the life-loss and time-skip handlers, and sends wave,
	 * countdown, resources and life to the frame. The countdown is the wave interval minus time
	 * since the last wave; at checkpoint 0, wave 2 the interval is 3*132+330 = 726, and 100 frames
	 * in it shows 0‘18.
	 */
	@Override
	public void drawInfo(Frame frame) {
		BattleInfoCopy gfx = new BattleInfoCopy();
		Gfx.totaltime += 1;
		if(Gfx.gameStart){
			time += 1;
			gfx.time = time;
		}
		gfx.drawvicinfo = drawvicinfo;
		if (drawvicinfo) {
			drawVicInFo();
		}

		if(drawenemyvicinfo){
			drawEnemyVicInFo();
		}

		gfx.wave = checkPoint * 5 + wave;
		gfx.nextTime = "" + ((checkPoint * 5 + wave + 1) * 132 + 330 -(time-waveTime))
				/ 1980 + "‘" + ((checkPoint * 5 + wave + 1) * 132 + 330 -(time-waveTime)) / 33 % 60;
		gfx.resources = resources;
		gfx.life = life;
		frame.add(gfx);

		if (!checkMenu.run) {

			// The preview rates spending against the coming checkpoint, recomputed only when
			// resourcesSpent changes; from checkpoint 4 on it stays at three medals.
			if(resourcesSpent != lastResourcesSpent && checkPoint<4) {

				level = CheckScript.check(resourcesSpent, checkPoint+1);
				lastResourcesSpent = resourcesSpent;
			}
			else if(checkPoint>=4){
				level = 0;
			}

			// Level 0 draws three medals, 1 draws two and 2 draws one; any other level draws none.
			if (level == 0) {
				goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 90, 40);
				goldMedalFacade.render(frame);
				goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 60, 40);
				goldMedalFacade.render(frame);
				goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 30, 40);
				goldMedalFacade.render(frame);
			} else if (level == 1) {
				goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 90, 40);
				goldMedalFacade.render(frame);
				goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 60, 40);
				goldMedalFacade.render(frame);
			} else if (level == 2) {
				goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 90, 40);
				goldMedalFacade.render(frame);

			}
		}

	}

	/**
	 * With no enemy left, jumps time to 66 frames before the next wave is due, unless time is
	 * already past that point or the last wave began within the last frame. Example: interval 726
	 * and waveTime 1000 give 1660, so time 1200 becomes 1660, and the skipped frames count toward
	 * the survival time.
	 */
	private void drawEnemyVicInFo() {
		if(time < ((checkPoint * 5 + wave + 1) * 132 + 330 +waveTime - 66)&&time > waveTime + 1){
			time = ((checkPoint * 5 + wave + 1) * 132 + 330 +waveTime - 66);
		}
		
	}

	/**
	 * Spawns a wave once time-waveTime reaches (n+1)*132+330, where n is the global wave before
	 * the increment; at checkpoint 0, wave 0 that is 462 frames, after which wave 1 brings 2
	 * enemyship1. The checkpoint advances 11 or more frames after a wave when wave reaches 5, or
	 * at wave 4 once no enemy is left; from checkpoint 4 waves keep coming without further checks.
	 */
	private void waveTick() {
		if (time - waveTime >= (checkPoint * 5 + wave + 1) * 132 + 330) {
			wave++;
			wave();
			waveTime = time;
		}

		if ((wave + 1 >= 5 && drawenemyvicinfo || wave >= 5)
				&& checkPoint < 4&&time-waveTime >10) {
			wave = 0;
			checkPoint++;
			check();
		}
		
	}
	
	/**
	 * Sets up the bootstrap state that waveTick turns into checkpoint 0 and the first check();
	 * waveTime keeps its previous value.
	 */
	private void gameStart(){
		drawScore = true;
		Gfx.gameStart = true;
		drawvicinfo = false;
		gameStartTime = Gfx.totaltime;
		life = 20;
		lastTime = 0;
		time = 0;
		checkPoint = -1;
		checktime =0;
		wave = 5;
	}


	
	/**
	 * Called from drawInfo while the player has no ships but enemies remain; starting from 20,
	 * life reaches zero after 660 frames of that.
	 */
	private void drawVicInFo() {
		// 生命耗尽时只提交一次成绩，之后以-101标记已提交
		if(life <= 0 && life >= -100)
		{
			if(gold != 0)
	      		WiGame.submitScore("LEADERBOARD_GOLD_ID", gold, null, true);
			WiGame.submitScore("LEADERBOARD_TIME_ID", (int)time,(""+time/1980+"'"+time/33%60).getBytes() , true);
			life = -101;
		}
		else if(life > 0 && time - lastTime>=33){
			life --;
			lastTime = time;
		}
	}
	
	
	/**
	 * Clears the score and info flags, resets waveTime and stops the frame clock.
	 */
	private void gameOver() {
		drawScore = false;
		waveTime = 0;
		drawvicinfo =false;
		Gfx.gameStart=false;
	}

	private void createPlayers() {
		myPlayer = new Player();

		enemyPlayer = new Player();
	}



	/**
	 * Reports loading progress through WaitMessageStack steps out of 20 while it builds the view
	 * port, map, checkpoint script, factories and UI in the order initUI needs, then creates the
	 * players and starts the game state.
	 */
	@Override
	public void doStart() {
		WaitMessageStack.maxStep = 20f;
		WaitMessageStack.nowStep = 0f;

		fxSystem = new FXSystem();
		mission =false;
		myShips.clear();
		enemyShips.clear();
		viewPort = new ViewPort();
		viewPort.setViewWidth(Gfx.width / 5 * 4);
		viewPort.setViewHeight(Gfx.height);
		mapFacade = GFactory.getElement("starMapnew");

		WaitMessageStack.nowStep = 1f;
		CheckScript.init();
		
		WaitMessageStack.nowStep = 3f;

		drawResources = true;
		resources = 500;
		gold = 0;
		
		WaitMessageStack.nowStep = 4f;
		initFactory();
		WaitMessageStack.nowStep = 18f;
		initUI();
		WaitMessageStack.nowStep = 19f;
		createPlayers();
		gameStart();
	}



	/**
	 * Empties only the two ship lists; entities, bullets and effections keep their contents.
	 */
	@Override
	public void doShutdown() {
		myShips.clear();
		enemyShips.clear();
	}

	
	/**
	 * Toggles the menu button on if it is off, then pauses the music.
	 */
	@Override
	public void doPause() {
		if (!menuButton.isToggled()) {
			menuButton.doToggle();
		}

		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	
	/**
	 * Restarts the music only; the pause menu stays open until the player closes it.
	 */
	@Override
	public void doResume() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			mediaPlayer.setLooping(true);
		}

	}

	/**
	 * Reached through the listener that addShip attaches to each weapon; the new bullet waits in
	 * entityToAdd until the current entity pass ends.
	 */
	@Override
	public void onFire(Weapon weapon) {
		Bullet b = weapon.fire();
		entityToAdd.add(b);
	}

	/**
	 * Listener shared by all ships: it adds death effects to the FX system, advances movers and
	 * lets pilots scan the ship lists.
	 */
	private class ShipController implements Entity.IEntityListener,
			Ship.IShipListener {

		@Override
		public void onDispose(Entity entity) {
			FX fx = entity.buildDisposeFX();
			fx.isAbs = false;
			fxSystem.addFX(fx);
		}

		@Override
		public void onMove(Entity entity, BaseMover mover) {
			mover.moveAhead();
		}

		/**
		 * Brackets one scan in which the pilot sees every player ship and then every enemy ship,
		 * its own ship included.
		 */
		@Override
		public void visitPilot(Pilot pilot) {
			pilot.startVisitShip();
			for (int i = 0; i < myShips.size(); i++) {
				Ship ship = myShips.get(i);
				pilot.visitShip(ship);
			}
			for (int i = 0; i < enemyShips.size(); i++) {
				Ship ship = enemyShips.get(i);
				pilot.visitShip(ship);
			}
			pilot.endVisitShip();
		}
	}

	/**
	 * Listener shared by all bullets; it has no dispose effect and does all hit handling while the
	 * bullet moves.
	 */
	private class BulletController implements Entity.IEntityListener {

		@Override
		public void onDispose(Entity entity) {
		}

		/**
		 * Moves the bullet, then tests it only against the opposing side's list. Each hit builds a
		 * fresh effection from each of the firing weapon's builders, aims it at the target,
		 * appends it to the live list and then calls bullet.hit. The loop does not stop after a
		 * hit, so one move can hit several ships.
		 */
		@Override
		public void onMove(Entity entity, BaseMover mover) {
			Bullet bullet = (Bullet) entity;
			mover.moveAhead();

			if (bullet.getPlayer() == myPlayer) {
				for (int i = 0; i < enemyShips.size(); i++) {// 己方子弹只检测敌军
					Entity e = enemyShips.get(i);
					if (e != entity && e instanceof Ship
							&& e.getPlayer() != bullet.getPlayer()) {
						Ship target = (Ship) e;
						if (target.hitCheck(bullet)) {
							for (int j = 0; j < bullet.getWeapon()
									.getEffectionBuilders().size(); j++) {
								Effection.Builder<?> eb = bullet.getWeapon()
										.getEffectionBuilders().get(j);
								Effection ef = eb.build();
								ef.setShip(target);
								effections.add(ef);
							}
							bullet.hit(target);
						}
					}
				}
			} else {
				for (int i = 0; i < myShips.size(); i++) {
					Entity e = myShips.get(i);
					if (e != entity && e instanceof Ship
							&& e.getPlayer() != bullet.getPlayer()) {
						Ship target = (Ship) e;
						if (target.hitCheck(bullet)) {
							for (int j = 0; j < bullet.getWeapon()
									.getEffectionBuilders().size(); j++) {
								Effection.Builder<?> eb = bullet.getWeapon()
										.getEffectionBuilders().get(j);
								Effection ef = eb.build();
								ef.setShip(target);
								effections.add(ef);
							}
							bullet.hit(target);
						}
					}
				}
			}
		}

	}
}
