/*
 * Static geometry helpers that work in degrees: clamping, degree-based trig, distances and angles
 * between points, a bounding-box rejection test and convex-hull tests. The hull routines build on
 * angle, which builds on arcTan, and isInHull applies a cross-product side test to each edge. The
 * only shared state is the Random that nextInt uses.
 */
package dorvezo.pulsar.common;

import java.util.List;
import java.util.Random;

import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;

/**
 * 常用数学方法
 * 
 */
public class MathLib {

	private static final Random random = new Random();

	/**
	 * Inclusive at both ends; in every bound method here, upper comes before lower.
	 */
	public static boolean inBound(float value, float upper, float lower) {
		return value <= upper && value >= lower;
	}

	/**
	 * Clamps to upper first, then to lower, so if lower > upper the result is lower; e.g.
	 * bound(15, 10, 0) gives 10.
	 */
	public static int bound(int value, int upper, int lower) {
		value = (value > upper) ? upper : value;
		return (value < lower) ? lower : value;
	}

	public static float bound(float value, float upper, float lower) {
		value = (value > upper) ? upper : value;
		return (value < lower) ? lower : value;
	}

	public static float boundUpper(float value, float upper) {
		return (value > upper) ? upper : value;
	}

	public static float boundLower(float value, float lower) {
		return (value < lower) ? lower : value;
	}

	/**
	 * Degrees-to-radians factor, so sin, cos and tan take degrees: sin(90) is Math.sin(PI/2) = 1.
	 */
	private static double PI180 = Math.PI / 180;

	/** 正弦值 */
	public static float sin(float f) {
		return (float) Math.sin(f * PI180);
	}

	/** 余弦值 */
	public static float cos(float f) {
		return (float) Math.cos(f * PI180);
	}

	/** 正切值 */
	public static float tan(float f) {
		return (float) Math.tan(f * PI180);
	}

	/** 反正弦值 */
	public static float arcSin(float x1, float y1, float x2, float y2) {
		// Angle in degrees whose sine is dx over the distance; (0,0)->(1,1) gives asin(0.707) =
		// 45. Coincident points give 0/0, which is NaN.
		return (float) (Math.asin((x2 - x1) / distance(x1, y1, x2, y2)) * 180 / Math.PI);
	}

	/** 反余弦值 */
	public static float arcCos(float x1, float y1, float x2, float y2) {
		// Same as arcSin but uses dy over the distance, so the result lies in 0..180.
		return (float) (Math.acos((y2 - y1) / distance(x1, y1, x2, y2)) * 180 / Math.PI);
	}

	/** 反正切值 */
	public static float arcTan(float x, float y) {
		// atan2 takes y first; the result is in degrees within -180..180, e.g. arcTan(0, 1) = 90.
		return (float) (Math.atan2(y, x) * 180 / Math.PI);
	}

	/** 求两点距离 */
	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(((x2 - x1) * (x2 - x1))
				+ ((y2 - y1) * (y2 - y1)));
	}

	/**
	 * Measures between the Points returned by each site's getGlobal.
	 */
	public static float distance(Site a, Site b) {
		Point ap = a.getGlobal();
		Point bp = b.getGlobal();
		return distance(ap.getX(), ap.getY(), bp.getX(), bp.getY());
	}

	/**
	 * 判断a,b两点间平顺中性方向的角度， 中性方向为在设计图中向上x轴正方向是0度， 绕z轴旋转一圈表示一个周期
	 */
	public static float angle(float ax, float ay, float bx, float by) {

		// The y difference is reversed (ay - by), so a b with smaller y than a gives a positive
		// angle: b straight right of a gives 0, and b with the same x and smaller y gives 90.
		return arcTan(bx - ax, ay - by);
	}

	public static float min(float a, float b) {
		return (a < b) ? a : b;
	}

	public static float max(float a, float b) {
		return (a > b) ? a : b;
	}

	/**
	 * For a positive max the result lies in 0..max-1, because the remainder's magnitude is below
	 * max; a max of 0 throws ArithmeticException.
	 */
	public static int nextInt(int max) {
		return Math.abs(random.nextInt() % max);
	}

	/**
	 * 快速判断矩形AB与矩形CD是否相交 true为排除，不相交;false 为相交
	 */
	public static boolean intersectRejection(Point a1, Point a2, Point b1,
			Point b2) {	
		// The boxes are separated on x when one box's min x exceeds the other's max x, and the
		// same test runs on y below. Either separation makes the method return true; edges that
		// touch count as overlap.
		boolean XRejection = (min(a1.getX(), a2.getX()) > max(b1.getX(), b2
				.getX()))
				| (max(a1.getX(), a2.getX()) < min(b1.getX(), b2.getX()));
		boolean YRejection = (min(a1.getY(), a2.getY()) > max(b1.getY(), b2
				.getY()))
				| (max(a1.getY(), a2.getY()) < min(b1.getY(), b2.getY()));
		return XRejection | YRejection;
	}

	/**
	 * @param points
	 *            凸多边形点集，顺时针顺序
	 * @param point
	 * @return 返回point所在的多边形三角，底边矢量在前，高在后
	 */
	public static Point[] searchHullTriangle(List<Point> points, Point point) {
		// Fans out from the first vertex and looks for the consecutive vertex pair whose angles
		// from o bracket the angle to point.
		Point o = points.get(0);// 原点
		float ta = angle(o.getX(), o.getY(), point.getX(), point.getY());

		float a = angle(o.getX(), o.getY(), points.get(1).getX(),
				points.get(1).getY());
		float now;
		for (int i = 2; i < points.size(); i++) {
			Point tmp = points.get(i);
			now = angle(o.getX(), o.getY(), tmp.getX(), tmp.getY());
			// If the target angle is below the previous vertex angle, the pair is found once a
			// later vertex's angle falls to or below it; the branch below mirrors this for angles
			// above. If ta equals a, the search moves on.
			if (ta - a < 0) {// 在负方向
				if (ta - now >= 0) {// 做左侧
					return new Point[] { points.get(i - 1), tmp };
				}
			} else if (ta - a > 0) {
				if (ta - now <= 0) {// now在正方向
					return new Point[] { tmp, points.get(i - 1) };
				}
			}
			a = now;
		}
		// Returned when no pair starting from index 2 brackets the target angle.
		return null;
	}

	/**
	 * @param 点集(有序凸壳)
	 * @param 自变量
	 * @return 是否在凸壳内
	 */
	public static boolean isInHull(List<Point> points, Point point) {
		Point p1;
		Point p2;
		Point p3;
		// Needs at least three vertices; with fewer, get throws IndexOutOfBoundsException.
		p1 = points.get(0);
		p2 = points.get(1);
		p3 = points.get(2);
		// The turn between the first two edges decides the winding: a negative turn walks the
		// edges forward, otherwise they are walked backward.
		float j = angle(p1.getX(), p1.getY(), p2.getX(), p2.getY())// 夹角
				- angle(p2.getX(), p2.getY(), p3.getX(), p3.getY());
		
		// Folds the turn into -180..180, e.g. 170 - (-170) = 340 becomes -20.
		if (j > 180f)
			j -= 360f;
		else if (j < -180f)
			j += 360f;

		float cross;// 用于记录判定式的值
	
		if (j < 0f) {// 增向凸壳
			for (int m = 0; m < points.size() - 1; m++) {
				p1 = points.get(m);
				p2 = points.get(m + 1);
				// Cross product of (p1 - p2) and (point - p2); a negative value puts point on the
				// outer side of this edge. Zero, meaning point lies on the edge line, still counts
				// as inside.
				cross = (p1.getX() - p2.getX()) * (point.getY() - p2.getY())
						- (point.getX()- p2.getX()) * (p1.getY() - p2.getY());
				if (cross < 0)
					return false;
			}
			// 封闭一圈
			p1 = points.get(points.size() - 1);
			p2 = points.get(0);
			cross = (p1.getX() - p2.getX()) * (point.getY() - p2.getY())
					- (point.getX() - p2.getX()) * (p1.getY() - p2.getY());
			if (cross < 0)
				return false;
		} else {// 减向凸壳
			// Walking backward reverses each edge's direction, which flips the cross product's
			// sign to suit the other winding.
			for (int m = points.size()-1; m >0; m--) {
				p1 = points.get(m);
				p2 = points.get(m - 1);
				cross = (p1.getX() - p2.getX()) * (point.getY() - p2.getY())
						- (point.getX() - p2.getX()) * (p1.getY() - p2.getY());
				if (cross < 0)
					return false;
			}
			// 封闭一圈
			p1 = points.get(0);
			p2 = points.get(points.size() - 1);
			cross = (p1.getX() - p2.getX()) * (point.getY() - p2.getY())
					- (point.getX() - p2.getX()) * (p1.getY() - p2.getY());
			if (cross < 0)
				return false;
		}
		return true;

	}
}
