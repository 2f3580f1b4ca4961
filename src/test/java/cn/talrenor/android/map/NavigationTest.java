/*
 * Robolectric tests of map navigation on a 512 by 512 map with one base layer, starting at
 * internal level 3 of 0 to 5. Drags and flings move the pixel center, with tile requests stopped
 * while a fling glides. `centerAt` jumps or animates, and zoom calls step, animate and stop at the
 * level limits with end toasts. Pinches commit the nearest level and leave a pending scale. The
 * coordinate conversions are checked against worked numbers for each formula. Animations are
 * advanced by idling the main looper for set times.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.utils.ProjConvert;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	MapView map;
	OcnMap2D5Layer base;
	float[] fling;

	void map() throws Exception {
		map = new MapView(Maps.activity());
		base = new OcnMap2D5Layer();
		map.addLayer(base);
		Maps.layOut(map, 512, 512);
		// Replaces the default touch listener with one that records the fling velocity in `fling`
		// and otherwise keeps its handling.
		map.setOnTouchListener(new MapOnTouchListener(map.getContext(), map) {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				fling = new float[] { vx, vy };
				return false;
			}
		});
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** One finger from (x0, y0) through each step of (dx, dy), stepMs apart, lifted at the end. */
	void drag(float x0, float y0, float dx, float dy, int steps, long stepMs) {
		long t = SystemClock.uptimeMillis();
		Maps.touch(map, t, 0, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= steps; i++)
			Maps.touch(map, t, i * stepMs, MotionEvent.ACTION_MOVE, x0 + i * dx, y0 + i * dy);
		Maps.touch(map, t, steps * stepMs, MotionEvent.ACTION_UP, x0 + steps * dx, y0 + steps * dy);
	}

	static void assertPoint(float x, float y, OPoint p, float delta) {
		assertEquals(x, p.getX(), delta);
		assertEquals(y, p.getY(), delta);
	}

	@Test
	public void aDragMovesTheCenterAndAFastFlingGlidesWithRequestsPaused() throws Exception {
		map();
		OPoint start = map.getPixelsCenter();
		drag(300, 300, -25, -10, 4, 300); // slow: no fling
		// The finger moves by -100, -40 over 4 steps, and the center moves the opposite way by the
		// same amount; with 300 ms between steps no fling starts.
		assertPoint(start.getX() + 100, start.getY() + 40, map.getPixelsCenter(), 0);

		OPoint before = map.getPixelsCenter();
		// 60 px per 10 ms is 6000 px/s; three steps move the finger 180 px, so the center moves
		// 180 px left.
		drag(300, 300, 60, 0, 3, 10); // 6000 px/s to the right
		OPoint afterDrag = new OPoint(before.getX() - 180, before.getY());
		// Tile requests are stopped for as long as the glide runs.
		assertTrue(base.getCacheManager().requestsStopped);
		// the glide: speed v = 0.2 x fling speed, deceleration 1800 px/s², distance v² / 3600
		double v = 0.2 * Math.hypot(fling[0], fling[1]);
		// With a fling of about 6000 px/s, v is about 1200, the glide lasts 1200 / 1800 s, about
		// 667 ms, and covers 1200² / 3600, about 400 px; the extra 100 ms lets it finish.
		idle((long) (v / 1800 * 1000) + 100);
		assertFalse(base.getCacheManager().requestsStopped);
		assertPoint(afterDrag.getX() - (float) (v * v / 3600), afterDrag.getY(), map.getPixelsCenter(), 1.5f);
		assertEquals(MapOpConstant.NONE, map.getMapState());

		// With touch panning off, the same slow drag leaves the center where it was.
		map.setTouchPan(false);
		OPoint fixed = map.getPixelsCenter();
		drag(300, 300, -25, -10, 4, 300);
		assertPoint(fixed.getX(), fixed.getY(), map.getPixelsCenter(), 0);
	}

	@Test
	public void centerAtJumpsOrAnimatesToThePoint() throws Exception {
		map();
		OPoint target = map.screenToProjPoint(new OPoint(100, 400));
		OPoint pixels = map.projPointToPixelsPoint(target);
		OPoint home = map.screenToProjPoint(new OPoint(256, 256));
		map.centerAt(target, false);
		assertPoint(pixels.getX(), pixels.getY(), map.getPixelsCenter(), 0);

		// An animated move with the default 500 ms; after 250 ms the center is partway.
		map.centerAt(home, true); // 500 ms
		idle(250);
		assertNotEquals(pixels.getX(), map.getPixelsCenter().getX(), 1);
		idle(300);
		assertPoint(256, 256, map.projPointToScreen(home), 0);

		// An explicit 1000 ms duration; after 600 ms it is still moving.
		map.centerAt(target, 1000L);
		idle(600);
		assertNotEquals(pixels.getX(), map.getPixelsCenter().getX(), 1);
		idle(500);
		assertPoint(pixels.getX(), pixels.getY(), map.getPixelsCenter(), 0);
	}

	@Test
	public void zoomStepsAnimateToTheLevelAskedAndStopAtTheLimits() throws Exception {
		map();
		OPoint middle = map.screenToProjPoint(new OPoint(256, 256));
		map.zoomIn();
		idle(40);
		// 40 ms into the zoom step the state is ZOOM and the level has not yet changed.
		assertEquals(MapOpConstant.ZOOM, map.getMapState());
		assertEquals(3, map.getLevel());
		idle(300);
		assertEquals(4, map.getLevel());
		// Internal level 4 is O level 2.
		assertEquals(2, base.getOLevel());
		// The zoom keeps the map point at the screen center within 2 units.
		assertPoint(middle.getX(), middle.getY(), map.screenToProjPoint(new OPoint(256, 256)), 2);
		map.zoomOut();
		idle(300);
		assertEquals(3, map.getLevel());
		map.zoomTo(5, 400);
		idle(500);
		assertEquals(5, map.getLevel());
		map.zoomIn();
		idle(300);
		assertEquals(5, map.getLevel());
		// Already at the last level 5, `zoomIn` leaves the level and shows the zoom-in end text.
		assertEquals(MapView.ZOOM_IN_END_TEXT, ShadowToast.getTextOfLatestToast());
		map.zoomTo(0, 100);
		idle(200);
		map.zoomOut();
		assertEquals(MapView.ZOOM_OUT_END_TEXT, ShadowToast.getTextOfLatestToast());

		base.setMaxOLevel(4); // internal level 2 at the least
		base.setMinOLevel(2); // internal level 4 at the most
		// Already at level 0, asking for level 1, which lies outside the allowed internal range 2
		// to 4, leaves the level at 0 and shows the zoom-out end text.
		map.zoomTo(1, 100);
		idle(200);
		assertEquals(0, map.getLevel());
		assertEquals(MapView.ZOOM_OUT_END_TEXT, ShadowToast.getTextOfLatestToast());
		map.zoomTo(5, 100);
		// Level 5 is past the allowed 4, so the end text appears at once, without idling.
		assertEquals(MapView.ZOOM_IN_END_TEXT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aZoomAskedWhileAnotherRunsStartsFromWhereTheFirstEnds() throws Exception {
		map(); // level 3 of 0..5
		map.zoomTo(1, 400);
		idle(120);
		// The second call starts from where the first ends, which is already level 1, so it adds
		// no further step.
		map.zoomTo(1, 400); // the first is committed: no second step on top of it
		idle(500);
		assertEquals(1, map.getLevel());
		assertEquals(MapOpConstant.NONE, map.getMapState());
		map.zoomTo(4, 400);
		idle(100);
		// Asked 100 ms into the zoom to 4, this starts from 4 and ends at 5.
		map.zoomIn();
		idle(300);
		assertEquals(5, map.getLevel());
		map.zoomIn();
		assertEquals(MapView.ZOOM_IN_END_TEXT, ShadowToast.getTextOfLatestToast());

		base.setMinOLevel(0); // internal 6 is past the last level: clamped to 5
		int toasts = ShadowToast.shownToastCount();
		map.zoomIn();
		// Exactly one toast is shown for the clamped step.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(MapView.ZOOM_IN_END_TEXT, ShadowToast.getTextOfLatestToast());

		map(); // the animator's own startZoom, called again while it runs, commits the first zoom
		map.getMapZoomAnimator().startZoom(new OPoint(300, 200), 1f, 2f, 400);
		idle(120);
		// Each call doubles the scale, which is one level, so a fresh map at level 3 ends at 5.
		map.getMapZoomAnimator().startZoom(new OPoint(300, 200), 1f, 2f, 400);
		idle(800);
		assertEquals(5, map.getLevel());
		assertEquals(MapOpConstant.NONE, map.getMapState());
	}

	/**
	 * Builds a two-pointer event with pointer ids 0 and 1 at the given screen points.
	 */
	static MotionEvent twoFingers(long down, long at, int action, float x0, float y0, float x1, float y1) {
		PointerProperties[] props = { new PointerProperties(), new PointerProperties() };
		props[1].id = 1;
		PointerCoords[] coords = { new PointerCoords(), new PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		return MotionEvent.obtain(down, down + at, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aPinchCommitsTheNearestLevelAroundItsCenterWhenAFingerLifts() throws Exception {
		map();
		OPoint spot = map.screenToProjPoint(new OPoint(150, 200));
		long t = SystemClock.uptimeMillis();
		// Encodes pointer index 1 into the action.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		Maps.touch(map, t, 0, MotionEvent.ACTION_DOWN, 100, 200);
		// The second finger lands 100 px from the first, and the map enters ZOOM.
		map.dispatchTouchEvent(twoFingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 200, 200));
		assertEquals(MapOpConstant.ZOOM, map.getMapState());
		map.dispatchTouchEvent(twoFingers(t, 20, MotionEvent.ACTION_MOVE, 75, 200, 225, 200)); // 1.5 x
		// During the pinch the level stays 3; only the scale changes.
		assertEquals(3, map.getLevel());
		map.dispatchTouchEvent(twoFingers(t, 30, MotionEvent.ACTION_POINTER_UP | second, 75, 200, 225, 200));
		Maps.touch(map, t, 40, MotionEvent.ACTION_UP, 75, 200);
		// resolution 1024 / 1.5 lies nearer level 4 (512): a scale of 0.75 stays pending
		assertEquals(4, map.getLevel());
		// 1.5 / 2 = 0.75 remains as the zoom factor at level 4.
		assertEquals(0.75f, base.getZoomFactor(), 1e-4);
		// The pinch center, screen point 150, 200, still shows the same map point within 4 units.
		assertPoint(spot.getX(), spot.getY(), map.screenToProjPoint(new OPoint(150, 200)), 4);

		// With a pending scale, screen and map points convert both ways
		for (float[] s : new float[][] { { 0, 0 }, { 150, 200 }, { 511, 300 } }) {
			OPoint p = map.screenToProjPoint(new OPoint(s[0], s[1]));
			assertPoint(s[0], s[1], map.projPointToScreen(p), 1);
			OPoint viaPixels = map.toScreenPoint(map.projPointToPixelsPoint(p));
			// Going through pixel points gives exactly the same screen point as the direct
			// conversion.
			assertPoint(viaPixels.getX(), viaPixels.getY(), map.projPointToScreen(p), 0);
		}
	}

	@Test
	public void conversionsFollowTheirFormulas() throws Exception {
		map();
		for (float[] s : new float[][] { { 0, 0 }, { 256, 256 }, { 511, 37 } }) {
			OPoint p = map.screenToProjPoint(new OPoint(s[0], s[1]));
			// Without a pending scale, the round trips are exact.
			assertPoint(s[0], s[1], map.projPointToScreen(p), 0);
		}
		// OCN: (ocn - 0x100000) >> (level - 1) and back
		assertPoint(2, -2, ProjConvert.ocnPtToPixelsPt(new OPoint(0x100000 + 8, 0x100000 - 5), 3), 0);
		// Back, -2 << 2 = -8, so the -5 of the line above is not recovered.
		assertPoint(0x100000 + 8, 0x100000 - 8, ProjConvert.pixlesPtToOcnPt(new OPoint(2, -2), 3), 0);
		// projected: origin + pixels * unit and back
		OPoint origin = new OPoint(100, 200);
		// 100 + 3 * 5 = 115 and 200 + (-4) * 5 = 180.
		assertPoint(115, 180, ProjConvert.fromPixlesPt(new OPoint(3, -4), 5, origin, null), 0);
		assertPoint(3, -4, ProjConvert.toPixlesPt(new OPoint(115, 180), 5, origin, null), 0);
		// screen: through the matrix, then shifted so the screen center is the pixel center
		Matrix half = new Matrix();
		half.setScale(0.5f, 0.5f);
		OPoint center = new OPoint(1000, 2000);
		// Screen 100 is scaled by the matrix to 50, then shifted by minus half the 400-pixel
		// screen plus the center 1000, giving 850.
		assertPoint(850, 1850, ProjConvert.screenPtToPixelsPt(new OPoint(100, 100), center, half, 400, 400), 0);
		// Back, 850 - 1000 + 200 = 50, and the matrix scale of 0.5 gives 25.
		assertPoint(25, 25, ProjConvert.pixlesPtToScreenPt(new OPoint(850, 1850), center, half, 400, 400), 0);
		// Baidu: offsets from its center, rotated 45 degrees, flattened by sin 45, scaled by 2.8452876
		OPoint bd = ProjConvert.baiduToOcn2(new OPoint(113.98037f, 22.539246f));
		assertPoint(1011014.5f, 1121843.8f, bd, 1);
		// The same input converts to exactly the same point again.
		assertPoint(bd.getX(), bd.getY(), ProjConvert.baiduToOcn2(new OPoint(113.98037f, 22.539246f)), 0);
		OPoint east = ProjConvert.baiduToOcn2(new OPoint(113.99037f, 22.539246f));
		// A step of 0.01 east changes x by the product shown, about 4311, within 2.
		assertEquals(2142.9 * 0.70710677 * 2.8452876, east.getX() - bd.getX(), 2);
		// a map in a tiled reference (-998): projected points reach the screen through their pixels
		base.getTileInfo().Origin = new OPoint(1000, 2000);
		SpatialReference tiled = SpatialReference.create(SpatialReference.LOCAL_DB_09__MERCATOR);
		tiled.setTileInfo(base.getTileInfo());
		// Adding a layer in the tiled reference makes the map convert projected points through
		// that reference.
		map.addLayer(new GraphicsLayer(tiled));
		OPoint q = new OPoint(5000, -7000), viaPixels = map.toScreenPoint(map.projPointToPixelsPoint(q));
		// A projected point reaches the same screen point directly or through its pixel point.
		assertPoint(viaPixels.getX(), viaPixels.getY(), map.projPointToScreen(q), 0);
	}
}
