/*
 * Base for game objects that tick and render together. Each tick advances the mover, tells every
 * listener about the move, then ticks the facade graphic and the effects system, all of which
 * share one Site for position. A Builder configured from XML fills in the facade, the
 * dispose-effect key and the collision part, and binds each of them to that Site. dispose marks
 * the entity dead and notifies listeners, and reset prepares a reused entity by reviving it and
 * dropping its listeners and effects.
 */
package dorvezo.pulsar;

import com.velverel.GalaxyCraftCnLite.player.Player;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.factory.XMLBuilder;
import dorvezo.pulsar.fx.FX;
import dorvezo.pulsar.fx.FXSystem;
import dorvezo.pulsar.fx.GElementFX;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.GFactory;
import dorvezo.pulsar.gfx.gelement.GElement;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;
import dorvezo.pulsar.model.common.mover.BaseMover;
import dorvezo.pulsar.model.common.mover.Mover;
import dorvezo.pulsar.model.common.part.Part;

/**
 * 游戏实体（飞船、子弹、道具）的基类：位置、移动器、外观、碰撞部件、特效与监听器
 */
public abstract class Entity implements ITick, IRenderable, ILive {
	public Player player;
	protected Site site = new Site();
	public BaseMover mover = new Mover(site);
	protected FXSystem fxSystem = new FXSystem(site);
	protected boolean alive = true;
	protected GElement facade;
	protected String disposeFX;
	protected Part part;
	/**
	 * Kept in the order they were added, and notified in that order by dispose and notifyOnMove.
	 */
	private List<IEntityListener> listeners = new ArrayList<IEntityListener>();

	@Override
	public void tick() {
		mover.tick();
		// Listeners see the position after this tick's move, before the facade and effects tick.
		notifyOnMove();
		if (facade != null) {
			facade.tick();
		}
		fxSystem.tick();
	}

	@Override
	public void render(Frame frame) {
		if (facade != null) {
			facade.render(frame);
		}
		fxSystem.render(frame);
	}

	public void dispose() {
		alive = false;
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onDispose(this);
		}
	}

	/**
	 * 生成销毁特效，位于实体的全局位置；数据未给出时返回一个已结束的空特效
	 */
	public FX buildDisposeFX() {
		// With no dispose-effect key, this returns an effect already marked dead that draws
		// nothing, so callers need no null check.
		if (disposeFX == null) {
			FX none = new FX() {
				public void tick() {
				}

				public void render(Frame frame) {
				}
			};
			none.setAlive(false);
			return none;
		}
		// The effect copies the entity's global position and angle once, so it stays where the
		// entity was when it was built.
		FX fx = new GElementFX(GFactory.getElement(disposeFX));
		Point p = site.getGlobal();
		fx.getSite().setLocation(p.getX(), p.getY());
		fx.getSite().setAngle(site.getGlobalAngle());
		return fx;
	}

	protected void notifyOnMove() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onMove(this, mover);
		}
	}

	public boolean hitCheck(Entity other) {
		// Both entities need a part; if either is missing the result is false and Part.hitCheck is
		// not called.
		return part != null && other.getPart() != null && part.hitCheck(other.getPart());
	}

	public void addEntityListener(IEntityListener listener) {
		listeners.add(listener);
	}

	public void removeEntityListener(IEntityListener listener) {
		listeners.remove(listener);
	}

	/** 对象池取回实体时恢复初始状态 */
	void reset() {
		alive = true;
		listeners.clear();
		fxSystem.clear();
	}

	public Site getSite() {
		return site;
	}

	public BaseMover getMover() {
		return mover;
	}

	public FXSystem getFxSystem() {
		return fxSystem;
	}

	public Part getPart() {
		return part;
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	@Override
	public boolean isAlive() {
		return alive;
	}

	@Override
	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public interface IEntityListener {
		public void onDispose(Entity e);

		public void onMove(Entity e, BaseMover mover);
	}

	/**
	 * 实体构造器：facade为外观图形键，disposeFX为销毁特效图形键，part为碰撞部件
	 */
	public static abstract class Builder<T extends Entity> extends XMLBuilder<T> {
		@XStreamAlias("facade")
		@XStreamAsAttribute
		protected String facade;
		@XStreamAlias("disposeFX")
		@XStreamAsAttribute
		protected String disposeFX;
		@XStreamAlias("part")
		protected Part.Builder<?> part;

		@Override
		public void doFill(T t) {
			// The facade and part take the entity's Site so they follow its mover; unset keys
			// leave the entity's fields as they were.
			if (facade != null) {
				t.facade = GFactory.getElement(facade);
				t.facade.setSite(t.site);
			}
			if (disposeFX != null) {
				t.disposeFX = disposeFX;
			}
			if (part != null) {
				t.part = part.build();
				t.part.setSite(t.site);
			}
		}

		@Override
		protected void doInit() {
		}
	}
}
