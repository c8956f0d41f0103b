/*
 * Checks engine rules under Robolectric, one behaviour per test: collisions between round and line
 * parts, local and global coordinates under a rotated parent, hull containment, Mover speed and
 * turning, the touch events for a second finger, animation heights, the handoff of frames between
 * filling and drawing, and the entity pool's handling of a bullet returned twice. Most tests build
 * small objects and assert on their state. The frame and pool tests go through static entry points
 * (Graphics, Gfx, IEntityPool), so they share whatever state those hold.
 */
package dorvezo.pulsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velverel.GalaxyCraftCnLite.bullet.ProjectileBullet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.control.TouchEvent;
import dorvezo.pulsar.control.TouchEventDispatcher;
import dorvezo.pulsar.gfx.Frame;
import dorvezo.pulsar.gfx.Gfx;
import dorvezo.pulsar.gfx.Graphics;
import dorvezo.pulsar.gfx.gelement.AbsAnimate;
import dorvezo.pulsar.gfx.gelement.Animate;
import dorvezo.pulsar.model.common.Point;
import dorvezo.pulsar.model.common.Site;
import dorvezo.pulsar.model.common.mover.Mover;
import dorvezo.pulsar.model.common.part.LinePart;
import dorvezo.pulsar.model.common.part.RoundPart;
import dorvezo.pulsar.ui.UIItem;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
	/**
	 * Builds a RoundPart of radius r placed at (x, y) through a fresh Site.
	 */
	private static RoundPart round(float x, float y, float r) {
		RoundPart p = new RoundPart(r);
		Site s = new Site();
		s.setLocation(x, y);
		p.setSite(s);
		return p;
	}

	@Test
	public void hitChecks() {
		// The centres are 15 apart, under 10 + 6 = 16, so the circles hit. At 17 apart they are
		// past 16, so they miss.
		assertTrue(round(0, 0, 10).hitCheck(round(15, 0, 6)));
		assertFalse(round(0, 0, 10).hitCheck(round(17, 0, 6)));

		// init is called before build. The expectations fit a line running from the origin along x
		// to 50: a circle at (48, 3) with radius 5 touches it, from either side of the check; one
		// at (60, 0) is 10 past the end, more than its radius; one at (25, 20) is 20 off the line.
		LinePart.Builder b = new LinePart.Builder();
		b.length = 50f;
		b.init();
		LinePart line = b.build();
		assertTrue(line.hitCheck(round(48, 3, 5)));
		assertTrue(round(48, 3, 5).hitCheck(line));
		assertFalse(line.hitCheck(round(60, 0, 5)));
		assertFalse(line.hitCheck(round(25, 20, 5)));

		LinePart.Builder dot = new LinePart.Builder();
		dot.init();
		assertFalse("a zero-length line is a point", dot.build().hitCheck(round(0, 100, 5)));
	}

	@Test
	public void globalToLocalUndoesLocalToGlobalUnderARotatedParent() {
		// The parent sits at (100, 50) turned 90 degrees and the child is 10 along it. Mapping (5,
		// 0) out to global and back must return it within 0.01, so global2Local has to undo the
		// offset and the rotation of local2Global in reverse order.
		Site parent = new Site();
		parent.setLocation(100, 50);
		parent.setAngle(90);
		Site child = new Site();
		child.setParent(parent);
		child.setLocation(10, 0);
		Point g = child.local2Global(5, 0);
		Point back = child.global2Local(g.getX(), g.getY());
		assertEquals(5, back.getX(), 0.01);
		assertEquals(0, back.getY(), 0.01);
	}

	@Test
	public void hullsWhoseFirstTurnCrosses180DegreesKeepTheirInside() {
		// first edges at 135 then -90 degrees, and at -135 then 90
		List<Point> a = Arrays.asList(new Point(10, 10), new Point(0, 0), new Point(0, 10));
		// Triangle a keeps the side where y > x: (2, 6) is in, and (8, 2) falls on the other side
		// of the edge from (0, 0) to (10, 10).
		assertTrue(MathLib.isInHull(a, new Point(2, 6)));
		assertFalse(MathLib.isInHull(a, new Point(8, 2)));
		// Triangle b's inside is x + y < 10, so (2, 2) with a sum of 4 is in and (8, 8) with 16 is
		// out.
		List<Point> b = Arrays.asList(new Point(10, 0), new Point(0, 10), new Point(0, 0));
		assertTrue(MathLib.isInHull(b, new Point(2, 2)));
		assertFalse(MathLib.isInHull(b, new Point(8, 8)));
	}

	@Test
	public void moverAcceleratesToTheTargetSpeedAndTurnsByItsTurnSpeed() {
		Site site = new Site();
		Mover m = new Mover(site);
		m.setMoveAcceleration(2);
		m.throttleMove(5);
		m.throttleTurn(10);
		m.turn(90);
		// Each tick adds the acceleration 2 toward the target speed 5 and turns at most 10 toward
		// 90. After one tick: speed 2 and angle 10. Two more ticks take the speed to 4, then to 6
		// capped at 5, and the angle to 30.
		m.tick();
		assertEquals(2, m.getMoveSpeed(), 0.001);
		assertEquals(10, site.getAngle(), 0.001);
		m.tick();
		m.tick();
		assertEquals(5, m.getMoveSpeed(), 0.001);
		// turn(0) only sets a new target, and no tick follows, so the angle stays at 30. moveAhead
		// steps at speed 5 along it, which is expected to raise x and lower y.
		m.turn(0);
		m.moveAhead();
		assertEquals(30, site.getAngle(), 0.001);
		assertTrue(site.getX() > 0 && site.getY() < 0);
	}

	@Test
	public void moverSlowsToALowerOrReverseTargetAndStepsBackAfterAMove() {
		Site site = new Site();
		site.setLocation(10, 10);
		Mover m = new Mover(site);
		m.setMoveSpeed(5);
		m.setMoveAcceleration(3);
		m.setMoveDeceleration(3);
		m.throttleMove(4);
		// The speed 5 is above the target 4, so the tick slows it by the deceleration 3, stopping
		// at the target: 4.
		m.tick();
		assertEquals(4, m.getMoveSpeed(), 0.001);
		m.throttleMove(-2);
		// Toward the target -2 the speed goes 4 to 1, then 1 - 3 = -2. Moving at angle 0 then
		// takes x from 10 to 8, and moveToLastSite must restore both coordinates.
		m.tick();
		m.tick();
		assertEquals(-2, m.getMoveSpeed(), 0.001);
		m.moveAhead();
		assertEquals(8, site.getX(), 0.001);
		m.moveToLastSite();
		assertEquals(10, site.getX(), 0.001);
		assertEquals(10, site.getY(), 0.001);
	}

	@Test
	public void aSecondFingerPressesAndLiftsOnlyWhereItTouches() {
		final List<String> seen = new ArrayList<String>();
		UIItem root = new UIItem() {
			@Override
			public boolean dispatch(TouchEvent e) {
				seen.add(e.type + "@" + (int) e.x);
				return true;
			}
		};
		// The press and the lift of the second finger are only fed in here; one dispatch must then
		// deliver exactly a DOWN and an UP, both at x 300, and nothing for the first finger held
		// at x 10.
		TouchEventDispatcher.detectMultiTouch(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
		TouchEventDispatcher.detectMultiTouch(twoFingers(MotionEvent.ACTION_POINTER_UP));
		TouchEventDispatcher.dispatchEvent(root);
		assertEquals(Arrays.asList(TouchEvent.DOWN + "@300", TouchEvent.UP + "@300"), seen);
	}

	/** The first finger held at x 10, the second (index 1) pressed or lifted at x 300. */
	private static MotionEvent twoFingers(int action) {
		PointerProperties[] ids = { new PointerProperties(), new PointerProperties() };
		PointerCoords[] at = { new PointerCoords(), new PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			at[i].x = i == 0 ? 10 : 300;
			at[i].y = 40;
		}
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so the
		// pointer down or up belongs to the second finger. The remaining arguments are 2 pointers,
		// no meta or button state, precision 1 on each axis, and zero device id, edge flags,
		// source and flags.
		return MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void anAnimationWithoutAHeightTakesTheBitmapsFromItsFirstBuild() {
		Animate.Builder a = new Animate.Builder();
		a.bitmap = Bitmap.createBitmap(16, 64, Bitmap.Config.ARGB_8888);
		// No height is set on either builder, so both animations are expected to take the bitmap's
		// 64 as their height, not its width of 16.
		assertEquals(64, a.build().getHeight(), 0);
		AbsAnimate.Builder b = new AbsAnimate.Builder();
		b.bitmap = a.bitmap;
		assertEquals(64, b.build().getHeight(), 0);
	}

	@Test
	public void framesPassFromTheLogicThreadToTheDrawThreadInOrder() {
		// The frames are reached through static calls, so init comes first. Only one frame may be
		// in FILL at a time; frameEnd moves it to READY, and only then does getFillFrame hand out
		// another one.
		Graphics.init();
		Frame first = Graphics.getFillFrame();
		assertNull("one frame is filled at a time", Graphics.getFillFrame());
		Graphics.frameEnd();
		assertEquals(Frame.READY, first.state);
		Frame second = Graphics.getFillFrame();
		assertNotSame(first, second);
		assertEquals(Frame.FILL, second.state);
		Graphics.frameEnd();
	}

	@Test
	public void framesWhoseCanvasIsLostAreFreedForTheNextFrames() {
		SurfaceView sv = new SurfaceView(RuntimeEnvironment.getApplication());
		Gfx.init(sv); // its holder hands out no canvas
		// The fake holder's callbacks get surfaceCreated by hand, so Gfx acts as if the surface
		// exists while the holder still hands out no canvas.
		for (SurfaceHolder.Callback c : shadowOf(sv).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(sv.getHolder());
		// Each round fills, ends and renders one frame. Even when there is no canvas to draw on,
		// the render must free its frame, or a later getFillFrame would find no free frame and
		// return null.
		for (int i = 0; i < 6; i++) {
			assertNotNull(Graphics.getFillFrame());
			Graphics.frameEnd();
			Graphics.doRender();
		}
	}

	@Test
	public void aBulletReturnedTwiceIsHandedOutOnce() {
		// A dead bullet with a nonzero counter is returned twice. The pool must hand it out once,
		// alive again and with current back at 0, and the next get must yield a different object,
		// so the second return did not queue it twice.
		ProjectileBullet b = new ProjectileBullet();
		b.setAlive(false);
		b.current = 40;
		IEntityPool.getInstance().returnProjectileBullet(b);
		IEntityPool.getInstance().returnProjectileBullet(b);
		ProjectileBullet first = IEntityPool.getInstance().getProjectileBullet();
		assertSame(b, first);
		assertTrue(first.isAlive());
		assertEquals(0, first.current);
		assertNotSame(first, IEntityPool.getInstance().getProjectileBullet());
	}
}
