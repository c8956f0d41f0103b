/*
 * Runs a scripted tutorial that turns into a short wave battle on one star map. Per frame,
 * drawInfo steps the tutorial counter flow and, from step 10, the tick clock and battle HUD; per
 * tick, doTick moves ships and bullets and runs effects, and once flow passes 13 it also judges
 * victory and spawns enemy waves from stage XML. Ships and bullets share one entity list that
 * changes only after each pass over it: deaths and weapon fire are queued in side lists, and new
 * effects are queued the same way. Map taps, buttons and drag-to-deploy callbacks feed orders,
 * spending and tutorial progress back into these shared fields.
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
import com.velverel.GalaxyCraftCnLite.dao.GalaxyDao;
import com.velverel.GalaxyCraftCnLite.device.Device;
import com.velverel.GalaxyCraftCnLite.device.Engine;
import com.velverel.GalaxyCraftCnLite.device.invoker.ChargeInvoker;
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
import dorvezo.pulsar.gfx.gelement.FlyAnimate;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.gfx.gelement.Image;
import dorvezo.pulsar.gfx.gelementCopy.BattleInfoCopy;
import dorvezo.pulsar.model.Model;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.mover.BaseMover;
import dorvezo.pulsar.model.common.part.LinePart;
import dorvezo.pulsar.model.common.part.RoundPart;
import dorvezo.pulsar.stage.Stage;
import dorvezo.pulsar.ui.BattleScrollMask;
import dorvezo.pulsar.ui.Button;
import dorvezo.pulsar.ui.CheckMenu;
import dorvezo.pulsar.ui.DeployButton;
import dorvezo.pulsar.ui.ImageViewer;
import dorvezo.pulsar.ui.Layer;
import dorvezo.pulsar.ui.Menu;
import dorvezo.pulsar.ui.MiniViewer;
import dorvezo.pulsar.ui.ScrollMask;

/**
 * @Description： 新手教学模块
 **/
public class NewbieModel extends Model implements Weapon.IWeaponListener {

    // ---------------- UI组件 ----------------

    private ScrollMask scrollMask;              // 地图区域滚动遮罩
    private MiniViewer miniViewer;              // 迷你地图视图

    /**
     * Left with run set to false at the end of initUI until tutorial step 2 sets it true. Toggling
     * it at step 3 advances the tutorial, and map taps issue move orders only while it is toggled.
     */
    private Button menuButton;                  // 菜单按钮
    private Button returnButton;                // 返回主菜单按钮
    private Button moveButton;                  // 移动按钮
    private Layer mapLayer;                     // 地图层

    /**
     * All three use the same image, and clicking any of them closes checkMenu and opens nextMenu.
     * check() makes the up and down facades of each visible.
     */
    private Button goldMedal, silverMedal, bronzeMedal;              // 奖励按钮（金、银、铜）

    /**
     * A single element that drawInfo renders three times per frame at three x positions while
     * checkMenu is not running. Its half zoom is set once in initUI.
     */
    private GElement goldMedalFacade;                 // 金牌贴图
    /**
     * Its width and height are the map bounds used to cull bullets, to pick spawn edges and to
     * place enemy corners. doStart loads it before initUI, which sizes the scroll mask, minimap
     * and layer from it.
     */
    private GElement mapFacade;                 // 地图背景贴图

    public CheckMenu checkMenu;                 // 奖励结算菜单
    public CheckMenu nextMenu;                  // 下一关菜单
    /**
     * Started from doTick on each tick in which life is zero or below, with its message text added
     * at the same time.
     */
    private CheckMenu vicMenu;                  // 训练失败菜单
    /**
     * Reused for every tutorial page and for the graduation notice. flowTick and checkSure rewrite
     * its rows, and cancelButton either pages it or closes it.
     */
    private CheckMenu missionMenu;              // 任务菜单
    private Menu menu;                          // 通用菜单

    /**
     * Shown as a shrinking marker at each move target. The map tap listener sets it alive, and
     * animateMovePoint hides it again when its countdown ends.
     */
    public Image movepoint;                     // 移动点图标

    private FXSystem fxSystem;                  // 特效系统

    private ViewPort viewPort;                  // 视口

    /**
     * Created and started in initUI, paused by doPause, restarted by doResume, and released by
     * both buttons that return to the main menu.
     */
    MediaPlayer mediaPlayer;                    // 背景音乐播放器

    // ---------------- 游戏数据 ----------------

    Ship targetShip;                            // 敌方进攻的目标飞船（我方）

    /**
     * Rebuilt by wave() from the stage XML named after the current wave number, then read as a
     * GStage.
     */
    private Stage stage;                        // 当前波次使用的 Stage
    /**
     * Created in initFactory. wave() clears its buffer after each build.
     */
    private XMLFactory<Stage.Builder<?>> stageFactory;  // Stage 工厂

    /** 波次信息 */
    public int wave = 0;                        // 当前波次

    /** 游戏经过的帧数 */
    public long time;                            // 当前游戏时间

    /** 游戏剩余资源 */
    public long resources = 1000;                // 当前可用资源

    /**
     * Builds ships by name for both the player and the enemy. It is set in initFactory, so ships
     * can be deployed only after doStart has run.
     */
    private IFactory<Ship.Builder> shipFactory;  // 飞船工厂

    /**
     * Both players serve only as identities: ownership checks compare these references, so a
     * ship's side is whichever of the two objects it holds.
     */
    private Player myPlayer;                    // 玩家（自己）
    private Player enemyPlayer;                 // 电脑（敌人）

    /**
     * Filled only by addShip, and emptied by removeShip, doStart and doShutdown. Target selection,
     * hit tests, pilot visits, move orders and the tutorial checks all read it.
     */
    public List<Ship> myShips = new ArrayList<Ship>();  // 玩家飞船列表
    public List<Ship> enemyShips = new ArrayList<Ship>(); // 敌方飞船列表

    /**
     * The master list that entityTick ticks in order. addEntity also places each entity on map
     * layer 1. Nothing may add to or remove from it while entityTick loops, which is why the two
     * queues below exist.
     */
    private List<Entity> entities = new ArrayList<Entity>();         // 所有实体
    /**
     * Filled during the entityTick loop with entities found dead, then drained after the loop
     * through removeShip or removeBullet.
     */
    private List<Entity> entityToRemove = new ArrayList<Entity>();   // 待移除实体
    /**
     * Filled by onFire while ships tick and drained at the end of entityTick, so a bullet fired in
     * one tick first moves in the next.
     */
    private List<Entity> entityToAdd = new ArrayList<Entity>();      // 待添加实体

    /**
     * Ticked by effectionTick. BulletController and addEffection append to it directly, and both
     * run outside effectionTick's loop.
     */
    private List<Effection> effections = new ArrayList<Effection>(); // 效果列表
    private List<Effection> effectionToRemove = new ArrayList<Effection>(); // 待移除效果
    /**
     * Handed to the formation strategy and to every pilot, which queue effects here. effectionTick
     * moves them into effections after its own loop, so they start ticking on the following tick.
     */
    private List<Effection> effectionToAdd = new ArrayList<Effection>();     // 待添加效果

    /**
     * Receives both the player's move orders from map taps and the enemy regroup orders from
     * entityTick. It is built on effectionToAdd, so any effects it creates are queued rather than
     * added mid-loop.
     */
    private Formation currentFormation = new FreeFormationOrder(effectionToAdd); // 队形策略

    /**
     * Kept in step with entities by addBullet and removeBullet.
     */
    private List<Bullet> bullets = new ArrayList<Bullet>();           // 子弹列表

    /**
     * Both controllers are inner classes, so they read this model's ship lists, effect list and FX
     * system directly.
     */
    private BulletController bulletController = new BulletController(); // 子弹逻辑控制器
    private ShipController shipController = new ShipController();       // 飞船逻辑控制器

    /**
     * Set by check() and cleared when a new wave starts. waveTick calls check() only while this is
     * false, so each qualifying wave is scored once.
     */
    private boolean ischeck = false;            // 本波是否已结算

    // ---------------- 新手引导相关 ----------------

    /**
     * 教学步骤：0-13 为各个步骤
     */
    private int flow = 0;
    /**
     * Reference view position for the scroll steps. Step 7 keeps it fixed until the player
     * succeeds, while step 9 refreshes it on every call.
     */
    private float orgViewX, orgViewY;  // 视图原始坐标，用于移动检测

    public boolean drawScore = false;           // 是否绘制分数
    public boolean drawResources = false;       // 是否绘制资源
    /**
     * Recomputed on each battle tick by victoryTick. It is true when the last entity pass saw an
     * enemy ship but no ship of ours, and drawInfo then drains life.
     */
    public boolean drawvicinfo = false;         // 是否绘制胜利信息
    /**
     * True when the last entity pass saw no enemy ship at all. drawInfo then fast-forwards the
     * wave clock.
     */
    public boolean drawenemyvicinfo = false;    // 是否绘制敌方胜利信息

    /**
     * Loses one point every 33 ticks while drawvicinfo holds. On reaching zero it is pinned to
     * -101, and doTick then shows the failure menu.
     */
    public int life = 20;                       // 玩家生命值

    /**
     * Map coordinates of the latest move target, stored as {x, y}, around which the marker
     * shrinks.
     */
    public float[] preloc;                      // 目标移动位置点
    public boolean bMovePoint = false;          // 是否正在显示移动点动画
    /**
     * Counts down to -1 while the marker plays. It starts at 40 but is reset to the animation
     * length of 25 after each run, so only the first marker lasts longer (41 calls instead of 26).
     */
    public float step = 40;                     // 移动点动画步进

    public boolean mission = false;             // 是否处于任务状态

    public long checktime = 0;

    private boolean haveOrder = false;          // 是否有待下达的队形命令
    private boolean haveTarget = false;         // 是否锁定了目标

    public long gameStartTime = 0;              // 游戏开始时间

    public long lastResourcesSpent = -1;

    /**
     * Raised by each paid deploy and set back to zero when nextMenu's confirm button resumes play.
     * Those resets do not restore resources itself.
     */
    public long resourcesSpent = 0;                    // 本关中累计的资源使用量

    public int level = 0;                       // 当前关卡等级
    public int gold = 0;

    /**
     * 游戏上一次的时间
     */
    private long lastTime = 0;                  // 时间辅助变量
    /**
     * The value of time when the current wave began. Both the wave length test and the HUD
     * countdown are measured from it.
     */
    public long waveTime;                        // 当前波开始时间

    // =========================================================
    //                   飞船/子弹 管理
    // =========================================================

    /**
     * 添加飞船
     *
     * @param ship 飞船对象
     */
    private void addShip(Ship ship) {
        // Sends the ship's movement, disposal and pilot hooks to shipController. It also makes
        // this model a listener of every weapon in an occupied slot, so weapon fire becomes queued
        // bullets through onFire.
        ship.addEntityListener(shipController);
        ship.addShipListener(shipController);
        for (int i = 0; i < ship.getSlots().size(); i++) {
            Slot slot = ship.getSlots().get(i);
            if (slot.isEmpty()) {
                continue;
            }
            Device device = slot.getDevice();
            if (device instanceof Weapon) {
                ((Weapon) device).addWeaponListener(this);
            }
        }
        // A ship owned by neither player still joins entities and the map layer, but neither side
        // list.
        if (ship.getPlayer() == myPlayer) {
            myShips.add(ship);
        } else if (ship.getPlayer() == enemyPlayer) {
            enemyShips.add(ship);
        }
        addEntity(ship);
    }

    /**
     * 移除飞船
     *
     * @param ship 飞船对象
     */
    private void removeShip(Ship ship) {
        // Undoes each registration made in addShip, so a removed ship no longer reaches the
        // controllers or queues bullets here.
        ship.removeEntityListener(shipController);
        ship.removeShipListener(shipController);
        for (int i = 0; i < ship.getSlots().size(); i++) {
            Slot slot = ship.getSlots().get(i);
            if (slot.isEmpty()) {
                continue;
            }
            Device device = slot.getDevice();
            if (device instanceof Weapon) {
                ((Weapon) device).removeWeaponListener(this);
            }
        }
        // Any ship not owned by us counts as a destroyed enemy and credits twice its weight,
        // truncated to a long. For example, a weight of 15 adds 30 resources.
        if (ship.player != myPlayer) {
            resources = (long) (resources + ship.getWeight() * 2f);
            // 资源奖励特效
            FlyAnimate rIcon = new FlyAnimate();
            GElementFX rIconFX = new GElementFX(rIcon);
            // The yellow label is placed at the wreck's map position, lasts 30 frames, fades out
            // and plays once.
            rIcon.setTime(30);
            rIcon.bFade = true;
            rIcon.setColor(255,255,0);
            rIcon.setParam("　+" + ship.getWeight(), 35);
            rIcon.getSite().setX(ship.getSite().getX());
            rIcon.getSite().setY(ship.getSite().getY());
            rIcon.setRepeat(1);
            rIcon.setVisible(true);
            rIcon.setAlive(true);
            fxSystem.addFX(rIconFX);
            enemyShips.remove(ship);
        } else {
            myShips.remove(ship);
        }

        removeEntity(ship);
    }

    /**
     * 添加子弹
     *
     * @param bullet 子弹对象
     */
    private void addBullet(Bullet bullet) {
        // bulletController moves each bullet and tests it against the opposing side's ship list.
        bullet.addEntityListener(bulletController);
        bullets.add(bullet);
        addEntity(bullet);
    }

    /**
     * 移除子弹
     *
     * @param bullet 子弹对象
     */
    private void removeBullet(Bullet bullet) {
        bullet.removeEntityListener(bulletController);
        bullets.remove(bullet);
        removeEntity(bullet);
    }

    /**
     * 将 Entity 添加到 Entity 列表和地图图层
     *
     * @param entity 实体
     */
    private void addEntity(Entity entity) {
        entities.add(entity);
        mapLayer.addToLayer(entity, 1);
    }

    /**
     * 将 Entity 从列表和图层移除
     *
     * @param entity 实体
     */
    private void removeEntity(Entity entity) {
        // The entity is taken off the list and the layer before it goes back to its pool, so a
        // pooled object that is handed out again is no longer held here.
        entities.remove(entity);
        mapLayer.removeFromLayer(entity, 1);

        // 如果是子弹，归还到对象池
        if (entity instanceof ProjectileBullet) {
            IEntityPool.getInstance().returnProjectileBullet((ProjectileBullet) entity);
        }
        if (entity instanceof Missile) {
            IEntityPool.getInstance().returnMissile((Missile) entity);
        }
    }

    /**
     * Appends at once instead of through effectionToAdd. The deploy paths call it outside
     * effectionTick's loop.
     */
    public void addEffection(Effection effection) {
        effections.add(effection);
    }

    // =========================================================
    //                         更新逻辑
    // =========================================================

    @Override
    public void doTick() {
        // Entities move before effects, so damage or speed effects that this tick's hits add
        // straight to effections are ticked within this same call. victoryTick has to follow
        // entityTick because it reads the victory flags that the pass has just set.
        entityTick();               // 实体逻辑
        effectionTick();            // 效果逻辑
        fxSystem.tick();
        // Battle rules start only after the tutorial counter passes 13. Before that no waves
        // spawn, the victory flags are not judged, and so life never drains.
        if (flow > 13) {            // 教学完成后的战斗阶段
            victoryTick();         // 胜负判定
            waveTick();            // 波次逻辑
        }

        if (bMovePoint) {          // 移动点动画
            animateMovePoint(25);
        }

        // message.what 1 here is the same value the menu button posts when it pauses play.
        if (life <= 0) {
            vicMenu.addText("para", "训练失败，再接再厉！", new float[]{150f, 90f}, 25f);
            vicMenu.start();
            message = new Message();
            message.what = 1;
        }
    }

    // =========================================================
    //                         教学流程
    // =========================================================

    private void flowTick() {

        /**
         * 0号任务，指引玩家拖动飞船部署到地图
         */
        if (flow == 0) {

            // Steps 0, 2, 4, 6 and 8 each post one repeating white hint near the bottom of the
            // view and advance at once, and the step after each waits for the player. Steps 3 and
            // 5 have no branch here: the MOVE button's toggle listener and the map tap listener
            // advance them. drawInfo calls this once per frame while flow is at most 13.
            FlyAnimate rIcon = new FlyAnimate();
            GElementFX rIconFX = new GElementFX(rIcon);
            rIcon.setTime(35);
            rIcon.bFade = true;
            rIcon.setColor(255,255,255);
            rIcon.setParam("拖动右边飞船到地图中央", 30);
            // Gfx.width / 10 * 4 puts the hint about 40% across the screen and 100 pixels above
            // the bottom, fixed to the screen rather than to the map.
            rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height - 100, viewPort);
            // A repeat of -1 keeps the hint cycling until a later fxSystem.clear() call, made when
            // the player completes the step.
            rIcon.setRepeat(-1);
            rIcon.setVisible(true);
            rIcon.setAlive(true);
            fxSystem.addFX(rIconFX);
            flow++;

        } else
            /**
             * 1号任务，等待玩家部署飞船
             */
            if (flow == 1) {

                // Step 1 waits for our first deployed ship; the clear also drops the drag hint.
                if (myShips.size() > 0) {
                    flow++;
                    fxSystem.clear();
                }

            } else
                /**
                 * 2号任务，指引玩家点击MOVE键
                 */
                if (flow == 2) {
                    // Makes the MOVE button usable; initUI left its run flag false.
                    moveButton.run = true;

                    FlyAnimate rIcon = new FlyAnimate();
                    GElementFX rIconFX = new GElementFX(rIcon);
                    rIcon.setTime(35);
                    rIcon.bFade = true;
                    rIcon.setColor(255,255,255);
                    rIcon.setParam("点击左下方的MOVE键", 25);
                    rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height - 100, viewPort);
                    rIcon.setRepeat(-1);
                    rIcon.setVisible(true);
                    rIcon.setAlive(true);
                    fxSystem.addFX(rIconFX);
                    flow++;
                } else

                    if (flow == 4) {
                        FlyAnimate rIcon = new FlyAnimate();
                        GElementFX rIconFX = new GElementFX(rIcon);
                        rIcon.setTime(35);
                        rIcon.bFade = true;
                        rIcon.setColor(255,255,255);
                        rIcon.setParam("点击屏幕移动飞船", 25);
                        rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height - 100, viewPort);
                        rIcon.setRepeat(-1);
                        rIcon.setVisible(true);
                        rIcon.setAlive(true);
                        fxSystem.addFX(rIconFX);
                        flow++;
                    } else
                        /**
                         * 6号任务，指引玩家滑动屏幕移动焦点
                         */
                        if (flow == 6) {

                            FlyAnimate rIcon = new FlyAnimate();
                            GElementFX rIconFX = new GElementFX(rIcon);
                            rIcon.setTime(35);
                            rIcon.bFade = true;
                            rIcon.setColor(255,255,255);
                            rIcon.setParam("滑动屏幕来移动焦点", 25);
                            rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height - 100, viewPort);
                            rIcon.setRepeat(-1);
                            rIcon.setVisible(true);
                            rIcon.setAlive(true);
                            fxSystem.addFX(rIconFX);
                            flow++;
                            // Captures the view origin so that step 7 can measure how far the
                            // player scrolls.
                            orgViewX = viewPort.getViewX();
                            orgViewY = viewPort.getViewY();

                        } else

                            if (flow == 7) {
                                // The origin is not reset until success, so drags add up. For
                                // example, two scrolls of 30 along one axis give 60 and pass the
                                // 50 threshold.
                                if (MathLib.distance(orgViewX, orgViewY, viewPort.getViewX(), viewPort.getViewY()) > 50)
                                {
                                    flow++;
                                    fxSystem.clear();
                                    orgViewX = viewPort.getViewX();
                                    orgViewY = viewPort.getViewY();

                                }
                            } else
                                /**
                                 * 8号任务，指引玩家拖动小地图移动焦点
                                 */
                                if (flow == 8) {

                                    FlyAnimate rIcon = new FlyAnimate();
                                    GElementFX rIconFX = new GElementFX(rIcon);
                                    rIcon.setTime(35);
                                    rIcon.bFade = true;
                                    rIcon.setColor(255,255,255);
                                    rIcon.setParam("拖动右上角的小地图来移动焦点", 25);
                                    rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height - 100, viewPort);
                                    rIcon.setRepeat(-1);
                                    rIcon.setVisible(true);
                                    rIcon.setAlive(true);
                                    fxSystem.addFX(rIconFX);
                                    flow++;
                                    orgViewX = viewPort.getViewX();
                                    orgViewY = viewPort.getViewY();

                                } else

                                    if (flow == 9) {
                                        // Unlike step 7, the origin below is refreshed on every
                                        // call whether or not this test passes. The view therefore
                                        // has to move more than 60 units between two consecutive
                                        // frames; gradual scrolling does not count.
                                        if (MathLib.distance(orgViewX, orgViewY, viewPort.getViewX(), viewPort.getViewY()) > 60)
                                        {
                                            flow++;
                                            fxSystem.clear();
                                        }

                                        orgViewX = viewPort.getViewX();
                                        orgViewY = viewPort.getViewY();
                                    } else

                                        /**
                                         * 10号任务，说明作战信息与小地图的使用方法
                                         */
                                        if (flow == 10) {
                                            // This runs on every frame while flow is 10,
                                            // restarting the menu and rewriting its rows. A
                                            // cancelButton click moves flow to 11, and the menu is
                                            // then left open to show the second page.
                                            missionMenu.start();
                                            missionMenu.changeText("title", "基本训练　完成", 30f);
                                            missionMenu.changeText("row1", "　　兄弟，别高兴的太早！马上", 20f);
                                            missionMenu.changeText("row2", "进入作战训练。看着屏幕的上方", 20f);
                                            missionMenu.changeText("row3", "这里是你的作战信息，下一波表", 20f);
                                            missionMenu.changeText("row4", "示敌人的进攻倒计时，资源代表", 20f);
                                            missionMenu.changeText("row5", "你还能够派遣多少飞船。右上角", 20f);
                                        } else {
                                            if (flow == 11) {
                                                // Second page. Another cancelButton click moves flow
                                                // to 12 and closes the menu.
                                                missionMenu.changeText("row1", "小地图会显示地方双方的飞船，", 20f);
                                                missionMenu.changeText("row2", "你也可以拉动小地图，快速聚焦", 20f);
                                                missionMenu.changeText("row3", "战场，我会模拟几只外星飞船向", 20f);
                                                missionMenu.changeText("row4", "你进攻不要手下留情，指挥你的", 20f);
                                                missionMenu.changeText("row5", "飞船进行迎头痛击！　　　　　", 20f);
                                            } else
                                                if (flow == 12) {

                                                    // Spawns five practice enemies 30 units apart along
                                                    // a diagonal from half the screen size.
                                                    // deployEnemyShip takes these values as map
                                                    // coordinates, without adding the view offset.
                                                    for (int i = 0; i < 5; i++) {
                                                        deployEnemyShip(Gfx.width / 2 + i * 30, Gfx.height / 2 + i * 30,
                                                                "enemyship1");
                                                    }
                                                    flow++;
                                                } else
                                                    if (flow == 13) {
                                                        // Step 13 waits until every enemy is destroyed. It
                                                        // then shows the wrap-up page and adds a deploy
                                                        // button for ship3, placed 80 pixels above the ship1
                                                        // button (height - 135 against height - 55).
                                                        if (enemyShips.size() == 0) {
                                                            missionMenu.start();
                                                            missionMenu.changeText("title", "作战训练　完成", 30f);
                                                            missionMenu.changeText("row1", "　　干得不错！敌方飞船爆炸时", 20f);
                                                            missionMenu.changeText("row2", "显示的数字表示击毁此飞船得到", 20f);
                                                            missionMenu.changeText("row3", "的资源，而评分则与你消耗的资", 20f);
                                                            missionMenu.changeText("row4", "源相关。进入模拟实战之前，我", 20f);
                                                            missionMenu.changeText("row5", "会派遣中型飞船支援你　　　　", 20f);
                                                            // The loop body runs once, with i equal to 2, which
                                                            // gives the name ship3 and a cost of 40 through
                                                            // deployCostShip.
                                                            for (int i = 2; i < 3; i++) {
                                                                DeployButton deployShip1 = new DeployButton("ship" + (i + 1),"ship" + (i + 1) + "shadow");
                                                                deployShip1.setSize(50, 50);
                                                                deployShip1.setLocation(Gfx.width - Gfx.width / 10 - 25,
                                                                        Gfx.height - (i * 40 + 5) - 50);
                                                                deployShip1.setShipName("ship" + (i + 1));
                                                                deployShip1.deployShip(new DeployButton.IDeployShipListener() {
                                                                    @Override
                                                                    public void onDeployShip(float x, float y, String shipName) {
                                                                        deployCostShip(x, y, shipName);
                                                                    }
                                                                });
                                                                addUIItem(deployShip1);
                                                            }
                                                            // Moving to 14 stops the flowTick calls from
                                                            // drawInfo and lets doTick start victory and wave
                                                            // handling.
                                                            flow++;
                                                        }
                                                    }
        }
    }

    // =========================================================
    //                      胜负与波次管理
    // =========================================================

    /**
     * 移动点动画逻辑
     *
     * @param time0 动画总步数
     */
    private void animateMovePoint(float time0) {
        // Each call shrinks the marker from zoom step/time0 toward zero by one step and moves its
        // corner up and left by zoom times 12.5 from preloc. With time0 25, step 25 gives zoom 1
        // with the corner 12.5 units up and left of preloc, and step 0 gives zoom 0 at preloc.
        // Once step is negative, the marker is hidden and step is reset to time0.
        if (step >= 0) {
            movepoint.setZoomY(step / time0);
            movepoint.setZoomX(step / time0);
            movepoint.getSite().setLocation(preloc[0] - step / time0 * 12.5f, preloc[1] - step / time0 * 12.5f);
            step--;
        } else {
            step = time0;
            movepoint.setAlive(false);
            bMovePoint = false;
        }
    }

    /**
     * 执行一波敌方生成逻辑（从 Stage 配置）
     */
    public void wave() {
        // Stage files are looked up by wave number, so wave 1 reads newbie/stage1. The cast to
        // GStage below depends on this factory producing GStage objects.
        stage = stageFactory.getBuilder("newbie/stage" + wave).build();
        FlyAnimate rIcon = new FlyAnimate();
        GElementFX rIconFX = new GElementFX(rIcon);
        rIcon.setTime(20);
        rIcon.bFade = true;
        String sb = "　　　　Warning";
        rIcon.setColor(255,0,0);
        rIcon.fixOnScreen(Gfx.width / 10 * 4, Gfx.height / 2, viewPort);
        rIcon.setRepeat(3);
        rIcon.setVisible(true);
        rIcon.setAlive(true);
        // Every group in this wave starts from one corner, the one opposite our first ship.
        Point result = getEnemyDeployLocation();
        GStage gStage = ((GStage) stage);
        // Each object key maps to a ship name, and the script entry under the same key holds the
        // count as a decimal string; parseInt throws if it is not numeric. A count of 3 places
        // ships at the corner, then 50 and 100 units further along both axes.
        for (String key : gStage.objectMap.keySet()) {
            if (key != null) {
                int j = Integer.parseInt(gStage.scriptMap.get(key));
                for (int i = 0; i < j; i++) {
                    deployEnemyShip(i * 50 + result.getX(), i * 50 + result.getY(), gStage.objectMap.get(key));
                }
            }
        }
        rIcon.setParam(sb, 50);
        fxSystem.addFX(rIconFX);
        // Cleared so that entityTick picks a fresh target from our ships on its next pass.
        targetShip = null;

        // Drops the factory's cached data once this wave's ships exist.
        stageFactory.clearBuffer();
    }

    /**
     * 计算敌人出现位置：位于玩家第一艘飞船所在象限的对角一侧
     */
    private Point getEnemyDeployLocation() {
        // Returns a point 100 units in from the two map edges opposite our first ship, or the map
        // centre when we have no ships. On a 1600 by 1200 map with the ship at (300, 900), x is
        // below 800 so x becomes 1500, and y is not below 600 so y becomes 100.
        Point result = new Point();
        if (myShips.size() > 0) {
            Point p = myShips.get(0).getSite().getGlobal();
            if (p.getX() < mapFacade.getWidth() / 2) {
                result.setX(mapFacade.getWidth() - 100);
            } else {
                result.setX(100);
            }

            if (p.getY() < mapFacade.getHeight() / 2) {
                result.setY(mapFacade.getHeight() - 100);
            } else {
                result.setY(100);
            }
        } else {
            result.setX(mapFacade.getWidth() / 2);
            result.setY(mapFacade.getHeight() / 2);
        }

        return result;
    }

    /**
     * 判定胜负
     */
    boolean victory = true;
    /**
     * entityTick raises each flag when it ticks a live ship of that side, and victoryTick lowers
     * both after reading them. The victory flag also limits target selection to the first of our
     * ships reached in each pass.
     */
    public boolean enemyVictory = true;

    /**
     * Because both flags start true, the first battle tick reports neither outcome. After that,
     * each tick reflects only the pass that just ran.
     */
    private void victoryTick() {
        if (!victory && enemyVictory) {
            drawvicinfo = true;
        } else {
            drawvicinfo = false;
        }

        victory = false;

        if (!enemyVictory) {
            drawenemyvicinfo = true;
        } else {
            drawenemyvicinfo = false;
        }

        enemyVictory = false;
    }

    // =========================================================
    //                   实体 AI / 移动逻辑
    // =========================================================
    ArrayList<Ship> formationShips = new ArrayList<Ship>();
    /**
     * A new Message is stored here with what 1 when play pauses or fails and 0 when it resumes.
     * This class only writes it.
     */
    public Message message = null;
    /**
     * Sum of the headings from each collected enemy toward targetShip. Dividing it by the count
     * gives the formation heading.
     */
    float sumAngle = 0;

    /**
     * 实体刷新逻辑：
     * 1. 更新存活实体并移除越界子弹
     * 2. 为敌方选定我方目标飞船
     * 3. 对敌方飞船下达队形命令，并处理待增删实体
     */
    private void entityTick() {
        // Enemy regrouping spans two ticks. In the pass that chooses targetShip, haveTarget is
        // true and enemies ticked after that point are collected. On the next call this non-empty
        // list sets haveOrder and clears haveTarget, and unless a target is chosen again during
        // that pass, the order is issued after the loop and the list is cleared.
        if (formationShips.size() > 0) {
            haveTarget = false;
            haveOrder = true;
        }

        // A bullet more than 100 units outside the map on either axis is killed here and then
        // removed below within the same call.
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = entities.get(i);
            if (entity instanceof Bullet) {
                if (entity.getSite().getX() > mapFacade.getWidth() + 100
                        || entity.getSite().getX() < -100) {
                    entity.setAlive(false);
                }
                if (entity.getSite().getY() > mapFacade.getHeight() + 100
                        || entity.getSite().getY() < -100) {
                    entity.setAlive(false);
                }
            }
            // Dead entities are queued rather than removed, so the index loop stays valid; they
            // are also not ticked.
            if (!entity.isAlive()) {
                entityToRemove.add(entity);
                continue;
            }
            entity.tick();

            // Only the first live ship of ours reached in a pass enters, because victory stays
            // true for the rest of the pass. That ship becomes the target when there is none, when
            // the old one is dead, or when time is a multiple of 100. At time 300, for example,
            // the target is picked again even if it is alive.
            if (entity instanceof Ship && entity.player == myPlayer && !victory) {
                victory = true;
                if (targetShip == null || !targetShip.isAlive() || time % (100) == 0) {
                    if (entity.isAlive()) {
                        targetShip = (Ship) entity;
                        haveTarget = true;
                    }
                }
            }

            // Every enemy ship sets enemyVictory. Only enemies ticked after a target pick in this
            // same pass join formationShips, each adding its heading toward the target to
            // sumAngle.
            if (entity instanceof Ship && entity.player == enemyPlayer) {
                enemyVictory = true;
                if (targetShip != null && targetShip.isAlive() && haveTarget) {
                    formationShips.add(((Ship) entity));
                    sumAngle += MathLib.angle(((Ship) entity).getSite().getX(),
                            ((Ship)entity).getSite().getY(),
                            targetShip.getSite().getX(),
                            targetShip.getSite().getY());
                }
            }
        }

        /* 队形 */
        if (haveOrder && !haveTarget) {
            // Three enemies with headings of 10, 20 and 60 degrees, for example, get a mean of 30.
            // The collected state is reset even when the target has died meanwhile, so that group
            // is dropped without an order.
            if (targetShip != null && targetShip.isAlive()) {
                setFormationOrder(formationShips, targetShip.getSite().getX(),
                        targetShip.getSite().getY(), sumAngle / formationShips.size());
            }
            formationShips.clear();
            sumAngle = 0;
            haveOrder = false;
        }

        // 移除失效实体
        for (int i = 0; i < entityToRemove.size(); i++) {
            Entity entity = entityToRemove.get(i);
            if (entity instanceof Ship) {
                removeShip((Ship) entity);
            } else if (entity instanceof Bullet) {
                removeBullet((Bullet) entity);
            }
        }
        entityToRemove.clear();

        // 添加新实体
        for (int i = 0; i < entityToAdd.size(); i++) {
            // Runs after removals. These are bullets queued by onFire during the pass; they join
            // entities now and tick for the first time on the next call.
            Entity entity = entityToAdd.get(i);
            if (entity instanceof Ship) {
                addShip((Ship) entity);
            } else if (entity instanceof Bullet) {
                addBullet((Bullet) entity);
            }
        }
        entityToAdd.clear();
    }

    /**
     * Applies the shared formation strategy to the given ships at a target point and heading.
     */
    private void setFormationOrder(ArrayList<Ship> ships, float x, float y, float angle) {
        currentFormation.onEffect(ships, x, y, angle);
    }

    /**
     * 逐个刷新 Effection 并移除已完成的 Effection
     */
    private void effectionTick() {
        // Completed effects are collected during the loop and removed after it, so indices stay
        // valid. A completed effect is not ticked on the call where it is found complete.
        for (int i = 0; i < effections.size(); i++) {
            Effection effection = effections.get(i);
            if (effection.isCompleted()) {
                effectionToRemove.add(effection);
            } else {
                effection.tick();
            }
        }
        for (int i = 0; i < effectionToRemove.size(); i++) {
            Effection effection = effectionToRemove.get(i);
            effections.remove(effection);
        }
        effectionToRemove.clear();
        // Effects queued by pilots or formations during this or earlier ticks join the live list
        // here and first tick on the next call.
        for (int i = 0; i < effectionToAdd.size(); i++) {
            Effection effection = effectionToAdd.get(i);
            addEffection(effection);
        }
        effectionToAdd.clear();
    }

    // =========================================================
    //                   初始化工厂与 UI
    // =========================================================

    /**
     * 初始化工厂，从 XML 读取配置
     */
    private void initFactory() {
        // Registers five XML-backed factories with FactoryManager under the keys shipHull, ship,
        // device, bullet and stage. Each one gets a resource path and the builder classes it is
        // constructed with. The ship and stage factories are also kept in fields for direct use
        // here.
        IFactory<Ship.ShipHullBuilder> shipHullFactory = new XMLFactory<Ship.ShipHullBuilder>(
                "/com/velverel/GalaxyCraftCnLite/xml/ship/hull", new Class<?>[] {
                Ship.ShipHullBuilder.class, RoundPart.Builder.class });
        FactoryManager.getInstance().addFactory("shipHull", shipHullFactory);

        shipFactory = new XMLFactory<Ship.Builder>(
                "/com/velverel/GalaxyCraftCnLite/xml/ship", new Class<?>[] {
                Ship.Builder.class });
        FactoryManager.getInstance().addFactory("ship", shipFactory);

        IFactory<Device.Builder<?>> deviceFactory = new XMLFactory<Device.Builder<?>>(
                "/com/velverel/GalaxyCraftCnLite/xml/device", new Class<?>[] {
                LaserWeapon.Builder.class, ChargeInvoker.Builder.class,
                Engine.Builder.class, ProjectileWeapon.Builder.class,
                MissileWeapon.Builder.class, Bullet.Builder.class,
                DamageEffection.Builder.class, SpeedEffection.Builder.class,
                LinePart.Builder.class, InvokeEffection.Builder.class,MineWeapon.Builder.class});
        FactoryManager.getInstance().addFactory("device", deviceFactory);

        IFactory<Bullet.Builder<?>> bulletFactory = new XMLFactory<Bullet.Builder<?>>(
                "/com/velverel/GalaxyCraftCnLite/xml/bullet", new Class<?>[] {
                ProjectileBullet.Builder.class });
        FactoryManager.getInstance().addFactory("bullet", bulletFactory);

        stageFactory = new XMLFactory<Stage.Builder<?>>(
                "/com/velverel/GalaxyCraftCnLite/xml/stage", new Class<?>[] {
                GStage.Builder.class, GScript.Builder.class });
        FactoryManager.getInstance().addFactory("stage", stageFactory);
    }

    /**
     * 初始化 UI 组件，包括地图、按钮、奖励菜单等
     */
    private void initUI() {
        // Assumes doStart has already created viewPort, fxSystem and mapFacade, since the
        // components below are sized from them or hold them.
        movepoint = (Image) GFactory.getElement("movepoint");

        // The background track loops from the start of the model.
        mediaPlayer = MediaPlayer.create(GalaxyCraftActivity.appContext, R.raw.newbie);
        mediaPlayer.start();
        mediaPlayer.setLooping(true);

        // 滚动遮罩
        scrollMask = new BattleScrollMask();
        // The scroll mask covers the left four fifths of the screen, matching the map layer and
        // view port width.
        scrollMask.setMapSize(mapFacade.getWidth(), mapFacade.getHeight());
        scrollMask.setViewPort(viewPort);
        scrollMask.setSize(Gfx.width * 4 / 5, Gfx.height);
        // A tap turns screen coordinates into map coordinates by adding the view offset. For
        // example, a tap at (100, 50) with the view at (400, 300) targets (500, 350).
        scrollMask.setListener(new ScrollMask.IScrollViewClickListener() {
            @Override
            public void onClick(float x, float y) {
                // A local sum, separate from the field of the same name used by entityTick.
                float sumAngle = 0;
                // 计算二维坐标 x,y，并转换到地图坐标
                float desX = (x + viewPort.getViewX());
                float desY = (y + viewPort.getViewY());

                // Taps do nothing unless MOVE is toggled. At step 5 the first such tap also
                // advances the tutorial.
                if (moveButton.isToggled()) {
                    ArrayList<Ship> ships = new ArrayList<Ship>();
                    if (flow == 5) {
                        flow++;
                        fxSystem.clear();
                    }

                    // Ownership is checked again, so only our ships receive the order.
                    for (int i = 0; i < myShips.size(); i++) {
                        Ship ship = myShips.get(i);
                        if (ship.getPlayer() == myPlayer) {
                            ships.add(ship);
                            sumAngle += MathLib.angle(ship.getSite().getX(), ship.getSite().getY(), desX, desY);
                        }
                    }

                    // All our ships share one formation order toward the tap, with their mean
                    // heading. Ships heading 30 and 90 degrees, for example, get 60.
                    currentFormation.onEffect(ships, desX, desY, sumAngle / ships.size());
                    GElementFX mp = new GElementFX(movepoint);
                    bMovePoint = true;
                    // Stored for animateMovePoint, which shrinks the marker around this point on
                    // each tick.
                    preloc = new float[] { desX, desY };
                    movepoint.setAlive(true);
                    fxSystem.addFX(mp);
                }
            }
        });

        // 小地图
        miniViewer = new MiniViewer(myShips, enemyShips);
        miniViewer.setMapSize(mapFacade.getWidth(), mapFacade.getHeight());
        // Scales a 182 by 182 minimap, offset 18 and 8, from a 216 by 670 reference panel to the
        // real right panel, which is a fifth of the screen wide.
        miniViewer.setSize(182 * (Gfx.width / 5 / 216f), 182 * (Gfx.height / 670f));
        miniViewer.setViewPort(viewPort);
        miniViewer.getSite().setLocation(
                Gfx.width / 5 * 4 + 18 * (Gfx.width / 5 / 216f),
                8 * (Gfx.height / 670f));

        // 地图图层
        mapLayer = new Layer();
        // Layer 0 holds the map background, layer 1 the entities added by addEntity, and layer 2
        // the FX system, which draws above the ships.
        mapLayer.setSize(Gfx.width * 4 / 5, Gfx.height);
        mapLayer.addToLayer(mapFacade, 0);
        mapLayer.addToLayer(fxSystem, 2);
        mapLayer.setViewPort(viewPort);

        // 右侧 UI 面板背景
        GElement UIbackground = GFactory.getElement("UIbackground");
        // Background image for the right-hand control panel, which is one fifth of the screen
        // wide.
        ImageViewer iv = new ImageViewer();
        iv.setFacade(UIbackground);
        iv.setSize(Gfx.width / 5, Gfx.height);
        iv.getSite().setLocation(Gfx.width / 5 * 4, 0);

        // 移动按钮
        moveButton = new Button("moveunpress", "movepress");
        // The button uses mode 1 and a toggle listener, so each press flips its isToggled state.
        moveButton.setSize(74, 35);
        moveButton.setMode(1);
        moveButton.getSite().setLocation(50, Gfx.height - 45);
        moveButton.onToggle(new Button.IButtonToggleListener() {
            @Override
            public void onToggle(boolean isToggled) {
                // Only step 3 reacts here; later toggles just change the button state that the tap
                // listener checks.
                if (flow == 3) {
                    flow++;
                    fxSystem.clear();
                }
            }
        });

        // 菜单按钮
        menuButton = new Button("cilun", "cilun");
        // Shares the pause handling with doPause, which toggles this button programmatically.
        menuButton.setSize(58, 50);
        menuButton.setMode(1);
        menuButton.getSite().setLocation(15, 15);
        menuButton.onToggle(new Button.IButtonToggleListener() {
            @Override
            public void onToggle(boolean isToggled) {
                // Toggling on opens the menu and stops the game clock; toggling off closes it and
                // restarts the clock.
                if (isToggled) {
                    menu.start();
                    Gfx.gameStart = false;
                    message = new Message();
                    message.what = 1;
                } else {
                    menu.stop();
                    Gfx.gameStart = true;
                    message = new Message();
                    message.what = 0;
                }
            }
        });

        // 结算菜单：训练失败
        vicMenu = new CheckMenu(10);
        // Each menu here starts at zero size with a maximum size and a centred position; children
        // are placed through setPriLoc offsets inside it.
        vicMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
        vicMenu.setFacade(GFactory.getElement("menu"));
        vicMenu.setMax(300, 250);
        vicMenu.setSize(0f, 0f);
        vicMenu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);

        vicMenu.setParam(255, 0, 0);
        vicMenu.addText("title", "训练失败", new float[]{ 150f, 35f }, 30f);

        // Return-to-menu button shown on the failure menu.
        Button return2 = new Button("mainmenu", "mainmenuP");
        return2.setSize(0, 0);
        return2.setMaxHeight(34);
        return2.setMaxWidth(130);
        return2.setPriLoc(150, 200);
        vicMenu.addChild(return2);
        return2.getSite().setLocation(0, 0);
        return2.onClick(new Button.IButtonClickListener() {
            @Override
            public void onClick() {
                // Switches to the start model, stops the battle clock, disposes this model,
                // resumes the start model, and finally stops and releases the music player.
                Pulsar.switchModel("startModel");
                gameOver();
                drawvicinfo = false;
                drawResources = false;
                message = new Message();
                message.what = 0;
                Pulsar.disposeModel("newbieModel");

                Model m = Pulsar.getModel("startModel");
                m.doResume();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.release();
            }
        });

        // 任务菜单
        missionMenu = new CheckMenu(10);
        // Started immediately, so the welcome page is the first thing shown.
        missionMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
        missionMenu.setFacade(GFactory.getElement("menu"));
        missionMenu.setMax(300, 250);
        missionMenu.setSize(0f, 0f);
        missionMenu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);

        missionMenu.addText("title", "军官学校", new float[]{ 150f, 35f }, 30f);
        missionMenu.addText("row1", "　　嘿！新来的，这里可不是", new float[]{ 150f, 90f }, 20f);
        missionMenu.addText("row2", "什么闹着玩的地方，在这里你", new float[]{ 150f, 120f }, 20f);
        missionMenu.addText("row3", "将学习到最基本的战斗技巧，", new float[]{ 150f, 150f }, 20f);
        missionMenu.addText("row4", "伙计，不要给自己丢脸，好好", new float[]{ 150f, 180f }, 20f);
        missionMenu.addText("row5", "干！　　　　　　　　　　　", new float[]{ 150f, 210f }, 20f);
        missionMenu.setParam(255, 255, 255);
        missionMenu.start();

        // 菜单
        menu = new Menu(10);
        menu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
        menu.setFacade(GFactory.getElement("menuback"));
        menu.setMax(207, 307);
        menu.setSize(0f, 0f);
        menu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);

        // Invisible button laid over the mission menu, so any tap on it pages or closes the menu.
        Button cancelButton = new Button("transparent", "transparent");
        cancelButton.setSize(0, 0);
        cancelButton.setMaxHeight(300);
        cancelButton.setMaxWidth(200);

        missionMenu.addChild(cancelButton);
        cancelButton.setPriLoc(150, 100);
        cancelButton.getSite().setLocation(0, 0);
        cancelButton.onClick(new Button.IButtonClickListener() {
            @Override
            public void onClick() {
                // Counts a page as read at steps 10, 11 and 13.
                if (flow == 10 || flow == 11 || flow == 13) {
                    flow++;
                }
                if (wave == 7) {
                    // game over
                } else {
                    // When the click has just moved flow from 10 to 11, the menu stays open for
                    // the second page; in every other case it closes and the clock runs again.
                    if (flow != 11) {
                        missionMenu.stop();
                    }
                    Gfx.gameStart = true;
                }
            }
        });

        // Same cleanup as the failure menu's button, except that it does not call doResume on the
        // start model.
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
                Pulsar.switchModel("startModel");
                gameOver();
                drawvicinfo = false;
                drawResources = false;
                message = new Message();
                message.what = 0;
                Pulsar.disposeModel("newbieModel");
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.release();
            }
        });

        Button wiyunButton = new Button("loginicon", "loginPicon");
        wiyunButton.setSize(0, 0);
        wiyunButton.setMaxHeight(34);
        wiyunButton.setMaxWidth(130);
        menu.addChild(wiyunButton);
        wiyunButton.setPriLoc(104, 130);
        wiyunButton.getSite().setLocation(0, 0);
        wiyunButton.onClick(new Button.IButtonClickListener() {
            @Override
            public void onClick() {
                // Sets a time-based score converter before opening the game-service UI.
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
        returngame.onClick(new Button.IButtonClickListener() {
            @Override
            public void onClick() {
                // Closes the menu and resumes the clock without touching the menu button's toggle
                // state.
                menu.stop();
                message = new Message();
                message.what = 0;
                Gfx.gameStart = true;

            }
        });

        // 检查菜单（奖励展示）
        checkMenu = new CheckMenu(10);
        // Score sheet with three spending thresholds, opened by check() after every wave except
        // wave 1.
        checkMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
        checkMenu.setFacade(GFactory.getElement("starstar"));
        checkMenu.setMax(300, 250);
        checkMenu.setSize(0f, 0f);
        checkMenu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);

        checkMenu.setParam(255, 255, 255);
        // Lists the thresholds of 600, 800 and 1000 spent resources next to the medals.
        checkMenu.addText("board1", "消耗资源$600以内", new float[]{ 200f, 45f }, 25f);
        checkMenu.addText("board2", "消耗资源$800以内", new float[]{ 200f, 92f }, 25f);
        checkMenu.addText("board3", "消耗资源$1000以内", new float[]{ 200f, 141f }, 25f);
        checkMenu.addText("tips", "点击屏幕确认", new float[]{ 150f, 225f }, 15f);

        // Uses the same image as the gold medal button, but as a free element that drawInfo draws
        // in the HUD.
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
        goldMedal.onClick(new Button.IButtonClickListener() {
            @Override
            public void onClick() {
                checkMenu.stop();
                nextMenu.start();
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
                nextMenu.start();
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
                nextMenu.start();
            }
        });

        // Invisible button filling the score sheet, so a tap anywhere confirms.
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
                // Before wave 7 the confirm leads to nextMenu. At wave 7 it rewrites the mission
                // menu as the graduation notice and opens it instead; that menu's cancelButton
                // then leaves the clock stopped.
                if (wave != 7) {
                    checkMenu.stop();
                    nextMenu.start();
                } else {
                    checkMenu.stop();
                    missionMenu.addText("title", "军官学校　毕业", new float[]{ 150f, 35f }, 30f);
                    missionMenu.addText("row1", "　　恭喜你！顺利从这里毕业", new float[]{ 150f, 90f }, 20f);
                    missionMenu.addText("row2", "，从现在开始，你就是一名合", new float[]{ 150f, 120f }, 20f);
                    missionMenu.addText("row3", "格的军官了，记住你的荣耀。", new float[]{ 150f, 150f }, 20f);
                    missionMenu.addText("row4", "点击左上角的齿轮按钮，进入", new float[]{ 150f, 180f }, 20f);
                    missionMenu.addText("row5", "主菜单。　　　　　　　　　", new float[]{ 150f, 210f }, 20f);

                    missionMenu.start();

                }
            }
        });

        // Opened between waves; its text rows are added by check().
        nextMenu = new CheckMenu(10);
        nextMenu.setPriLoc(Gfx.width / 2, Gfx.height / 2);
        nextMenu.setFacade(GFactory.getElement("starstar1"));
        nextMenu.setMax(300, 250);
        nextMenu.setSize(0f, 0f);
        nextMenu.getSite().setLocation(Gfx.width / 2, Gfx.height / 2);

        Button next = new Button("transparent", "transparent");
        next.setSize(0, 0);
        next.setMaxHeight(250);
        next.setMaxWidth(300);

        nextMenu.addChild(next);
        next.setPriLoc(150, 125);
        next.getSite().setLocation(0, 0);
        next.onClick(new Button.IButtonClickListener() {
            @Override
            public void onClick() {
                // Resuming also restarts the spending count and stamps gameStartTime with the
                // current game time.
                nextMenu.stop();
                Gfx.gameStart = true;
                gameStartTime = time;
                resourcesSpent = 0;
            }
        });

        // Disables MOVE until tutorial step 2.
        moveButton.run = false;

        // The menus are added after the map, panel and buttons.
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

        // 初始化部署按钮（只作为新手部署 ship1）
        for (int i = 0; i < 1; i++) {
            // Starts with only a ship1 button in the right panel; step 13 adds the ship3 button
            // later.
            DeployButton deployShip1 = new DeployButton(
                    "ship" + (i + 1),
                    "ship" + (i + 1) + "shadow");
            deployShip1.setSize(50, 50);
            deployShip1.setLocation(Gfx.width - Gfx.width / 10 - 25,
                    Gfx.height - (i * 40 + 5) - 50);
            deployShip1.setShipName("ship" + (i + 1));
            deployShip1.deployShip(new DeployButton.IDeployShipListener() {
                @Override
                public void onDeployShip(float x, float y, String shipName) {
                    // Dragging a shadow onto the map pays and deploys through deployCostShip with
                    // the drop's screen coordinates.
                    deployCostShip(x, y, shipName);
                }
            });
            addUIItem(deployShip1);
        }
    }

    /**
     * 初始化玩家对象与电脑对象
     */
    private void createPlayers() {
        // Two distinct Player objects, compared by reference throughout.
        myPlayer = new Player();
        enemyPlayer = new Player();
    }

    // =========================================================
    //                        生命周期
    // =========================================================

    @Override
    public void doStart() {
        // The loading progress steps from 0 to 19 out of 20 as setup proceeds.
        WaitMessageStack.maxStep = 20;
        WaitMessageStack.nowStep = 0;

        fxSystem = new FXSystem();
        mission = false;
        myShips.clear();
        enemyShips.clear();
        viewPort = new ViewPort();
        viewPort.setViewWidth(Gfx.width / 5 * 4);
        viewPort.setViewHeight(Gfx.height);
        // Loaded before initUI, which sizes the scroll mask, minimap and map layer from it.
        mapFacade = GFactory.getElement("starMap1");

        WaitMessageStack.nowStep = 1;
        CheckScript.init();
        WaitMessageStack.nowStep = 3;

        drawResources = true;
        resources = 1000;
        gold = 0;
        WaitMessageStack.nowStep = 4;
        // Factories must exist before any ship or stage is built, and those builds come only later
        // through callbacks and ticks.
        initFactory();
        WaitMessageStack.nowStep = 18;
        initUI();
        WaitMessageStack.nowStep = 19;
        // Players are created after initUI; the UI callbacks read myPlayer only when they fire.
        createPlayers();
        gameStart();
        // Touch input is switched to single touch for this model.
        TouchEventDispatcher.isMultiTouch = false;

    }

    @Override
    public void doShutdown() {
        // Only the side lists are cleared; entities, effects and the music player are left as they
        // are.
        myShips.clear();
        enemyShips.clear();
    }

    @Override
    public void doPause() {
        // Toggling the menu button puts the game in its paused menu state; a button already
        // toggled is left alone.
        if (!menuButton.isToggled()) {
            menuButton.doToggle();
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void doResume() {
        // Checks for null as well as playback, so it restarts the music only when the player
        // exists and is silent.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        }
    }

    // =========================================================
    //                      开火 / 部署飞船
    // =========================================================

    @Override
    public void onFire(Weapon weapon) {
        // Called by every weapon in a registered ship's slots. The new bullet is queued rather
        // than added, because firing happens while entityTick walks entities.
        Bullet bullet = weapon.fire();
        entityToAdd.add(bullet);
    }

    /**
     * Spawns one of our ships just outside the map edge nearest the drop point and gives it a move
     * order to that point.
     */
    private void deployShip(float x, float y, String shipName) {
        Ship ship = shipFactory.getBuilder(shipName).build();
        ship.setPlayer(myPlayer);
        ship.getPilot().setEffections(effectionToAdd);
        float globalX = viewPort.getViewX() + x;
        float globalY = viewPort.getViewY() + y;
        // Compares the distance to the nearer side edge with the distance to the nearer top or
        // bottom edge. On a 1600 by 1200 map, a drop at (300, 500) gives 300 against 500, so the
        // ship enters from the side; since 300 is below 400, it starts at (-20, 500) with angle 0.
        if (MathLib.min(globalX, mapFacade.getWidth() - globalX) < MathLib.min(globalY, mapFacade.getHeight() - globalY)) {
            if (globalX < 400f) {
                ship.getSite().setLocation(-20, globalY);
                ship.getSite().setAngle(0f);
            } else {
                ship.getSite().setLocation(mapFacade.getWidth() + 20, globalY);
                ship.getSite().setAngle(180f);
            }
        } else {
            if (globalY < 400f) {
                ship.getSite().setLocation(globalX, -20);
                ship.getSite().setAngle(270f);
            } else {
                ship.getSite().setLocation(globalX, mapFacade.getHeight() + 20);
                ship.getSite().setAngle(90f);
            }
        }
        addShip(ship);
        // The move order is registered as an effect, so effectionTick drives the ship toward the
        // point, with an offset of 50.
        MoveOrder o = new MoveOrder();
        o.setX(globalX);
        o.setY(globalY);
        o.setOffset(50f);
        o.setShip(ship);
        ship.setMoveOrder(o);
        addEffection(o);
    }

    /**
     * 花费资源部署飞船
     *
     * @param x 屏幕坐标
     * @param y 屏幕坐标
     * @param shipName 飞船名称
     */
    public void deployCostShip(float x, float y, String shipName) {
        // Charges and records the cost only when it can be fully paid. With 50 resources, ship3 at
        // 40 leaves 10 and raises resourcesSpent by 40; with 35, only the warning shows.
        if (resources >= shipCost(shipName)) {
            resources -= shipCost(shipName);
            resourcesSpent += shipCost(shipName);
            deployShip(x, y, shipName);
        } else {
            // 资源不足提示
            FlyAnimate rIcon = new FlyAnimate();
            GElementFX rIconFX = new GElementFX(rIcon);
            rIcon.setTime(70);
            rIcon.bFade = true;
            rIcon.setColor(255,255,0);
            rIcon.setParam("没有足够的资源", 30);
            rIcon.fixOnScreen(100, Gfx.height - 100, viewPort);
            rIcon.setRepeat(1);
            rIcon.setVisible(true);
            rIcon.setAlive(true);
            fxSystem.addFX(rIconFX);
        }
    }

    /**
     * Uses the same edge rule as deployShip, but x and y are already map coordinates and the ship
     * belongs to the enemy. It returns the built ship.
     */
    private Ship deployEnemyShip(float x, float y, String shipName) {
        Ship ship = shipFactory.getBuilder(shipName).build();
        ship.setPlayer(enemyPlayer);
        ship.getPilot().setEffections(effectionToAdd);
        float globalX = x;
        float globalY = y;
        if (MathLib.min(globalX, mapFacade.getWidth() - globalX) < MathLib.min(globalY, mapFacade.getHeight() - globalY)) {
            if (globalX < 400f) {
                ship.getSite().setLocation(-20, globalY);
                ship.getSite().setAngle(0f);
            } else {
                ship.getSite().setLocation(mapFacade.getWidth() + 20, globalY);
                ship.getSite().setAngle(180f);
            }
        } else {
            if (globalY < 400f) {
                ship.getSite().setLocation(globalX, -20);
                ship.getSite().setAngle(270f);
            } else {
                ship.getSite().setLocation(globalX, mapFacade.getHeight() + 20);
                ship.getSite().setAngle(90f);
            }
        }
        addShip(ship);
        MoveOrder o = new MoveOrder();
        o.setX(globalX);
        o.setY(globalY);
        o.setOffset(50f);
        o.setShip(ship);
        ship.setMoveOrder(o);
        addEffection(o);

        return ship;
    }

    /**
     * Prices double from 10 for ship1 to 160 for ship5. Any other name costs 0, so deployCostShip
     * accepts it with any balance.
     */
    public static int shipCost(String shipName) {
        return "ship1".equals(shipName) ? 10
                : "ship2".equals(shipName) ? 20
                : "ship3".equals(shipName) ? 40
                : "ship4".equals(shipName) ? 80
                : "ship5".equals(shipName) ? 160
                : 0;
    }

    /**
     * 检查菜单：波次结束后的奖励结算
     */
    public void check() {
        // Marks this wave as scored so that waveTick will not call check() again until the next
        // wave starts.
        ischeck = true;

        // Wave 1 skips the score sheet and goes straight to nextMenu.
        if (wave == 1) {
            nextMenu.start();
            System.out.println("开始了");
        } else {
            checkMenu.start();
            // Every check other than wave 1 marks the stored user as no longer new, saves it, and
            // unlocks an achievement.
            GalaxyCraftActivity.USER.isNew = false;
            GalaxyDao.updateUser(GalaxyCraftActivity.USER);
            WiGame.unlockAchievement("YOUR_ACHIEVEMENT_ID");

        }
        // Stops the game clock until a menu button resumes it.
        Gfx.gameStart = false;

        goldMedal.getUpFacade().setVisible(true);
        goldMedal.getDownFacade().setVisible(true);
        silverMedal.getUpFacade().setVisible(true);
        silverMedal.getDownFacade().setVisible(true);
        bronzeMedal.getUpFacade().setVisible(true);
        bronzeMedal.getDownFacade().setVisible(true);

        // These rows are added on every call and make up the page that nextMenu shows.
        nextMenu.addText("title", "模拟实战", new float[]{ 150f, 35f }, 30f);
        nextMenu.addText("board1", "消耗资源$600以内", new float[]{ 180f, 100f }, 20f);
        nextMenu.addText("board2", "消耗资源$800以内", new float[]{ 180f, 140f }, 20f);
        nextMenu.addText("board3", "消耗资源$1000以内", new float[]{ 180f, 180f }, 20f);
        nextMenu.addText("tips", "点击屏幕进入下一关", new float[]{ 150f, 220f }, 15f);
        nextMenu.setParam(255, 255, 255);
    }

    // =========================================================
    //                      绘制 / UI 信息
    // =========================================================

    @Override
    public void drawInfo(Frame frame) {
        // Tutorial steps advance here, once per drawn frame, rather than in doTick.
        if (flow <= 13) {
            flowTick();
        }
        // From step 10 the HUD is drawn and the clock runs. time grows by one per frame only while
        // Gfx.gameStart is true, whereas Gfx.totaltime grows on every frame.
        if (flow >= 10) {
            BattleInfoCopy gfxCopy = new BattleInfoCopy();
            Gfx.totaltime += 1;
            if (Gfx.gameStart) {
                time += 1;
                gfxCopy.time = time;
            }
            gfxCopy.drawvicinfo = drawvicinfo;
            if (drawvicinfo) {
                drawVicInFo();
            }
            if (drawenemyvicinfo) {
                drawEnemyVicInFo();
            }

            gfxCopy.wave = wave;
            // The remaining time is the wave length minus the elapsed ticks, shown as
            // remaining/1980 and then remaining/33 mod 60, so 33 ticks count as one unit and 1980
            // as sixty of them. In wave 0, 100 ticks after waveTime, the remainder is 362, shown
            // as 0‘10.
            gfxCopy.nextTime = ((wave + 1) * 132 + 330 - (time - waveTime)) / 1980 + "‘" + ((wave + 1) * 132 + 330 - (time - waveTime)) / 33 % 60;
            gfxCopy.resources = resources;
            gfxCopy.life = life;
            frame.add(gfxCopy);
            // The HUD medals are hidden while the score sheet is open.
            if (!checkMenu.run) {
                goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 90, 40);
                goldMedalFacade.render(frame);
                goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 60, 40);
                goldMedalFacade.render(frame);
                goldMedalFacade.getSite().setLocation(Gfx.width / 2 - 30, 40);
                goldMedalFacade.render(frame);
            }
        }
    }

    private void drawEnemyVicInFo() {
        // When no enemies remain, the clock skips ahead to 66 ticks before the next wave. For
        // example, with wave 1 starting at 462, its length of 594 makes the wave end at 1056, so a
        // time of 600 jumps to 990.
        if (time < (wave + 1) * 132 + 330 + waveTime - 66 && time > waveTime + 1) {
            time = (wave + 1) * 132 + 330 + waveTime - 66;
        }
    }

    private void waveTick() {
        // Wave length grows by 132 per wave from a base of 330: wave 0 lasts 462 ticks and wave 1
        // lasts 594. Passing it spawns the next wave and restarts the count from the current time.
        if (time - waveTime >= (wave + 1) * 132 + 330) {
            wave++;
            wave();
            ischeck = false;
            waveTime = time;
        }

        // Scoring happens right after wave 1 spawns, and again for each new wave from wave 7 on.
        if ((wave == 1 || wave + 1 > 7) && ischeck == false) {
            check();
        }
    }

    // =========================================================
    //                      游戏开始 / 结束
    // =========================================================

    private void gameStart() {
        // Resets the counters and the clock for a fresh run; doStart calls it once setup is
        // complete.
        drawScore = true;
        Gfx.gameStart = true;
        drawvicinfo = false;
        gameStartTime = Gfx.totaltime;
        life = 20;
        lastTime = 0;
        time = 0l;
        checktime = 0;
        wave = 0;
    }

    /**
     * Stops the clock and the score drawing before the model is left.
     */
    private void gameOver() {
        drawScore = false;
        waveTime = 0;
        drawvicinfo = false;
        Gfx.gameStart = false;
    }

    private void drawVicInFo() {
        // Drains one life for every 33 ticks that pass, so 20 lives last about 660 ticks. Once
        // life reaches zero, the next call pins it to -101, which stops further draining.
        if (life <= 0 && life >= -100) {
            life = -101;
        } else if (life > 0 && time - lastTime >= 33) {
            life--;
            lastTime = time;
        }
    }

    /**
     * Moves bullets and runs their hit tests: our bullets are tested against enemyShips, and all
     * other bullets against myShips.
     */
    private class BulletController implements Entity.IEntityListener {
        @Override
        public void onMove(Entity entity, BaseMover mover) {
            Bullet bullet = (Bullet) entity;
            // The bullet moves first, so hit tests use its new position.
            mover.moveAhead();

            if (bullet.getPlayer() == myPlayer) {
                for (int i = 0; i < enemyShips.size(); i++) {
                    Entity e = enemyShips.get(i);
                    if (e == entity) {
                        continue;
                    }

                    if (e instanceof Ship) {
                        if (e.getPlayer() != bullet.getPlayer()) {
                            Ship ship = (Ship) e;
                            if (ship.hitCheck(bullet)) {
                                // Each hit builds a fresh instance of every effect the firing
                                // weapon defines, aims it at the struck ship, and adds it straight
                                // to effections, where it ticks in the same doTick.
                                for (int j = 0; j < bullet.getWeapon().getEffectionBuilders().size(); j++) {
                                    Effection.Builder<?> effectionBuilder = bullet.getWeapon().getEffectionBuilders().get(j);
                                    Effection e1 = effectionBuilder.build();
                                    e1.setShip(ship);
                                    effections.add(e1);
                                }
                                // The loop does not break after a hit, so every ship in the list
                                // is tested in this move.
                                bullet.hit(ship);
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < myShips.size(); i++) {
                    Entity e = myShips.get(i);
                    if (e == entity) {
                        continue;
                    }
                    if (e instanceof Ship) {
                        if (e.getPlayer() != bullet.getPlayer()) {
                            Ship ship = (Ship) e;
                            if (ship.hitCheck(bullet)) {
                                for (int j = 0; j < bullet.getWeapon().getEffectionBuilders().size(); j++) {
                                    Effection.Builder<?> effectionBuilder = bullet.getWeapon().getEffectionBuilders().get(j);
                                    Effection e1 = effectionBuilder.build();
                                    e1.setShip(ship);
                                    effections.add(e1);
                                }
                                bullet.hit(ship);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onDispose(Entity entity) {
        }
    }

    /**
     * Moves ships, gives each pilot a view of both fleets, and turns ship disposal into an on-map
     * effect.
     */
    private class ShipController implements Entity.IEntityListener, Ship.IShipListener {
        @Override
        public void onMove(Entity entity, BaseMover mover) {
            mover.moveAhead();
        }

        @Override
        public void visitPilot(Pilot pilot) {
            // Each visit runs through our ships and then the enemy ships, between the start and
            // end calls.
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

        @Override
        public void onDispose(Entity entity) {
            // The disposal effect's isAbs flag is set to false before it joins the FX system on
            // map layer 2.
            FX fx = entity.buildDisposeFX();
            fx.isAbs = false;
            fxSystem.addFX(fx);
        }
    }
}
