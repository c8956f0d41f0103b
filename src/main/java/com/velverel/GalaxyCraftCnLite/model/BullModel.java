/*
 * Runs one survival session: doStart builds the XML-backed factories, the map, the HUD and menus
 * and the player's ship, and doTick then advances the game each tick. Each doTick updates
 * effections, the player's ship, every entity, the effect system, the win/lose flags, item drops
 * and wave spawning, in that order. Entities and effections created or killed along the way are
 * queued in side lists and merged after the loops over the main lists. Inner controller listeners
 * move ships, bullets and items and resolve hits, and weapons report shots back through onFire.
 * Several fields are static so other classes can reach the player's ship, its weapon and the enemy
 * list.
 */
package com.velverel.GalaxyCraftCnLite.model;

import android.media.MediaPlayer;
import android.os.Message;

import com.velverel.GalaxyCraftCnLite.CheckScript;
import com.velverel.GalaxyCraftCnLite.GScript;
import com.velverel.GalaxyCraftCnLite.GStage;
import com.velverel.GalaxyCraftCnLite.GalaxyCraftActivity;
import com.velverel.GalaxyCraftCnLite.R;
import com.velverel.GalaxyCraftCnLite.bullet.Bullet;
import com.velverel.GalaxyCraftCnLite.bullet.Missile;
import com.velverel.GalaxyCraftCnLite.bullet.ProjectileBullet;
import com.velverel.GalaxyCraftCnLite.bullet.UndisposeBullet;
import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.device.Engine;
import com.velverel.GalaxyCraftCnLite.device.invoker.ChargeInvoker;
import com.velverel.GalaxyCraftCnLite.device.weapon.LaserWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.MineWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.MissileWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.ProjectileWeapon;
import com.velverel.GalaxyCraftCnLite.device.weapon.Weapon;
import com.velverel.GalaxyCraftCnLite.effection.ChangeWeaponEffection;
import com.velverel.GalaxyCraftCnLite.effection.ChargeEffection;
import com.velverel.GalaxyCraftCnLite.effection.DamageEffection;
import com.velverel.GalaxyCraftCnLite.effection.DefendEffection;
import com.velverel.GalaxyCraftCnLite.effection.DurationDamageEffection;
import com.velverel.GalaxyCraftCnLite.effection.InvokeEffection;
import com.velverel.GalaxyCraftCnLite.effection.PercentageDamageEffection;
import com.velverel.GalaxyCraftCnLite.effection.SpeedEffection;
import com.velverel.GalaxyCraftCnLite.effection.TimeUpEffection;
import com.velverel.GalaxyCraftCnLite.item.Item;
import com.velverel.GalaxyCraftCnLite.order.BullMoveOrder;
import com.velverel.GalaxyCraftCnLite.order.MoveOrder;
import com.velverel.GalaxyCraftCnLite.player.Player;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.DefaultAIPilot;
import com.velverel.GalaxyCraftCnLite.ship.Pilot.Pilot;
import com.velverel.GalaxyCraftCnLite.ship.Ship;
import com.velverel.GalaxyCraftCnLite.ship.Slot;
import com.velverel.GalaxyCraftCnLite.TimeConverter;
import com.wiyun.game.WiGame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorvezo.pulsar.Entity;
import dorvezo.pulsar.IEntityPool;
import dorvezo.pulsar.Pulsar;
import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.common.WaitMessageStack;
import dorvezo.pulsar.control.TouchEventDispatcher;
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
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.gfx.gelement.Image;
import dorvezo.pulsar.gfx.gelementCopy.BullInfoCopy;
import dorvezo.pulsar.model.Model;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;
import dorvezo.pulsar.model.common.mover.BaseMover;
import dorvezo.pulsar.model.common.part.LinePart;
import dorvezo.pulsar.model.common.part.RoundPart;
import dorvezo.pulsar.stage.Stage;
import dorvezo.pulsar.ui.BullScrollMask;
import dorvezo.pulsar.ui.Button;
import dorvezo.pulsar.ui.CheckMenu;
import dorvezo.pulsar.ui.JoyStick;
import dorvezo.pulsar.ui.Layer;
import dorvezo.pulsar.ui.Menu;
import dorvezo.pulsar.ui.ScrollMask;
import dorvezo.pulsar.ui.SkillButton;
import dorvezo.pulsar.ui.UIItem;

public class BullModel extends Model implements Weapon.IWeaponListener {
	/**
	 * The same Site object as myShip.getSite(), assigned in myshipInit; myshiptick reads and
	 * rewrites it to bounce the ship off the map edges, and doShutdown nulls it.
	 */
	public static Site myShipSite;                      //飞船坐标位置
	public static Ship myShip;                          //我的飞船对象
	/**
	 * The device in the player's primary weapon slot; myshiptick invokes it every tick while
	 * fireButton is toggled, and skillSure replaces it when the weapon skill changes.
	 */
	public static Device myShipweapon;
	/**
	 * Set to true when the opening prompt is confirmed (joystick control) and to false when it is
	 * cancelled (tap-to-move control).
	 */
	public static boolean isJoyStick=false;
	/**
	 * Read by drawInfo only while isBoss is true, so bossShip has to be assigned before isBoss is
	 * set.
	 */
	public Ship bossShip;
	public boolean isBoss = false;
	public static int gold = 0;
	private ScrollMask scrollMask;
	private Layer mapLayer;
	private GElement mapFacade;
	private ViewPort viewPort;
	public Image movepoint;
	private Button menuButton;
	private Button skillButton;
	/**
	 * Static, so doStart clears it for each session; addShip adds enemyPlayer ships and removeShip
	 * takes them out, and the player's bullets test hits against this list only.
	 */
	public static List<Ship> enemyShips = new ArrayList<Ship>();//存放到此为止敌人舰队名单 
	private CheckMenu vicMenu;
	public CheckMenu checkMenu;
	private CheckMenu missionMenu;
	public CheckMenu nextMenu;
	private Menu menu;
	private JoyStick js;
	public CheckMenu skillMenu;
	private Button fireButton;
	private FXSystem fxSystem;
	private Player myPlayer;
	private Player enemyPlayer;
	public boolean drawScore = false;
	public boolean drawResources =false;
	public boolean drawvicinfo =false;
	public boolean drawenemyvicinfo =false;
	/**
	 * True while the tap marker's shrink animation runs; animateMovePoint clears it once step
	 * drops below zero.
	 */
	private boolean bMovePoint = false;
	/**
	 * Game clock in ticks, advanced by drawInfo only while Gfx.gameStart is set and timePause is
	 * clear; itemTick uses it, and the game-over text treats 33 ticks as one second.
	 */
	public long time;
	/**
	 * Map coordinates of the last tap, which the shrinking marker is positioned around.
	 */
	public float[] preloc;
	public int checkPoint = 0;
	/**
	 * Wave index within the current stage; gameStart sets it to 0 and wave() increments it before
	 * building, so the first stage loaded is "stage1_1".
	 */
	public int wave = 1;
	public int kill = 0;
	public int stageNumber =1;
	public long gameStartTime = 0;
	public long waveTime;
	private Button returnButton;
	public int skillUpdatePoint = 0;
	/**
	 * Skill points spent in skillMenu since the last confirm or cancel, one slot per skilllevel
	 * index; cancel subtracts them back out and confirm zeroes them all.
	 */
	private int[] pendingSkillPoints= new int[9];
	private Button goldMedal;
	private Button silverMedal;
	private Button bronzeMedal;
	/**
	 * Move order of the player's ship, ticked directly by myshiptick; while it is marked completed
	 * the ship holds still.
	 */
	public BullMoveOrder myshipMove = new BullMoveOrder();
	/**
	 * Enemy ships gathered by entityTick in a pass where a target was picked; cleared when a pass
	 * picks none.
	 */
	ArrayList<Ship> formationShips = new ArrayList<Ship>();
	public Message message = null;
	/**
	 * Running sum of the angles from the gathered enemy ships toward targetShip; divided by the
	 * list size to give a mean angle.
	 */
	float sumAngle=0;
	/**
	 * Per-pass flags: entityTick sets each one back to true when it meets a living ship of that
	 * side, and victoryTick reads them and then clears them, so a flag still false at victoryTick
	 * means that side had no living ship in the pass just made.
	 */
	boolean victory = true;
	public boolean enemyVictory = true;
	/**
	 * Countdown for the marker animation; it starts at 40 and is reset to the animation length
	 * (25) after each run, so the first run starts at zoom 40/25 = 1.6 and later runs start at
	 * 1.0.
	 */
	public float step = 40;
	
	private XMLFactory<Ship.Builder> shipFactory;
	private XMLFactory<Stage.Builder<?>> stageFactory;
	private XMLFactory<Item.Builder> itemFactory;
	public Stage stage;
	/**
	 * Built in myshipInit on the player's ship with damage -0.02 per tick; skillSure rescales it
	 * to -0.02 times (repair level + 1).
	 */
	public DurationDamageEffection repair;
	MediaPlayer mediaPlayer;
	/**
	 * While true, entityTick ticks only entities owned by myPlayer, and drawInfo stops advancing
	 * time.
	 */
	public static boolean timePause = false;
	public static long resourcesSpent = 0;
	private boolean haveOrder =false;
	private boolean haveTarget=false;
	/**
	 * Starts at 500 in doStart and grows by 50 for each item the player's ship picks up.
	 */
	public long resources = 0;
	/**
	 * Skill levels by index, as the upgrade and confirm code uses them: 0 engine speed, 1 turn
	 * speed, 2 max HP, 3 repair, 4 primary weapon, 5 defend duration, 6 freeze-roll bullet count,
	 * 7 charge distance.
	 */
	public int[] skilllevel = new int[9];
	public float exp = 0;
	public List<Ship> wingmans = new ArrayList<Ship>();//僚机存放列表
	public List<Site> wingmansites = new ArrayList<Site>();//僚机路径点列表
	/**
	 * Enemy ships added minus enemy ships removed; waveTick calls wave() whenever it reaches zero,
	 * which includes the first tick of a session.
	 */
	public int enemySize = 0;
	public List<Item> items = new ArrayList<Item>();
	/**
	 * Every live ship, bullet and item; changed only by addEntity and removeEntity, which
	 * entityTick calls after its loop from entityToRemove and entityToAdd.
	 */
	private List<Entity> entities = new ArrayList<Entity>();
	private List<Entity> entityToRemove = new ArrayList<Entity>();
	private List<Entity> entityToAdd = new ArrayList<Entity>();

	/**
	 * Active effections ticked by effectionTick; completed ones are moved out through
	 * effectionToRemove after the loop.
	 */
	private List<Effection> effections = new ArrayList<Effection>();
	private List<Effection> effectionToRemove = new ArrayList<Effection>();
	private List<Effection> effectionToAdd = new ArrayList<Effection>();
	private List<Bullet> bullets = new ArrayList<Bullet>();

	private BulletController bulletController = new BulletController();
	private ShipController shipController = new ShipController();
	private ItemController itemController = new ItemController();
	
	/**
	 * Hooks the ship's movement, disposal and pilot callbacks to shipController and registers this
	 * model on every weapon in its slots so their shots reach onFire. Enemy ships are also counted
	 * for waveTick. mapLayer has to exist first, which is why doStart runs initUI before
	 * myshipInit.
	 */
	private void addShip(Ship ship){
		ship.addEntityListener(shipController);
		ship.addShipListener(shipController);
		
		for(int i = 0; i < ship.getSlots().size(); i++){
			Slot slot = ship.getSlots().get(i);
			
			if(!slot.isEmpty()){
				Device device = slot.getDevice();
				
				if(device instanceof Weapon){
					Weapon weapon = (Weapon)device;
					weapon.addWeaponListener(this);
				}
			}
		}
		
		if(ship.getPlayer() == enemyPlayer){
			enemyShips.add(ship);
			enemySize++;
		}
		
		addEntity(ship);
	}

	/**
	 * Mirrors addShip by detaching the same listeners; each enemy ship removed also counts as one
	 * kill for the HUD in drawInfo.
	 */
	private void removeShip(Ship ship){
		ship.removeEntityListener(shipController);
		ship.removeShipListener(shipController);

		for(int i = 0; i < ship.getSlots().size(); i++){
			Slot slot = ship.getSlots().get(i);
			
			if(!slot.isEmpty()){
				Device device = slot.getDevice();
				
				if(device instanceof Weapon){
					Weapon weapon = (Weapon)device;
					weapon.removeWeaponListener(this);
				}
			}
		}
		
		if(ship.player == enemyPlayer){
			enemyShips.remove(ship);
			enemySize--;
			kill++;
		}
		
		
		removeEntity(ship);
	}
	
	/**
	 * Bullets get bulletController, whose onMove resolves collisions, and are also tracked in
	 * bullets.
	 */
	private void addBullet(Bullet bullet){
		bullet.addEntityListener(bulletController);
		bullets.add(bullet);
		addEntity(bullet);
	}
	
	private void removeBullet(Bullet bullet){
		bullet.removeEntityListener(bulletController);
		bullets.remove(bullet);
		removeEntity(bullet);
	}
	
	private void addItem(Item item){
		item.addEntityListener(itemController);
		items.add(item);
		addEntity(item);
	}
	
	private void removeItem(Item item){
		item.removeEntityListener(itemController);
		items.remove(item);
		removeEntity(item);
	}
	
	/**
	 * Layer 1 sits between the map background (0) and the effect system (2) that initUI puts on
	 * mapLayer, so entities are drawn over the map and under effects.
	 */
	private void addEntity(Entity entity){
		entities.add(entity);
		mapLayer.addToLayer(entity, 1);
	}
	
	/**
	 * After an entity is taken off the list and the layer, projectile bullets and missiles are
	 * handed back to the shared IEntityPool; other entity types are only dropped.
	 */
	private void removeEntity(Entity entity){
		entities.remove(entity);
		mapLayer.removeFromLayer(entity, 1);
		
		if(entity instanceof ProjectileBullet){
			IEntityPool.getInstance().returnProjectileBullet((ProjectileBullet)entity);
		}
		
		if(entity instanceof Missile){
			IEntityPool.getInstance().returnMissile((Missile)entity);
		}
	}
	
	/**
	 * Appends straight to effections; effectionTick also calls it while merging effectionToAdd.
	 */
	public void addEffection(Effection effection){
		effections.add(effection);
	}

	/**
	 * victoryTick must run after entityTick because it reads the flags entityTick sets, and
	 * waveTick runs after entityTick so enemies removed in this tick have already lowered
	 * enemySize.
	 */
	public void doTick(){
		effectionTick();
		myshiptick();
		entityTick();
		fxSystem.tick();
		
		victoryTick();
		itemTick();
		waveTick();
		if(bMovePoint){
			animateMovePoint(25f);
		}
		
		// While the player has lost, each tick rewrites the elapsed-time text and restarts
		// vicMenu; time/(33*60) gives minutes and time/33%60 seconds, so time 4000 shows 2 and 1.
		// It also sets message to what 1, the value the menu button uses when it halts play.
		if(drawvicinfo){
			vicMenu.addText("para", "成功坚守"+time/(33 * 60)+"‘"+time/33%60,
					new float[] { 180,90 }, 30);
			vicMenu.start();
			message = new Message();
		    message.what = 1;
		}
	}
    
	/**
	 * Drives the player's ship outside its normal entity tick: advances its move order, fires the
	 * primary weapon while fireButton is held, and for weapon levels 4 to 7 refreshes the pilot's
	 * view of every enemy ship.
	 */
	private void myshiptick(){
		myshipMove.tick();
        if(fireButton.isToggled()){
        	myShipweapon.invoke();
        }
        
        if(skilllevel[4]>=4&&skilllevel[4]<=7){
        	myShip.getPilot().startVisitShip(); 
            for(int i = 0; i < enemyShips.size(); i++){
    		myShip.getPilot().visitShip(enemyShips.get(i));
            }
         }
        
        // Past the left or right edge the heading is mirrored as 180 minus angle (30 becomes 150),
        // and the ship is pushed back inside by its move speed plus 3. The else-if chain handles
        // only one edge per tick.
        if(myShipSite.getX() < 0) {
     	     myShipSite.setAngle(180 - myShipSite.getAngle());
			 myShip.getMover().setTargetAngle(myShipSite.getAngle());	
     	     myShip.getSite().setX(myShip.getSite().getX()+myShip.getMover().getMoveSpeed()+3);
     }
        else if(myShipSite.getX() > mapFacade.getWidth()){
         	 myShipSite.setAngle(180 - myShipSite.getAngle());
 			 myShip.getMover().setTargetAngle(myShipSite.getAngle());	
     	     myShip.getSite().setX(myShip.getSite().getX()- myShip.getMover().getMoveSpeed()-3);
     }
        else if(myShipSite.getY() < 0){
        	 myShipSite.setAngle(360 - myShipSite.getAngle());
			 myShip.getMover().setTargetAngle(myShipSite.getAngle());	
     	     myShip.getSite().setY(myShip.getSite().getY()+myShip.getMover().getMoveSpeed()+3);	
     }
        else if(myShipSite.getY() > mapFacade.getHeight()){
      	    myShipSite.setAngle(360 - myShipSite.getAngle());
			myShip.getMover().setTargetAngle(myShipSite.getAngle());
            myShip.getSite().setY(myShip.getSite().getY()-myShip.getMover().getMoveSpeed()-3);
       }
 }	
	/**
	 * Whenever time is a multiple of 300, drops one item at a uniformly random map position: a
	 * roll above 66 gives "changelaserweapon", above 33 gives "healthup", otherwise "timeup", so
	 * each is about a third likely.
	 */
	private void itemTick(){
		if(time % 300 == 0){
			double random = Math.random()*100;
			if(random>66){
				Item i = itemFactory.getBuilder("changelaserweapon").build();
				i.getSite().setLocation(
						(float)(Math.random() * mapFacade.getWidth()), 
						(float)(Math.random() * mapFacade.getHeight()));
				
				addItem(i);
			}else if(random>33){
				Item i = itemFactory.getBuilder("healthup").build();
				i.getSite().setLocation(
						(float)(Math.random() * mapFacade.getWidth()), 
						(float)(Math.random() * mapFacade.getHeight()));
				
				addItem(i);
			}else{
				Item i = itemFactory.getBuilder("timeup").build();
				i.getSite().setLocation(
						(float)(Math.random() * mapFacade.getWidth()), 
						(float)(Math.random() * mapFacade.getHeight()));
				addItem(i);
			}
		}
	}
	// 控制点跳动动画的放大缩小
	private void animateMovePoint(float time){
		if(step>=0){
			movepoint.setZoomY(step/time);
			movepoint.setZoomX(step/time);
			movepoint.getSite().setLocation(preloc[0]-(step/time)*12.5f, preloc[1]-(step/time)*12.5f);
			step-=1;
		}
		else{
			step = time;
			movepoint.setAlive(false);
			bMovePoint = false;
		}
	}
	//部署下一波敌人并发放技能点
	public void wave(){
		wave++;
		
		Stage.Builder<?> stageBuilder = stageFactory.getBuilder(
				(new StringBuilder()).append("stage").append(stageNumber).append("_")
				.append(wave).toString());
		
		GStage s = (GStage)stageBuilder.build();
		Point result = getEnemyDeployLocation();
		Set<Map.Entry<String, String>> set = s.objectMap.entrySet();
		
		Iterator<Map.Entry<String, String>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String val = entry.getValue();
			
			deployEnemyShip(result.getX(), result.getY(), val);
		}
		// After the fifth wave, wave goes back to 0; stageNumber advances only if the next stage
		// has a "_1" builder, otherwise the same stage repeats. Each wave then grants one skill
		// point and stops play (Gfx.gameStart false) until the skill menu is confirmed.
		if(wave>=5){wave=0;if(stageFactory.getBuilder("stage"+(stageNumber+1)+"_1")!=null)stageNumber++;}
		skillUpdatePoint++;
		skillMenu.run=true;
		Gfx.gameStart=false;
		targetShip = null;
	}
	
	private void setFormationOrder(ArrayList<Ship> ships,float x,float y,float angle){
	}
	/**
	 * drawvicinfo (game over) is set only when the player had no living ship but the enemy did;
	 * drawenemyvicinfo is set when the enemy had none. Both flags are cleared afterwards for
	 * entityTick to set again.
	 */
	private void victoryTick(){
		if(!victory&&enemyVictory){
			drawvicinfo=true;
		}else{
			drawvicinfo=false;
		}
		victory=false;
		if(!enemyVictory){
			drawenemyvicinfo=true;
		}else{
			drawenemyvicinfo=false;
		}
		enemyVictory=false;
	}
	
	/**
	 * Set only to myShip in entityTick and cleared at each new wave.
	 */
	Ship targetShip;
    /**
     * One pass over every entity. While the player's ship lives, the pass starts with haveTarget
     * cleared and haveOrder set. New entities arrive only through entityToAdd, so the list does
     * not grow during the loop.
     */
    private void entityTick(){
           if(myShip != null && myShip.isAlive()){
               haveTarget = false;
               haveOrder = true;
           }
           for(int i = 0; i < entities.size(); i++){
            Entity entity = entities.get(i);
            
            // Bullets more than 100 units outside the map on either axis are killed, so they are
            // removed later in this same pass.
            if((entity instanceof Bullet)){
                if(entity.getSite().getX() >  mapFacade.getWidth() + 100 || 
                   entity.getSite().getX() < -100){
                    entity.setAlive(false);
                }
                
                if((entity.getSite().getY() > mapFacade.getHeight() + 100) ||
                   (entity.getSite().getY() < -100)){
                    entity.setAlive(false);
                }
            }
            
            // While timePause is set, only entities owned by myPlayer tick; dead entities are
            // queued instead of removed so the loop index stays valid.
            if(entity.isAlive()){
            	if(!timePause||entity.player == myPlayer||entity.getPlayer()==myPlayer){
            		entity.tick(); 
            	}
            	if(entity instanceof Ship){
            	if(entity.player == myPlayer ){
            		 // Only the first living player ship in a pass sets victory, and it picks
            		 // myShip as the target only when there is no living target yet.
            		 if(!victory){
	            			victory = true;
	            		 if((targetShip==null||!targetShip.isAlive())&&entity.isAlive()){
	            			 targetShip=myShip;
            				 haveTarget=true;
            			 }	
            		 } 
            		 
            	}
            		// Any enemy ship marks the enemy as present. If a target was picked in this
            		// pass, the ship joins formationShips and its angle toward the target is added
            		// to sumAngle.
            		if(entity.player == enemyPlayer ){
            			
            			 enemyVictory = true;
            			 if(targetShip!=null&&targetShip.isAlive()){
	            			 if(haveTarget){
	            				 formationShips.add((Ship) entity);
		             		 sumAngle+=MathLib.angle(((Ship) entity).getSite().getX(), 
		            				                  ((Ship) entity).getSite().getY(),
		            				 				  targetShip.getSite().getX(), 
		            				 				  targetShip.getSite().getY());//求Angle的和过程 
	            			 }
             		 }
            				 	
            			}
            		}
            }else{
				entityToRemove.add(entity);
			}
        }
           
           // In a pass where no new target was picked, the gathered ships are handed on with a
           // mean angle of sumAngle divided by their count, and the list is emptied.
           if(haveOrder){
     			if(!haveTarget){
     				if(targetShip!=null&&targetShip.isAlive()){
     				setFormationOrder(formationShips,targetShip.getSite().getX(),targetShip.getSite().getY(),sumAngle/formationShips.size());
     			}
     			formationShips.clear();//命令完成，清空列表
     			haveOrder =false;
     			}//命令完成重置haveOrder
     		}
        
        // Removal goes through the typed remove methods so listeners are detached, enemy counts
        // and kills are updated, and pooled bullets are returned.
        for(int i = 0; i < entityToRemove.size(); i++){
            Entity entity = entityToRemove.get(i);
            
            if(entity instanceof Ship){
                removeShip((Ship)entity);
            }
            else if(entity instanceof Bullet){
                removeBullet((Bullet)entity);
            }
            else if(entity instanceof Item){
            	removeItem((Item)entity);
            }
        }
        entityToRemove.clear();
        
        // Queued ships, bullets and items (shots, skill bullets) join through the typed add
        // methods so they get their controllers.
        for(int i = 0; i < entityToAdd.size(); i++){
            Entity entity = entityToAdd.get(i);
            
            if(entity instanceof Ship){
                addShip((Ship)entity);
            }
            else if(entity instanceof Bullet){
                addBullet((Bullet)entity);
            }
            else if(entity instanceof Item){
            	addItem((Item)entity);
            }
            
        }
        
        entityToAdd.clear();
    }
    
   
    /**
     * An effection is checked for completion before it ticks, so one that completes during its
     * tick is removed on the next call; removal and additions happen after the loop.
     */
    private void effectionTick(){
        for(int i = 0; i < effections.size(); i++){
            Effection effection = effections.get(i);
            
            if(!effection.isCompleted()){
                effection.tick();
            }
            else{
                effectionToRemove.add(effection);
            }
        }
        
        for(int i = 0; i < effectionToRemove.size(); i++){
            Effection effection = effectionToRemove.get(i);
            effections.remove(effection);
        }
        
        effectionToRemove.clear();
        
        for(int i = 0; i < effectionToAdd.size(); i++){
            Effection effection = effectionToAdd.get(i);
            addEffection(effection);
        }
        
        effectionToAdd.clear();
    }

    /**
     * Each XMLFactory is given a resource folder and an array of builder classes. All six are
     * registered in FactoryManager by name, so other code can look them up (the skill buttons
     * fetch "device"); ship, item and stage are also kept in fields for direct use here.
     */
    private void initFactory(){
    	IFactory<Ship.ShipHullBuilder> shipHullFactory = 
    		new XMLFactory<Ship.ShipHullBuilder>("/com/velverel/GalaxyCraftCnLite/xml/ship/hull",
    				new Class[]{
    					Ship.ShipHullBuilder.class,
    					RoundPart.Builder.class
    				});
    	
    	shipFactory = 
    		new XMLFactory<Ship.Builder>("/com/velverel/GalaxyCraftCnLite/xml/ship",
    				new Class[]{
    					Ship.Builder.class
    				});
    	
    	IFactory<Device.Builder<?>> deviceFactory = 
    		new XMLFactory<Device.Builder<?>>("/com/velverel/GalaxyCraftCnLite/xml/device",
    				new Class[]{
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
    					PercentageDamageEffection.Builder.class
    				});
    	
    	IFactory<Bullet.Builder<?>> bulletFactory =
    		new XMLFactory<Bullet.Builder<?>>("/com/velverel/GalaxyCraftCnLite/xml/bullet",
    				new Class[]{
    					ProjectileBullet.Builder.class,
    					UndisposeBullet.Builder.class
    				});
    	
    	itemFactory = new XMLFactory<Item.Builder>(
    			"/com/velverel/GalaxyCraftCnLite/xml/item", 
    			new Class[]{
    				Item.Builder.class,
    				DamageEffection.Builder.class,
    				PercentageDamageEffection.Builder.class,
    				TimeUpEffection.Builder.class,
    				ChangeWeaponEffection.Builder.class
    		});
    	stageFactory = new XMLFactory<Stage.Builder<?>>(
    			"/com/velverel/GalaxyCraftCnLite/xml/stage",
    			new Class[]{
    					GStage.Builder.class,
    					GScript.Builder.class
    			});
    	
    	FactoryManager.getInstance().addFactory("ship", shipFactory);
    	FactoryManager.getInstance().addFactory("shipHull", shipHullFactory);
    	FactoryManager.getInstance().addFactory("device", deviceFactory);
    	FactoryManager.getInstance().addFactory("bullet", bulletFactory);
    	FactoryManager.getInstance().addFactory("item", itemFactory);
    	FactoryManager.getInstance().addFactory("stage", stageFactory);
    }
    
    /**
     * Builds every HUD control, menu and handler, then registers them with addUIItem. It reads
     * mapFacade, viewPort and fxSystem, so doStart must create those first.
     */
    private void initUI(){
    	movepoint = (Image) GFactory.getElement("movepoint");
        // Background music loops for the whole session; the menu exits pause and release it.
        mediaPlayer=MediaPlayer.create(GalaxyCraftActivity.appContext, R.raw.m_scene);
		mediaPlayer.start();
		mediaPlayer.setLooping(true);
        
		
    	// The scroll mask covers the screen and maps the viewport over the whole map; its tap
    	// listener is installed only after the control-mode prompt is answered.
    	scrollMask = new BullScrollMask();
        scrollMask.setMapSize(mapFacade.getWidth(), mapFacade.getHeight());
        scrollMask.setViewPort(viewPort);
        scrollMask.setSize(Gfx.width, Gfx.height);//使地图显示区域适合屏幕
        
        mapLayer = new Layer();
        mapLayer.setSize(Gfx.width*4/5, Gfx.height);
        mapLayer.addToLayer(mapFacade, 0);
        mapLayer.addToLayer(fxSystem, 2);
        mapLayer.setViewPort(viewPort);
               
        // myshiptick polls its toggled state every tick to fire the primary weapon.
        fireButton = new Button("moveunpress", "movepress");
		fireButton.setMode(1);
		fireButton.setSize(74, 35);
		fireButton.getSite().setLocation(Gfx.width - 194, Gfx.height - 100);
		
		menuButton = new Button("cilun", "cilun");
		menuButton.setSize(58, 50);
		menuButton.setMode(1);
		menuButton.getSite().setLocation(15, 15);
		// Opening the menu halts play and sets message to what 1; closing it resumes play and sets
		// what 0.
		menuButton.onToggle(new Button.IButtonToggleListener(){
			public void onToggle(boolean isToggled) {
				if(isToggled)
        		{
        		    menu.start();
        		    Gfx.gameStart = false;
        		    message = new Message();
        		    message.what = 1;
        		}
        		else
        		{
        		    menu.stop();
        		    Gfx.gameStart = true;
        		    message = new Message();
        		    message.what = 0;
        		}
			}	
		});

		skillButton = new Button("cilun", "cilun");
		skillButton.setSize(58, 50);
		skillButton.setMode(1);
		skillButton.getSite().setLocation(15, 115);
		// Only opens the skill menu and halts play; skillSure resumes play and disables this
		// button when no points are left.
		skillButton.onToggle(new Button.IButtonToggleListener(){
			public void onToggle(boolean isToggled) {
				if(isToggled)
        		{
        		    skillMenu.start();
        		    Gfx.gameStart = false;
        		}
			}	
		});
		skillButton.run = false;
		// Recharges over 660; each use shields the player's ship with radius 40 for 100 + 50 ×
		// defend level ticks, so level 2 lasts 200.
		SkillButton defend = new SkillButton("cilun","gray");
		defend.setSize(50,50);
		defend.getSite().setLocation(Gfx.width-100,50);
		defend.setMaxCharge(660);
		defend.onClick(new Button.IButtonClickListener(){
			public void onClick() {
				DefendEffection de = new DefendEffection();
				de.facade = FactoryManager.getInstance().getGFactory().getBuilder("defend");
				de.radius = 40;
				de.setShip(myShip);
				de.duration = 100+skilllevel[5]*50;
				addEffection(de);
			}		
		});	
		// Recharges over 300. Each use builds the freeze weapon for the current level and fires
		// level + 6 bullets at equal angles: level 0 gives 6 bullets 60 degrees apart, level 4
		// gives 10 bullets 36 degrees apart.
		SkillButton freezeRoll = new SkillButton("cilun","gray");
		freezeRoll.setSize(50,50);
		freezeRoll.getSite().setLocation(Gfx.width-100,150);
		freezeRoll.setMaxCharge(300);
		freezeRoll.onClick(new Button.IButtonClickListener(){
			public void onClick() {
				IFactory<Device.Builder<?>> deviceFactory = (IFactory<Device.Builder<?>>) FactoryManager.getInstance().getFactory("device");
				Weapon w = (Weapon)deviceFactory.getBuilder("Bull_skillfreeze/"+skilllevel[6]).build();
				for(int i = 0;i<(skilllevel[6]+6);i++){
					w.setSlot(myShip.getSlot(Slot.PRIMARY_WEAPON));
					Bullet b = w.fire();
					b.getSite().setAngle(i*(360f/(skilllevel[6]+6)));
					entityToAdd.add(b);
				}
			}		
		});
		// Speed is 10 + level and the bullet's life is (20·level + 200)/(10 + level), which
		// reduces exactly to 20 ticks at every level. The bullet therefore covers speed × 20, the
		// same distance the ChargeEffection is given (level 5: speed 15, distance 300).
		SkillButton charge = new SkillButton("cilun","gray");
		charge.setSize(50,50);
		charge.getSite().setLocation(Gfx.width-100,250);
		charge.setMaxCharge(150);
		charge.onClick(new Button.IButtonClickListener(){
			public void onClick() {
				IFactory<Device.Builder<?>> deviceFactory = (IFactory<Device.Builder<?>>) FactoryManager.getInstance().getFactory("device");
				Weapon w = (Weapon)deviceFactory.getBuilder("Bull_skillcharge/"+skilllevel[7]).build();
				w.setSlot(myShip.getSlot(Slot.PRIMARY_WEAPON));
				Bullet b = w.fire();
				b.getMover().setMoveSpeed(10+skilllevel[7]);
				b.setLiveTime((skilllevel[7]*20+200)/(10+skilllevel[7]));
				entityToAdd.add(b);
				ChargeEffection ce = new ChargeEffection();
				ce.speed=skilllevel[7]+10;
				ce.facade = FactoryManager.getInstance().getGFactory().getBuilder("chargeFire");
				ce.distance = skilllevel[7]*20+200;
				ce.setShip(myShip);
				addEffection(ce);
			}		
		});
		// Game-over dialog, started by doTick while drawvicinfo is set; it holds the score button
		// and a return-to-main-menu button.
		vicMenu = new CheckMenu(10);
		vicMenu.setPriLoc(Gfx.width / 2, Gfx.height/2);
		vicMenu.setFacade(GFactory.getElement("menu"));
		vicMenu.setMax(300, 250);
		vicMenu.setSize(0,0);		
		vicMenu.getSite().setLocation(Gfx.width/2, Gfx.height/2);
		
		vicMenu.setParam(255, 0, 0);
		vicMenu.addText("title","ＧＡＭＥ　ＯＶＥＲ", new float[] { 150, 35 }, 30);

		Button wyunButton2 = new Button("loginicon","loginPicon");
		wyunButton2.setSize(0,0);
		wyunButton2.setMaxHeight(34);
		wyunButton2.setMaxWidth(130);
		vicMenu.addChild(wyunButton2);
		wyunButton2.setPriLoc(150, 150);
		wyunButton2.getSite().setLocation(0, 0);
		wyunButton2.onClick(new Button.IButtonClickListener() {
			public void onClick() {
				WiGame.setScoreConverter(new TimeConverter());
				WiGame.startUI();
		}
		}
				);
		Button return2 = new Button("mainmenu", "mainmenuP");
		return2.setSize(0, 0);
		return2.setMaxHeight(34);
		return2.setMaxWidth(130);
		return2.setPriLoc(150, 200);
		vicMenu.addChild(return2);
		return2.getSite().setLocation(0, 0);
		// Switches to the start model before disposing this one, then resumes the start model and
		// stops and releases the music player.
		return2.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
						WiGame.setScoreConverter(new TimeConverter());
						Pulsar.switchModel("startModel");
						gameOver();
						drawvicinfo=false;
						drawResources=false;
					    message = new Message();
					    message.what = 0;
			    Pulsar.disposeModel("BullModel");
			    Model m = Pulsar.getModel("startModel");
			    m.doResume();
			    if(mediaPlayer.isPlaying()){
		        	mediaPlayer.pause();
		        }
			    mediaPlayer.release();
			}
		});
		// Control-mode prompt shown at once when the session opens; play waits for one of its two
		// buttons, which set the tap handler.
		missionMenu = new CheckMenu(10);
		missionMenu.setPriLoc(Gfx.width / 2, Gfx.height/2);
		missionMenu.setFacade(GFactory.getElement("menu"));
		missionMenu.setMax(300, 250);
		missionMenu.setSize(0,0);		
		missionMenu.getSite().setLocation(Gfx.width/2, Gfx.height/2);
		missionMenu.addText("title","是否开启摇杆控制", new float[] { 150, 90 }, 30);
		missionMenu.setParam(255, 255 , 255);
		missionMenu.start();
		
		// Pause menu opened by the gear button, with return-to-main-menu, score and resume
		// buttons.
		menu = new Menu(10);
		menu.setPriLoc(Gfx.width / 2, Gfx.height/2);
		menu.setFacade(GFactory.getElement("menuback"));
		menu.setMax(207, 307);
		menu.setSize(0,0);		
		menu.getSite().setLocation(Gfx.width/2, Gfx.height/2);
		Button cancelButton = new Button("cancel", "cancel");
		cancelButton.setSize(0, 0);
		cancelButton.setMaxHeight(35);
		cancelButton.setMaxWidth(74);
		missionMenu.addChild(cancelButton);
		cancelButton.setPriLoc(200, 200);
		cancelButton.getSite().setLocation(0, 0);
		// Tap control: a tap is turned into map coordinates by adding the viewport offset, becomes
		// the ship's move target (offset 50), and starts the shrinking marker there.
		cancelButton.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
						isJoyStick=false;
					    missionMenu.stop();
					    myshipMove.setCompleted(true);
					    Gfx.gameStart = true;
					    scrollMask.setListener(new ScrollMask.IScrollViewClickListener(){
							public void onClick(float x, float y) {
								float desX = x + viewPort.getViewX();
								float desY = y + viewPort.getViewY();
								myshipMove.setX(desX);//求值跳动点在地图中的坐标位置
								myshipMove.setY(desY);
								myshipMove.setOffset(50);
								myshipMove.setCompleted(false);
								GElementFX mp = new GElementFX(movepoint);
								preloc = new float[]{desX,desY};
								bMovePoint = true;
								movepoint.setAlive(true);
								fxSystem.addFX(mp);//使用FX显示目标点
							}	    	
					    });
				    }
				});
		Button sureButton = new Button("sure","sure");
		sureButton.setSize(0, 0);
		sureButton.setMaxHeight(35);
		sureButton.setMaxWidth(74);
		missionMenu.addChild(sureButton);
		sureButton.setPriLoc(100, 200);
		sureButton.getSite().setLocation(0, 0);
		// Joystick control: the joystick is created and handed to the move order, and taps within
		// 100 units of its centre pull it there and give it the drag lock.
		sureButton.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
						isJoyStick=true;
				        missionMenu.stop();
						js = new JoyStick();
						js.setFacade(GFactory.getElement("joystickout"),GFactory.getElement("joystickin"));
						js.setLocation(30, Gfx.height-150);
						js.setSize(120, 120);
						myshipMove.setJs(js);
						Gfx.gameStart = true;
						addUIItem(js);
						myshipMove.setCompleted(false);
				        scrollMask.setListener(new ScrollMask.IScrollViewClickListener(){
							public void onClick(float x, float y) {			
								// The centre is clamped so the joystick stays fully on screen;
								// with width 120, a tap at x = 20 moves to 60, putting its left
								// edge at 0.
								if(Math.abs(x-js.getSite().getX()-js.getWidth()/2)<100&&Math.abs(y-js.getSite().getY()-js.getHeight()/2)<100){
									if(x<js.getWidth()/2){
										x=js.getWidth()/2;
									}else if(x>Gfx.width-js.getWidth()/2){
										x =Gfx.width-js.getWidth()/2;
									}
									if(y<js.getHeight()/2){
										y=js.getHeight()/2;
									}else if(y>Gfx.height-js.getHeight()/2){
										y =Gfx.height-js.getHeight()/2;
									}
									js.setLocation(x-js.getWidth()/2,y-js.getHeight()/2);
									UIItem.TouchStateHolder.dragLock = js;
								}		
							}
					    });	
				    }
				});
		
		//界面
		returnButton = new Button("mainmenu", "mainmenuP");
		returnButton.setSize(0, 0);
		returnButton.setMaxHeight(34);
		returnButton.setMaxWidth(130);
		returnButton.setPriLoc(104, 175);
		menu.addChild(returnButton);
		returnButton.getSite().setLocation(0, 0);
		returnButton.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
						Pulsar.switchModel("startModel");
						gameOver();
						drawvicinfo=false;
						drawResources=false;
					    message = new Message();
					    message.what = 0;
			    Pulsar.disposeModel("BullModel");
			    Model m = Pulsar.getModel("startModel");
			    m.doResume();
			    if(mediaPlayer.isPlaying()){
		        	mediaPlayer.pause();
		        }
			    mediaPlayer.release();
			}
		});
	
		Button wiyunButton = new Button("loginicon","loginPicon");
		wiyunButton.setSize(0,0);
		wiyunButton.setMaxHeight(34);
		wiyunButton.setMaxWidth(130);
		menu.addChild(wiyunButton);
		wiyunButton.setPriLoc(104, 130);
		wiyunButton.getSite().setLocation(0, 0);
		wiyunButton.onClick(new Button.IButtonClickListener() {
			public void onClick() {
				WiGame.setScoreConverter(new TimeConverter());
				WiGame.startUI();
		}
		}
				);
		Button returngame = new Button("returngame", "returngameP");
		returngame.setSize(0,0);
		returngame.setMaxHeight(34);
		returngame.setMaxWidth(130);
		menu.addChild(returngame);
		returngame.setPriLoc(104, 220);
		returngame.getSite().setLocation(0, 0);
		returngame.onClick(
				new Button.IButtonClickListener(){
					// Closes the pause menu and resumes play with message what 0.
					public void onClick(){
				        menu.stop();
				        message = new Message();
				        message.what = 0;
					    Gfx.gameStart = true;
				    }
				});
		//技能
		skillMenu = new CheckMenu(10);
		skillMenu.setPriLoc(Gfx.width / 2, Gfx.height/2);
		skillMenu.setFacade(GFactory.getElement("starstar"));
		skillMenu.setMax(300, 250);
		skillMenu.setSize(0,0);		
		skillMenu.getSite().setLocation(Gfx.width/2, Gfx.height/2);
		skillMenu.setParam(255,255,255);
		for(int i=0;i<4;i++){
			skillMenu.addText("skill"+i,skilllevel[i]+"", new float[] { (i+1)*50, 50 }, 20);
		}
		for(int i=4;i<8;i++){
			skillMenu.addText("skill"+i,skilllevel[i]+"", new float[] { (i-3)*50, 150 }, 20);
		}
		Button speedUp = new Button("cilun", "cilun");
		speedUp.setSize(0, 0);
		speedUp.setMaxHeight(50);
		speedUp.setMaxWidth(50);
		speedUp.setPriLoc(50, 50);
		skillMenu.addChild(speedUp);
		speedUp.getSite().setLocation(0, 0);
		// Each upgrade button spends one point only if one is left, raises one level, updates its
		// counter and records the point as pending; this one is index 0, engine speed.
		speedUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[0]++;
				        	skillMenu.changeText("skill0", skilllevel[0]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[0]++;
				        }
				    }
				});
		Button turnSpeedUp = new Button("cilun", "cilun");
		turnSpeedUp.setSize(0, 0);
		turnSpeedUp.setMaxHeight(50);
		turnSpeedUp.setMaxWidth(50);
		turnSpeedUp.setPriLoc(100, 50);
		skillMenu.addChild(turnSpeedUp);
		turnSpeedUp.getSite().setLocation(0, 0);
		// Index 1, turn speed, applied at confirm as 1 + 0.1 per level.
		turnSpeedUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[1]++;
				        	skillMenu.changeText("skill1", skilllevel[1]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[1]++;
				        }
				    }
				});
		Button hpUp = new Button("cilun", "cilun");
		hpUp.setSize(0, 0);
		hpUp.setMaxHeight(50);
		hpUp.setMaxWidth(50);
		hpUp.setPriLoc(150, 50);
		skillMenu.addChild(hpUp);
		hpUp.getSite().setLocation(0, 0);
		// Index 2, max HP; confirm adds 10 HP per pending point rather than per level, so earlier
		// upgrades are not counted twice.
		hpUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[2]++;
				        	skillMenu.changeText("skill2", skilllevel[2]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[2]++;
				        }
				    }
				});
		
		Button repairUp = new Button("cilun", "cilun");
		repairUp.setSize(0, 0);
		repairUp.setMaxHeight(50);
		repairUp.setMaxWidth(50);
		repairUp.setPriLoc(200, 50);
		skillMenu.addChild(repairUp);
		repairUp.getSite().setLocation(0, 0);
		// Index 3, repair rate, applied at confirm by rescaling the repair effection.
		repairUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[3]++;
				        	skillMenu.changeText("skill3", skilllevel[3]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[3]++;
				        }
				    }
				});
		Button weaponUp = new Button("cilun", "cilun");
		weaponUp.setSize(0, 0);
		weaponUp.setMaxHeight(50);
		weaponUp.setMaxWidth(50);
		weaponUp.setPriLoc(50, 150);
		skillMenu.addChild(weaponUp);
		weaponUp.getSite().setLocation(0, 0);
		// Index 4, primary weapon; any pending point here makes confirm install a new weapon for
		// the new level.
		weaponUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[4]++;
				        	skillMenu.changeText("skill4", skilllevel[4]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[4]++;
				        }
				    }
				});
		Button defendCircleUp = new Button("cilun", "cilun");
		defendCircleUp.setSize(0, 0);
		defendCircleUp.setMaxHeight(50);
		defendCircleUp.setMaxWidth(50);
		defendCircleUp.setPriLoc(100, 150);
		skillMenu.addChild(defendCircleUp);
		defendCircleUp.getSite().setLocation(0, 0);
		// Index 5, defend shield duration, read each time the defend skill is used.
		defendCircleUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[5]++;
				        	skillMenu.changeText("skill5", skilllevel[5]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[5]++;
				        }
				    }
				});
		Button freezeRollUp = new Button("cilun", "cilun");
		freezeRollUp.setSize(0, 0);
		freezeRollUp.setMaxHeight(50);
		freezeRollUp.setMaxWidth(50);
		freezeRollUp.setPriLoc(150, 150);
		skillMenu.addChild(freezeRollUp);
		freezeRollUp.getSite().setLocation(0, 0);
		// Index 6, freeze-roll level, which picks the weapon and the bullet count on use.
		freezeRollUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[6]++;
				        	skillMenu.changeText("skill6", skilllevel[6]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[6]++;
				        } 
				    }
				});
		Button chageUp = new Button("cilun", "cilun");
		chageUp.setSize(0, 0);
		chageUp.setMaxHeight(50);
		chageUp.setMaxWidth(50);
		chageUp.setPriLoc(200, 150);
		skillMenu.addChild(chageUp);
		chageUp.getSite().setLocation(0, 0);
		// Index 7, charge level, which sets the charge speed and distance on use.
		chageUp.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        if(skillUpdatePoint>0){
				        	skilllevel[7]++;
				        	skillMenu.changeText("skill7", skilllevel[7]+"", 20);
				        	skillUpdatePoint--;
				        	pendingSkillPoints[7]++;
				        }
				    }
				});
		
		Button skillSure = new Button("sure","sure");
		skillSure.setSize(0,0);
		skillSure.setMaxHeight(35);
		skillSure.setMaxWidth(74);
		skillMenu.addChild(skillSure);
		skillSure.setPriLoc(100, 200);
		skillSure.getSite().setLocation(0, 0);
		skillSure.onClick(
				new Button.IButtonClickListener(){
					// Applies the levels: engine and turn percentages become 1 + 0.1·level (level
					// 3 gives 1.3), and repair becomes -0.02·(level + 1) (level 2 gives -0.06).
					public void onClick(){
						myShip.getEngine().setPercentage(skilllevel[0]*0.1f+1);
						myShip.getEngine().setTurnPercentage(skilllevel[1]*0.1f+1);
						myShip.setMaxHp(myShip.getMaxHp()+pendingSkillPoints[2]*10);
						repair.setDamage(-0.02f*(skilllevel[3]+1));
				        // Levels 4 to 7 are capped at 10 and any excess is refunded; a level of 12
				        // becomes 10, with two points back and two fewer pending.
				        for(int i=4;i<8;i++){
				        	if(skilllevel[i]>10){
				        		skillUpdatePoint=skillUpdatePoint+(skilllevel[i]-10);
				        		pendingSkillPoints[i]=pendingSkillPoints[i]-(skilllevel[i]-10);
				        		skilllevel[i]=10;
				        		skillMenu.changeText("skill"+i, skilllevel[i]+"", 20);
				        	}
				        }
				        
				        // The new weapon takes over the old primary weapon's listeners so its
				        // shots still reach onFire; it is installed in the primary slot and
				        // becomes myShipweapon.
				        if(pendingSkillPoints[4]!=0){
				        	IFactory<Device.Builder<?>> deviceFactory = (IFactory<Device.Builder<?>>) FactoryManager.getInstance().getFactory("device");
							Device.Builder<?> b = deviceFactory.getBuilder("Bull_myweapon/"+skilllevel[4]);
							Weapon w = (Weapon) b.build();
				        	w.setWeaponListener(((Weapon) myShip.getSlot(Slot.PRIMARY_WEAPON).getDevice()).getListeners());
				        	myShip.getSlot(Slot.PRIMARY_WEAPON).install(w);
				        	myShipweapon = w;
				        }
				        skillMenu.stop();
				        for(int i = 0;i<pendingSkillPoints.length;i++){
				        	pendingSkillPoints[i]=0;
				        }
				        Gfx.gameStart = true;
				        if(skillUpdatePoint==0){
				        	skillButton.run = false;
				        }
				    }
				});
		Button skillCancel = new Button("cancel", "cancel");
		skillCancel.setSize(0,0);
		skillCancel.setMaxHeight(35);
		skillCancel.setMaxWidth(74);
		skillMenu.addChild(skillCancel);
		skillCancel.setPriLoc(200, 200);
		skillCancel.getSite().setLocation(0, 0);
		skillCancel.onClick(
				new Button.IButtonClickListener(){
					// Undoes every pending upgrade and refunds its points, but leaves the menu
					// open.
					public void onClick(){
				        for(int i = 0;i<pendingSkillPoints.length;i++){
				        	skilllevel[i]=skilllevel[i]-pendingSkillPoints[i];
				        	skillUpdatePoint = skillUpdatePoint+pendingSkillPoints[i];
				        	pendingSkillPoints[i]=0;
				        	skillMenu.changeText("skill"+i, skilllevel[i]+"", 20);
				        }	
				    }
				});
		// Each medal button and the full-size transparent button do the same thing: close this
		// menu and open nextMenu.
		checkMenu = new CheckMenu(10);
		checkMenu.setPriLoc(Gfx.width / 2, Gfx.height/2);
		checkMenu.setFacade(GFactory.getElement("starstar"));
		checkMenu.setMax(300, 250);
		checkMenu.setSize(0,0);		
		checkMenu.getSite().setLocation(Gfx.width/2, Gfx.height/2);
		
		goldMedal = new Button("jin","jin");
		goldMedal.setSize(0,0);
		goldMedal.setMaxHeight(40);
		goldMedal.setMaxWidth(40);
		checkMenu.addChild(goldMedal);
		goldMedal.setPriLoc(85, 200);
		goldMedal.getSite().setLocation(0, 0);
		goldMedal.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        checkMenu.stop();
				        nextMenu.start();
				    }
				});
		silverMedal = new Button("jin","jin");
		silverMedal.setSize(0,0);
		silverMedal.setMaxHeight(40);
		silverMedal.setMaxWidth(40);
		checkMenu.addChild(silverMedal);
		silverMedal.setPriLoc(150, 200);
		silverMedal.getSite().setLocation(0, 0);
		silverMedal.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        checkMenu.stop();
				        nextMenu.start();
				    }
				});
		bronzeMedal = new Button("jin","jin");
		bronzeMedal.setSize(0,0);
		bronzeMedal.setMaxHeight(40);
		bronzeMedal.setMaxWidth(40);
		checkMenu.addChild(bronzeMedal);
		bronzeMedal.setPriLoc(215, 200);
		bronzeMedal.getSite().setLocation(0, 0);
		bronzeMedal.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        checkMenu.stop();
				        nextMenu.start();
				    }
				});
		Button checkSure = new Button("transparent","transparent");
		checkSure.setSize(0,0);
		checkSure.setMaxHeight(250);
		checkSure.setMaxWidth(300);
		checkMenu.addChild(checkSure);
		checkSure.setPriLoc(150, 125);
		checkSure.getSite().setLocation(0, 0);
		checkSure.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        checkMenu.stop();
				        nextMenu.start();
				    }
				});
		
		nextMenu = new CheckMenu(10);
		nextMenu.setPriLoc(Gfx.width / 2, Gfx.height/2);
		nextMenu.setFacade(GFactory.getElement("starstar1"));
		nextMenu.setMax(300, 250);
		nextMenu.setSize(0,0);		
		nextMenu.getSite().setLocation(Gfx.width/2, Gfx.height/2);
		Button next = new Button("transparent","transparent");
		next.setSize(0,0);
		next.setMaxHeight(250);
		next.setMaxWidth(300);
		nextMenu.addChild(next);
		next.setPriLoc(150, 125);
		next.getSite().setLocation(0, 0);
		// Resumes play and restarts the score measurement from the current time, with
		// resourcesSpent zeroed.
		next.onClick(
				new Button.IButtonClickListener(){
					public void onClick(){
				        nextMenu.stop();
				        Gfx.gameStart=true;
				        gameStartTime = time;
				        resourcesSpent=0;
				    }
				});
		
		
		
        // Everything built above is registered with the model here; a control has to be added to
        // be shown.
        addUIItem(mapLayer);
        addUIItem(scrollMask);
        addUIItem(fireButton);
        addUIItem(menuButton); 
        addUIItem(skillButton);
        addUIItem(vicMenu);  
        addUIItem(checkMenu);  
        addUIItem(nextMenu);
        addUIItem(missionMenu); 
        addUIItem(menu);
        addUIItem(skillMenu);
        addUIItem(defend);
        addUIItem(freezeRoll);
        addUIItem(charge);
    }
    
    /**
     * Creates the two players that decide sides everywhere else, builds "Bull_Ship" at (100, 100)
     * with an AI pilot and adds it. Its move order starts completed, so the ship stays still until
     * the control prompt is answered. The repair effection goes straight into effections.
     */
    private void myshipInit(){ 
    	Player player1 = new Player();
    	myPlayer = player1;
    	
    	Player player2 = new Player();
    	enemyPlayer = player2;
    	
        myShip = shipFactory.getBuilder("Bull_Ship").build();
        myShip.setPlayer(player1);
        myShip.setPilot(new DefaultAIPilot());
        myShipSite = myShip.getSite();
        myShipSite.setLocation(100, 100);
        addShip(myShip);

        myShip.setMoveOrder(myshipMove);//添加新式移动方式
        myshipMove.setShip(myShip);
        myShipweapon=myShip.getSlot(Slot.PRIMARY_WEAPON).getDevice();
        myshipMove.setCompleted(true);

        repair = new DurationDamageEffection();
        repair.setShip(myShip);
        repair.setDamage(-0.02f);
        effections.add(repair);
    }
    /**
     * Advances WaitMessageStack.nowStep through 1, 3, 4, 18 and 19 of 20 as loading proceeds. The
     * map and viewport must exist before initUI, and initUI before myshipInit, which needs
     * mapLayer. gameStart leaves wave at 0 and enemySize at 0, so the first doTick loads
     * "stage1_1".
     */
    public void doStart(){
    	WaitMessageStack.maxStep=20;
    	WaitMessageStack.nowStep=0;
    	fxSystem = new FXSystem();
    	enemyShips.clear();   	
    	viewPort = new ViewPort();
    	viewPort.setViewWidth(Gfx.width);
    	viewPort.setViewHeight(Gfx.height);
    	
    	mapFacade = GFactory.getElement("starMap1");
        WaitMessageStack.nowStep=1;
        CheckScript.init();
        WaitMessageStack.nowStep=3;
        drawResources=true;
    	resources=500;
    	
    	WaitMessageStack.nowStep=4;
    	initFactory();
    	WaitMessageStack.nowStep=18;
    	initUI();
    	WaitMessageStack.nowStep=19;
    	gameStart();
    	
    	myshipInit();
    	stageFactory.buffer.clear();
        TouchEventDispatcher.isMultiTouch = true;  
    }
    
    /**
     * Clears the static references so they do not carry over into a later session.
     */
    public void doShutdown(){
        myShipSite = null;
        myShipweapon = null;
        enemyShips.clear();
    }

    /**
     * Opens the pause menu through its toggle, so play halts the same way a tap would, and pauses
     * the music.
     */
    public void doPause(){
        if(!menuButton.isToggled()){
            menuButton.doToggle();
        }
        if(mediaPlayer.isPlaying()){
        	mediaPlayer.pause();
        }
    }
    
    /**
     * Restarts only the music; a menu opened by doPause stays open until the player closes it.
     */
    public void doResume(){
    	if(mediaPlayer!=null){
        	if(!mediaPlayer.isPlaying()){
        		mediaPlayer.start();
        	    mediaPlayer.setLooping(true);
        	}
        }
    }
    
    /**
     * Moves each bullet, then tests hits. The player's bullets are tested against enemyShips only,
     * and any other side's bullets against myShip only. On each hit, every effection builder of
     * the bullet's weapon is built on the hit ship before bullet.hit is called.
     */
    private class BulletController implements Entity.IEntityListener{
    	public void onDispose(Entity entity) {
		}
    	
		public void onMove(Entity entity, BaseMover mover) {
			Bullet bullet = (Bullet) entity;
			
			mover.moveAhead();
			
			// 检查子弹与敌方或我方飞船碰撞
			if(bullet.getPlayer() == myPlayer){
		        for(int i = 0; i < enemyShips.size(); i++){
		            Entity e = enemyShips.get(i);
		            
		            if(e != entity && e instanceof Ship){
		            	if(e.getPlayer() == bullet.getPlayer()){
		            		continue;
		            	}
		            	
		                Ship ship = (Ship)e;

		                if(ship.hitCheck(bullet)){
		        			for(int j = 0; j < bullet.getWeapon().getEffectionBuilders().size(); j++){
		        				Effection.Builder<?> effectionBuilder = 
		        					bullet.getWeapon().getEffectionBuilders().get(j);
		        				Effection e1 = effectionBuilder.build();
		        				e1.setShip(ship);
		        				effections.add(e1);
		        			}
		        			
		        			bullet.hit(ship);
		                }
		            }
		              
		           }
			}
			else if(myShip.getPlayer() != bullet.getPlayer()){
					if(myShip.hitCheck(bullet)){
					for(int i = 0; i < bullet.getWeapon().getEffectionBuilders().size(); i++){
						Effection.Builder<?> effectionBuilder = 
							bullet.getWeapon().getEffectionBuilders().get(i);
						Effection e1 = effectionBuilder.build();
						e1.setShip(myShip);
						effections.add(e1);
					}
			
					bullet.hit(myShip);	
				}
			}
		}
    }

	/**
	 * Called by every weapon this model listens to; the new bullet is queued in entityToAdd, so it
	 * joins entities only at the end of the next entityTick.
	 */
	@Override
	public void onFire(Weapon weapon) {
		Bullet bullet = weapon.fire();
		
		entityToAdd.add(bullet);
	}
	
	/**
	 * Items are not moved here; each move callback only tests contact with the player's ship. On
	 * contact, the item's effections are applied to that ship, the item is disposed and 50
	 * resources are added.
	 */
	private class ItemController implements Entity.IEntityListener{
		public void onDispose(Entity entity){
			FX fx = entity.buildDisposeFX();
			fx.isAbs = false;
			fxSystem.addFX(fx);
		}
		
		public void onMove(Entity entity, BaseMover mover) {
			Item item = (Item) entity;
			
			if(item.hitCheck(myShip)){
				for(int i = 0; i < item.getEffectionBuilders().size(); i++){
					Effection.Builder<?> effectionBuilder = 
						item.getEffectionBuilders().get(i);
					
					
					Effection e1 = effectionBuilder.build();
					e1.setShip(myShip);
					effections.add(e1);
				}
				
				item.dispose();
				resources+=50;
			}
		}
		
	}
	
	/**
	 * Ships move straight ahead on their mover, their disposal shows an effect on the map, and
	 * each pilot that asks is shown only the player's ship.
	 */
	private class ShipController implements Entity.IEntityListener, Ship.IShipListener{
		public void onDispose(Entity entity){
			FX fx = entity.buildDisposeFX();
			fx.isAbs = false;
			fxSystem.addFX(fx);
		}
		
		@Override
		public void onMove(Entity entity, BaseMover mover) {
			mover.moveAhead();
		}

		@Override
		public void visitPilot(Pilot pilot) {
			pilot.startVisitShip();
			pilot.visitShip(myShip);
			pilot.endVisitShip();
		}

	}
	
	/**
	 * Spawns the ship 20 units outside the map edge nearest the point (x, y), facing inward, then
	 * gives it a MoveOrder to that point with offset 50. The order is also added as an effection
	 * so effectionTick drives it. On a 1600×1000 map, the point (100, 500) is 100 from the left
	 * edge and 500 from the top or bottom, so the ship appears at (-20, 500) at angle 0.
	 */
	private Ship deployEnemyShip(float x, float y, String shipName){
		Ship ship = shipFactory.getBuilder(shipName).build();
		
		ship.setPlayer(enemyPlayer);
		ship.getPilot().setEffections(effections);
		
		if(MathLib.min(x, mapFacade.getWidth() - x) < MathLib.min(y, mapFacade.getHeight() - y)){
			if(x < 400){
				ship.getSite().setLocation(-20, y);
				ship.getSite().setAngle(0);
			}else{
				ship.getSite().setLocation(mapFacade.getWidth() + 20, y);
				ship.getSite().setAngle(180);
			}
		}else{
			if(y < 400){
				ship.getSite().setLocation(x, -20);
				ship.getSite().setAngle(270);
			}else{
				ship.getSite().setLocation(x, mapFacade.getHeight() + 20);
				ship.getSite().setAngle(90);
			}
			
		}
		addShip(ship);		
		MoveOrder o = new MoveOrder();
		o.setX(x);
		o.setY(y);
		o.setOffset(50);
		o.setShip(ship);
		ship.setMoveOrder(o);
		addEffection(o);

		return ship;
	}
	
	

	/**
	 * Cost doubles from "ship1" (10) to "ship5" (160); any other name costs 0.
	 */
	public static int shipCost(String shipName){
		if("ship1".equals(shipName)){
			return 10;
		}else
		if("ship2".equals(shipName)){
			return 20;
		}else
		if("ship3".equals(shipName)){
			return 40;
		}else
		if("ship4".equals(shipName)){
			return 80;
		}else
		if("ship5".equals(shipName)){
			return 160;
		}else{
			return 0;
		}
	}

	/**
	 * Called with each frame; it always advances Gfx.totaltime but advances time only during play,
	 * so the game clock follows drawing rather than doTick. HP, boss HP and kills are copied into
	 * a BullInfoCopy added to the frame.
	 */
	public void drawInfo(Frame frame) {
    	BullInfoCopy gfxCopy=new BullInfoCopy();
    	
    	Gfx.totaltime+=1;
    	if(Gfx.gameStart&&!timePause){
        	time += 1;
        }

    	if(isBoss)
    	{
    		gfxCopy.drawBossHp=true;
    		gfxCopy.bossHp=bossShip.getHp();
    		gfxCopy.bossMaxHp=bossShip.getMaxHp();
    	}
    	
    	
        if(myShip!=null){
        	gfxCopy.maxHp = myShip.getMaxHp();
        	gfxCopy.hp = myShip.getHp();
        }
        gfxCopy.kill = kill;
        
    	frame.add(gfxCopy);
    }
    
    private void waveTick(){
    	if(enemySize==0){
    		wave();
    	}
	}
    
    /**
     * Resets the session counters; wave starts at 0 because wave() increments it before loading.
     */
    private void gameStart(){
        drawScore = true;
        Gfx.gameStart = true;
        drawvicinfo = false;
        gameStartTime = Gfx.totaltime;
        time = 0;
        checkPoint = 0;
        wave = 0;
    }
    
    private void gameOver(){
        drawScore = false;
        waveTime=0;
        drawvicinfo = false;
        Gfx.gameStart = false;
    }
    
    /**
     * Picks a point 100 units inside the map in the quadrant opposite the player. On a 1600×1000
     * map, a player at (300, 800) gives (1500, 100).
     */
    private Point getEnemyDeployLocation(){
    	Point result = new Point();
    	Point p = myShip.getSite().getGlobal();
    	
    	if(p.getX() < mapFacade.getWidth()/2){
    		result.setX(mapFacade.getWidth() - 100);
    	}else{
    		result.setX(100);
    	}
    	
    	if(p.getY() < mapFacade.getHeight()/2){
    		result.setY(mapFacade.getHeight() - 100);
    	}else{
    		result.setY(100);
    	}
    	
    	return result;
    }
}
