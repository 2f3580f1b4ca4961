/*
 * Robolectric tests of how `MapView` manages what it holds. Layers are started, paused and
 * destroyed by the map's lifecycle, and also by removal and visibility changes; `Noting` records
 * each call in `calls` so the test can check the whole order. Child views are placed from
 * `MapView.LayoutParams` alignment and offsets, and the map's measured width reaches the furthest
 * child edge. Touch listeners are checked through the same `calls` list: a plain listener and
 * `MapOnTouchListener` subclasses that record taps.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.o.android.map.geometry.OPoint;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	/**
	 * Shared by `Noting` and `Noticing`, so a single string shows the order of lifecycle calls and
	 * touch callbacks.
	 */
	final List<String> calls = new ArrayList<String>();

	/** A graphics layer that notes what the map asks of it. */
	class Noting extends GraphicsLayer {
		final String name;

		Noting(String name) {
			this.name = name;
		}

		@Override
		void start() {
			calls.add(name + " start");
		}

		@Override
		void pause() {
			calls.add(name + " pause");
		}

		@Override
		void destroy() {
			calls.add(name + " destroy");
		}
	}

	@Test
	public void theMapStartsPausesAndDestroysItsLayers() throws Exception {
		MapView map = new MapView(Maps.activity());
		OcnMap2D5Layer base = new OcnMap2D5Layer();
		map.addLayer(base);
		Noting a = new Noting("a"), b = new Noting("b"), c = new Noting("c");
		map.addLayer(a);
		map.addLayer(b);
		map.addLayer(c);
		Maps.layOut(map, 512, 512);
		// Pauses every layer, and while paused the map ignores `centerAt`.
		map.onPause();
		OPoint center = map.getPixelsCenter();
		map.centerAt(map.screenToProjPoint(new OPoint(0, 0)), false); // paused: no move
		assertEquals(center.getX(), map.getPixelsCenter().getX(), 0);
		map.onResume();
		// Removal by index: index 0 is the base layer, so this removes a. Like removal by
		// reference below, it pauses the layer.
		map.removeLayer(1);
		map.removeLayer(b);
		assertNull(a.getMap());
		// Hiding pauses the layer and showing it starts it again, which gives the `c pause, c
		// start` entries.
		c.setVisible(false);
		c.setVisible(true);
		assertArrayEquals(new Layer[] { base, c }, map.getLayers());
		assertEquals(1, c.getIndex()); // its place in the list, where the drawer looks for it
		base.setVisible(false);
		assertEquals(Color.rgb(0xA0, 0xA0, 0xA0), Maps.draw(map, -99999).getPixel(256, 256)); // nothing drawn
		map.onDestroy();
		// Destroying the map destroys each remaining `Noting` layer and empties the layer list.
		assertEquals(0, map.getLayers().length);
		assertEquals("[a start, b start, c start, a pause, b pause, c pause, a start, b start, c start, "
				+ "a pause, b pause, c pause, c start, c destroy]", calls.toString());
	}

	/**
	 * Adds a 100 by 50 view anchored at map point (x, y), with the given alignment and pixel
	 * offsets dx, dy.
	 */
	View child(MapView map, int alignment, float x, float y, int dx, int dy) {
		View view = new View(map.getContext());
		map.addView(view, new MapView.LayoutParams(100, 50, new OPoint(x, y), alignment, dx, dy));
		return view;
	}

	@Test
	public void childrenArePlacedByAlignmentAndOffsets() throws Exception {
		MapView map = new MapView(Maps.activity());
		map.addLayer(new OcnMap2D5Layer());
		Maps.layOut(map, 400, 400);
		View top = child(map, MapView.LayoutParams.TOP_CENTER, 0, 0, 5, 7);
		View corner = child(map, MapView.LayoutParams.BOTTOM_RIGHT, 0, 0, 0, 0);
		View placed = child(map, MapView.LayoutParams.NONE, 30, 40, 1, 2);
		View middle = child(map, MapView.LayoutParams.CENTER, 0, 0, 600, 0);
		View plain = new View(map.getContext());
		map.addView(plain, new ViewGroup.LayoutParams(20, 10)); // converted: NONE at the origin
		shadowOf(Looper.getMainLooper()).idle();
		// On the 400 by 400 map: TOP_CENTER gives (400 - 100) / 2 + 5 = 155 and top 7;
		// BOTTOM_RIGHT gives 300 and 350; NONE gives 30 + 1 and 40 + 2; CENTER gives 150 + 600 and
		// (400 - 50) / 2 = 175.
		assertArrayEquals(new int[] { 155, 7, 300, 350, 31, 42, 750, 175, 0, 0, 20 }, new int[] { top.getLeft(),
				top.getTop(), corner.getLeft(), corner.getTop(), placed.getLeft(), placed.getTop(), middle.getLeft(),
				middle.getTop(), plain.getLeft(), plain.getTop(), plain.getRight() });
		assertEquals(100, middle.getWidth());
		// measured to the furthest edge: CENTER gives right (400 + 100) / 2 = 250, plus 600
		map.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		// 850 = 250 + 600.
		assertEquals(850, map.getMeasuredWidth());
	}

	/**
	 * Records each single tap and returns false from `onSingleTapUp`.
	 */
	class Noticing extends MapOnTouchListener {
		final String name;

		Noticing(MapView map, String name) {
			super(map.getContext(), map);
			this.name = name;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			calls.add(name + " tap");
			return false;
		}
	}

	@Test
	public void anOutsideTouchListenerIsChainedAndAMapOnTouchListenerReplacesTheInnerOne() throws Exception {
		MapView map = new MapView(Maps.activity());
		map.addLayer(new OcnMap2D5Layer());
		Maps.layOut(map, 512, 512);
		map.setOnTouchListener(new Noticing(map, "first"));
		map.setOnTouchListener((v, e) -> {
			assertSame(map, v);
			return calls.add("outside " + e.getActionMasked());
		});
		// The outside listener sees the down (0) and the up (1) before the first inner listener
		// reports the tap.
		Maps.tap(map, 100, 100);
		map.setOnTouchListener(new Noticing(map, "second"));
		// After the second `MapOnTouchListener` is set, the tap reaches only that listener; the
		// outside one records nothing more.
		Maps.tap(map, 100, 100);
		assertEquals("[outside 0, outside 1, first tap, second tap]", calls.toString());
		// Setting listeners adds no views; the map keeps its single child.
		assertTrue(map.getChildCount() == 1);
	}
}
