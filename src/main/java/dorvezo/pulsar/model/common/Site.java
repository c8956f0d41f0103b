/*
 * Represents a position and heading in a tree of frames: x, y and angle are stored relative to an
 * optional parent Site. Global values are derived by rotating the local offset by the parent's
 * global angle and adding the parent's global position. The global setters run the inverse path,
 * subtracting the parent position and then unrotating. getGlobal caches its result per frame,
 * keyed on Gfx.totaltime, and the setters and setParent clear those stamps so the next call
 * recomputes. A nested XStream builder fills x, y and angle from XML attributes.
 */
package dorvezo.pulsar.model.common;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.factory.XMLBuilder;
import dorvezo.pulsar.gfx.Gfx;

public class Site {
	/**
	 * Running totals of milliseconds spent inside rotate and unRotate, shared by all instances.
	 */
	private static int rotate;
	private static int unRotate;
	/**
	 * 在Site中，所有的绝对值属性，命名为Global ****
	 */
	public long parentTime = -1;
	/**
	 * Frame stamp of the cached global result; -1, set by setX and setY, forces a recompute on the
	 * next getGlobal.
	 */
	public long globalTime = -1;
	/**
	 * Scratch point reused by getGlobal when rotating the local offset.
	 */
	Point local = new Point();
	private float angle;

	private Site parent;
	private float parentAngle;
	private Point parentGlobal;
	private Point result;
	private float x;
	private float y;

	/**
	 * Keeps this site's own parent and solves for the local x, y and angle that reproduce other's
	 * global position and heading.
	 */
	public void copyGlobalFrom(Site other) {
		this.setGlobal(other.getGlobal());
		this.setGlobalAngle(other.getGlobalAngle());
	}

	/**
	 * Copies the parent and local values as they are, so the global result matches other only
	 * while both share that parent.
	 */
	public void copyFrom(Site other) {
		this.setParent(other.getParent());
		this.setX(other.getX());
		this.setY(other.getY());
		this.setAngle(other.getAngle());
	}

	public void turnTowards(float globalX, float globalY) {
		Point src = this.getGlobal();
		this.setGlobalAngle(MathLib.angle(src.getX(), src.getY(), globalX, globalY));
	}

	public void turnTowards(Point target) {
		Point src = this.getGlobal();
		this.setGlobalAngle(MathLib.angle(src.getX(), src.getY(), target.getX(), target.getY()));
	}

	/**
	 * Subtracts the current global angle from the bearing and does no wrapping, so the result is
	 * not limited to one turn.
	 */
	public float angleTo(float globalX, float globalY) {
		Point src = this.getGlobal();
		return MathLib.angle(src.getX(), src.getY(), globalX, globalY) - this.getGlobalAngle();
	}

	public float getGlobalAngle() {
		// Sums angles up the parent chain: a parent at 30 and a child at 15 give 45.
		return parent != null ? parent.getGlobalAngle() + angle : angle;
	}

	public void setGlobalAngle(float globalAngle) {
		if (parent != null) {
			this.angle = globalAngle - parent.getGlobalAngle();
		} else {
			this.angle = globalAngle;
		}
	}

	public Point getParentGlobal() {
		Point p;
		if (parent != null) {
			p = parent.getGlobal();
		} else {
			p = new Point(0, 0);
		}
		return p;
	}

	public void setGlobal(float globalX, float globalY) {
		setGlobal(new Point(globalX, globalY));

	}

	public void setGlobal(Point p) {
		Point global = this.getParentGlobal();
		// Example: a parent at global (10, 0) with angle 0 and p = (15, 5) give local (5, 5); a
		// rotated parent also unrotates this offset into its frame.
		Point local = new Point(p.getX() - global.getX(), p.getY() - global.getY());
		if (parent != null) {
			unRotate(local, parent.getGlobalAngle());
		}
		this.setX(local.getX());
		this.setY(local.getY());
	}

	public Point getGlobal() {
		// Parent position and angle are read at most once per Gfx.totaltime value, or again after
		// setParent clears parentTime.
		if (this.parentTime != Gfx.totaltime) {
			parentGlobal = this.getParentGlobal();
			if (parent != null) {
				parentAngle = parent.getGlobalAngle();
			}
			this.parentTime = Gfx.totaltime;
		}
		if (this.globalTime != Gfx.totaltime) {
			local.setX(x);
			local.setY(y);
			if (parent != null) {
				rotate(local, parentAngle);
			}
			// A new Point is built on each recompute, and the same instance is returned until the
			// next one, so changing it changes the cached value.
			result = new Point(local.getX() + parentGlobal.getX(), local.getY() + parentGlobal.getY());
			globalTime = Gfx.totaltime;
		}

		return result;
	}

	public Point getLocal() {
		return new Point(x, y);
	}

	public Point global2Local(float globalX, float globalY) {
		Point result = new Point(globalX, globalY);
		this.global2Local(result);
		return result;
	}

	/**
	 * Converts in place into this site's own frame: it translates first and then unrotates, the
	 * reverse order of local2Global.
	 */
	private void global2Local(Point p) {
		Point o = this.getGlobal();
		p.setX(p.getX() - o.getX());
		p.setY(p.getY() - o.getY());
		unRotate(p, this.getGlobalAngle());
	}

	public Point local2Global(float localX, float localY) {
		Point p = new Point(localX, localY);
		this.local2Global(p);
		return p;
	}

	private void local2Global(Point p) {
		Point o = this.getGlobal();
		rotate(p, this.getGlobalAngle());
		p.setX(p.getX() + o.getX());
		p.setY(p.getY() + o.getY());
	}

	/**
	 * Maps (x, y) to (x cos a + y sin a, -x sin a + y cos a); whole multiples of 360 skip the trig
	 * and leave p unchanged.
	 */
	private static void rotate(Point p, float a) {
		long l = System.currentTimeMillis();
		if (a % 360 != 0) {
			float x = p.getX();
			float y = p.getY();
			float sin = MathLib.sin(a);
			float cos = MathLib.cos(a);
			p.setX(x * cos + y * sin);
			p.setY(-x * sin + y * cos);

		}
		rotate += System.currentTimeMillis() - l;
	}

	/**
	 * Inverse of rotate, (x cos a - y sin a, x sin a + y cos a), so rotating and then unrotating
	 * by the same angle gives back the point.
	 */
	private static void unRotate(Point p, float a) {
		long l = System.currentTimeMillis();
		if (a % 360 != 0) {
			float x = p.getX();
			float y = p.getY();
			float sin = MathLib.sin(a);
			float cos = MathLib.cos(a);
			p.setX(x * cos - y * sin);
			p.setY(x * sin + y * cos);

		}
		unRotate += System.currentTimeMillis() - l;
	}

	public void setLocation(float x, float y) {
		this.setX(x);
		this.setY(y);
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
		this.globalTime = -1;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
		this.globalTime = -1;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public Site getParent() {
		return parent;
	}

	/**
	 * Clearing parentTime makes the next getGlobal read the new parent's position and angle.
	 */
	public void setParent(Site parent) {
		this.parent = parent;
		this.parentTime = -1;
	}

	public void beParentOf(Site site) {
		if (site != null) {
			site.setParent(this);
			site.parentTime = -1;
		}

	}

	/**
	 * Maps a site element; the optional angle, x and y attributes override the values of a fresh
	 * Site.
	 */
	@XStreamAlias("site")
	public static class Builder extends XMLBuilder<Site> {
		@XStreamOmitField
		private static Builder defaultBuilder = new Builder();
		@XStreamAlias("angle")
		@XStreamAsAttribute
		private Float angle;
		@XStreamAlias("x")
		@XStreamAsAttribute
		private Float x;
		@XStreamAlias("y")
		@XStreamAsAttribute
		private Float y;

		@Override
		public void doFill(Site t) {
			// Absent attributes leave the field untouched; values go straight into the fields, not
			// through the setters.
			if (x != null) {
				t.x = x;
			}
			if (y != null) {
				t.y = y;
			}
			if (angle != null) {
				t.angle = angle;
			}
		}

		public static Builder getDefault() {
			return defaultBuilder;
		}

		@Override
		protected Site newObject() {
			return new Site();
		}

		@Override
		protected void doInit() {
		}

	}
}
