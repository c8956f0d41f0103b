/*
 * Decides whether two collision parts overlap by dispatching on their concrete pair of types. Two
 * circles compare the squared distance between centers with the squared sum of radii. A segment
 * and a circle take either argument order; the circle always goes first to the segment helper,
 * which resolves every point to global coordinates. Any other pairing, such as two segments,
 * returns false.
 */
package dorvezo.pulsar.model.common.part;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;

public class HitCheckManager {
	public static boolean hitCheck(Part part1, Part part2) {
		boolean hit = false;
		// Both mixed orders end in the same helper, so a line-round check and a round-line check
		// give the same answer.
		if (part1 instanceof RoundPart && part2 instanceof RoundPart) {
			hit = hitCheckRound2Round((RoundPart) part1, (RoundPart) part2);
		} else if (part1 instanceof LinePart && part2 instanceof RoundPart) {
			LinePart l = (LinePart) part1;
			return hitCheckLine2Round((RoundPart) part2, l.site, l.getEndPoint());
		} else if (part1 instanceof RoundPart && part2 instanceof LinePart) {
			LinePart l = (LinePart) part2;
			return hitCheckLine2Round((RoundPart) part1, l.site, l.getEndPoint());
		}
		return hit;
	}

	private static boolean hitCheckRound2Round(RoundPart part1, RoundPart part2) {

		float dx = part2.getSite().getX() - part1.getSite().getX();
		float dy = part2.getSite().getY() - part1.getSite().getY();
		float sumRadius = part1.getRadius() + part2.getRadius();
		// Squares are compared so no square root is needed, and touching counts as a hit: centers
		// (0,0) and (3,4) with radii 2 and 3 give 25 <= 25, which is true.
		return dx * dx + dy * dy <= sumRadius * sumRadius;
	}

	// Projects the circle center onto the segment; outside the segment the nearest endpoint is tested
	private static boolean hitCheckLine2Round(RoundPart part, Site startPoint, Site endPoint) {
		Point endGlobal = endPoint.getGlobal();
		Point startGlobal = startPoint.getGlobal();
		Point centerGlobal = part.site.getGlobal();

		Point end2start = new Point(endGlobal.getX() - startGlobal.getX(), endGlobal.getY() - startGlobal.getY());
		Point center2start = new Point(centerGlobal.getX() - startGlobal.getX(), centerGlobal.getY()
				- startGlobal.getY());

		// The dot product divided by the squared segment length gives the foot of the
		// perpendicular as a fraction t along start to end; for start (0,0), end (10,0) and center
		// (5,3), t = 50/100 = 0.5, so the perpendicular branch is used.
		double projection = end2start.getX() * center2start.getX() + end2start.getY() * center2start.getY();
		projection /= ((endGlobal.getX() - startGlobal.getX())
				* (endGlobal.getX() - startGlobal.getX()) + (endGlobal.getY() - startGlobal.getY())
				* (endGlobal.getY() - startGlobal.getY()));

		// A zero-length segment divides 0 by 0 and gives NaN, so it is tested like a single point
		// at the start.
		if (projection < 0.0 || Double.isNaN(projection)) {
			return MathLib.distance(startGlobal.getX(), startGlobal.getY(), centerGlobal.getX(), centerGlobal.getY()) <= part.getRadius();
		} else if (projection > 1.0) {
			return MathLib.distance(endGlobal.getX(), endGlobal.getY(), centerGlobal.getX(), centerGlobal.getY()) <= part.getRadius();
		} else {
			return getMinDistance(startGlobal, endGlobal, centerGlobal) <= part.getRadius();
		}

	}

	/**
	 * Gives the distance from the center to the infinite line through both points; only called
	 * when the foot lies between them. A vertical line is handled apart because its slope would
	 * divide by zero. Otherwise it uses y = kx + c and |kx - y + c| / sqrt(k² + 1); start (0,0),
	 * end (10,0) and center (5,3) give k = 0, c = 0, distance 3.
	 */
	private static float getMinDistance(Point start, Point end, Point center) {
		float dis;
		if (start.getX() == end.getX()) {
			dis = Math.abs(center.getX() - start.getX());
		} else {
			float lineK = (end.getY() - start.getY()) / (end.getX() - start.getX());
			float lineC = (end.getX() * start.getY() - start.getX() * end.getY()) / (end.getX() - start.getX());

			dis = (float) (Math.abs(center.getX() * lineK - center.getY() + lineC) / Math.sqrt(lineK * lineK + 1));
		}

		return dis;
	}
}
