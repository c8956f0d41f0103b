/*
 * Keeps one shared free list of projectile bullets and one of missiles, behind synchronized
 * methods so threads can take and return entities without corrupting a list. A take pops the most
 * recently returned object, or builds a new one when the list is empty, and resets a reused object
 * before handing it out. A return adds the object only if an equal one is not already listed.
 */
package dorvezo.pulsar;

import com.velverel.GalaxyCraftCnLite.bullet.Missile;
import com.velverel.GalaxyCraftCnLite.bullet.ProjectileBullet;

import java.util.ArrayList;
import java.util.List;

/**
 * 子弹对象池：回收的实体在取出时恢复初始状态；同一对象重复归还只保留一次
 */
public class IEntityPool {
	private static final IEntityPool instance = new IEntityPool();
	private final List<ProjectileBullet> projectileBullets = new ArrayList<ProjectileBullet>();
	private final List<Missile> missiles = new ArrayList<Missile>();

	public static IEntityPool getInstance() {
		return instance;
	}

	public synchronized ProjectileBullet getProjectileBullet() {
		return projectileBullets.isEmpty() ? new ProjectileBullet() : reset(projectileBullets.remove(projectileBullets.size() - 1));
	}

	public synchronized void returnProjectileBullet(ProjectileBullet bullet) {
		// The contains check keeps a double return from putting one object in the list twice and
		// handing it to two owners; the check is a linear scan of the list.
		if (!projectileBullets.contains(bullet))
			projectileBullets.add(bullet);
	}

	public synchronized Missile getMissile() {
		return missiles.isEmpty() ? new Missile() : reset(missiles.remove(missiles.size() - 1));
	}

	public synchronized void returnMissile(Missile missile) {
		if (!missiles.contains(missile))
			missiles.add(missile);
	}

	/**
	 * Runs the entity reset and zeroes current, so a reused bullet starts like a new one; every
	 * pooled bullet must also be an Entity or the cast throws.
	 */
	private <T extends com.velverel.GalaxyCraftCnLite.bullet.Bullet> T reset(T bullet) {
		((Entity) bullet).reset();
		bullet.current = 0;
		return bullet;
	}
}
