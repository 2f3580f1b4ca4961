/*
 * Draws and taps a GraphicsLayer on a 512 by 512 MapView that has a base map beneath it, with
 * MapServer started once for the class. at converts a screen pixel into the OCN point shown there.
 * This places each graphic by pixel, so the drawn bitmap can be checked at those same pixels. The
 * tests cover drawing per symbol, a picture URL that never answers, tap hit testing, uid
 * bookkeeping, and how renderers choose a symbol.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static cn.o.android.symbol.TextSymbol.HorizontalAlignment.LEFT;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;
import cn.o.android.map.geometry.OPolyline;
import cn.o.android.renderer.SimpleRenderer;
import cn.o.android.renderer.UniqueValue;
import cn.o.android.renderer.UniqueValueRenderer;
import cn.o.android.symbol.ISymbol;
import cn.o.android.symbol.PictureMarkerSymbol;
import cn.o.android.symbol.SimpleFillSymbol;
import cn.o.android.symbol.SimpleLineSymbol;
import cn.o.android.symbol.SimpleMarkerSymbol;
import cn.o.android.symbol.TextSymbol;
import cn.o.android.symbol.TextSymbol.VerticalAlignment;
import server.MapServer;

@RunWith(RobolectricTestRunner.class)
public class GraphicsLayerTest {

	MapView map;
	GraphicsLayer layer;

	@BeforeClass
	public static void server() throws Exception {
		MapServer.start();
	}

	void map() throws Exception {
		map = new MapView(Maps.activity());
		map.addLayer(new OcnMap2D5Layer());
		layer = new GraphicsLayer();
		map.addLayer(layer);
		// at and square read the map's current view, so each test calls map() before placing any
		// graphics.
		Maps.layOut(map, 512, 512);
	}

	/** The OCN point that the map shows at screen pixel (x, y). */
	OPoint at(float x, float y) {
		return map.screenToProjPoint(new OPoint(x, y));
	}

	OPolygon square(float left, float top, float side) {
		// The ring runs clockwise on screen from (left, top) and repeats that first corner at the
		// end to close it.
		return new OPolygon(new OPoint[] { at(left, top), at(left + side, top), at(left + side, top + side),
				at(left, top + side), at(left, top) });
	}

	@Test
	public void eachGeometryIsDrawnAtItsPlaceInItsSymbol() throws Exception {
		map();
		SimpleLineSymbol outline = new SimpleLineSymbol(Color.BLUE);
		outline.setWidth(4);
		// The square spans (40, 300) to (140, 400). (90, 350) lies in the red fill, and (40, 350)
		// lies on its left edge, under the 4 px blue stroke.
		layer.addGraphic(new Graphic(square(40, 300, 100), new SimpleFillSymbol(Color.RED, outline)));
		SimpleMarkerSymbol circle = new SimpleMarkerSymbol(Color.GREEN, 40, SimpleMarkerSymbol.STYLE.CIRCLE);
		SimpleLineSymbol ring = new SimpleLineSymbol(Color.WHITE);
		ring.setWidth(4);
		circle.setOutline(ring);
		// Size 40 puts the circle's edge 20 px from (100, 100), where the white ring shows at
		// (120, 100). (118, 118) is about 25 px away: outside the circle, though inside a 40 px
		// square.
		layer.addGraphic(new Graphic(at(100, 100), circle));
		// A 20 px square at (200, 100) spans 190 to 210 on each axis, so (208, 108) falls near its
		// corner.
		layer.addGraphic(new Graphic(at(200, 100), new SimpleMarkerSymbol(Color.YELLOW, 20, SimpleMarkerSymbol.STYLE.SQUARE)));
		Bitmap magenta = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		magenta.eraseColor(Color.MAGENTA);
		layer.addGraphic(new Graphic(at(300, 100), new PictureMarkerSymbol(magenta)));
		layer.addGraphic(new Graphic(at(100, 220), new PictureMarkerSymbol(PictureMarkerSymbol.STYLE.MARK_C)));
		PictureMarkerSymbol fromUrl = new PictureMarkerSymbol("http://q0.tiles.example/resource/mappic/14/3/lv3/988,1096.jpg?v=m");
		// The pixel at (480, 480) must be close to MapServer.tileColor(3, 988, 1096), the same
		// numbers that appear in this URL.
		layer.addGraphic(new Graphic(at(450, 450), fromUrl));
		OPolyline line = new OPolyline(new OPoint[] { at(200, 300), at(300, 300) });
		SimpleLineSymbol lineSymbol = new SimpleLineSymbol(Color.CYAN);
		lineSymbol.setWidth(6);
		layer.addGraphic(new Graphic(line, lineSymbol));
		layer.addGraphic(new Graphic(at(300, 220), new TextSymbol(30, "地图", Color.WHITE)));
		layer.addGraphic(new Graphic(at(200, 400), new TextSymbol(30, "地图", Color.WHITE, LEFT, VerticalAlignment.BOTTOM)));
		layer.addGraphic(new Graphic(at(200, 460), new TextSymbol(30, "地图", Color.WHITE, LEFT, VerticalAlignment.MIDDLE)));
		layer.addGraphic(new Graphic(at(20, 20), new PictureMarkerSymbol(10))); // no mark_10.png: nothing drawn
		// The URL picture loads in the background. Waiting until its width reads 256 means it is
		// ready before the layer is drawn.
		Maps.await(() -> fromUrl.getWidth() == 256);

		Bitmap shown = Maps.draw(map, -99999, Color.BLACK, layer);
		assertEquals(Color.RED, shown.getPixel(90, 350)); // polygon fill
		assertEquals(Color.BLUE, shown.getPixel(40, 350)); // its outline
		assertEquals(Color.GREEN, shown.getPixel(100, 100)); // circle marker
		assertEquals(Color.WHITE, shown.getPixel(120, 100)); // its outline
		assertEquals(Color.BLACK, shown.getPixel(118, 118)); // in the corner of a square that size
		assertEquals(Color.YELLOW, shown.getPixel(208, 108)); // square marker's corner
		assertEquals(Color.MAGENTA, shown.getPixel(300, 100)); // bitmap picture
		assertTrue(Maps.near(0x43A047, shown.getPixel(103, 199), 2)); // mark_2.png, offset (3, -21)
		assertTrue(Maps.near(MapServer.tileColor(3, 988, 1096), shown.getPixel(480, 480), 4)); // URL picture
		// The 6 px cyan line runs along y = 300 from x 200 to 300, and y = 301 lies within its
		// half-width.
		assertEquals(Color.CYAN, shown.getPixel(250, 301)); // polyline
		assertTrue(lit(shown, 300, 360, 190, 222) > 50); // text right of and above its point
		assertTrue(lit(shown, 200, 260, 402, 432) > 50); // BOTTOM: below its point
		assertTrue(lit(shown, 200, 260, 446, 459) > 10 && lit(shown, 200, 260, 466, 474) > 10); // MIDDLE: across it
		assertEquals(Color.BLACK, shown.getPixel(250, 250));
	}

	/**
	 * Counts the pixels in the half-open box [x0, x1) × [y0, y1) that are not pure black. The text
	 * checks use this count because exact glyph pixels vary.
	 */
	static int lit(Bitmap shown, int x0, int x1, int y0, int y1) {
		int lit = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				lit += shown.getPixel(x, y) == Color.BLACK ? 0 : 1;
		return lit;
	}

	@Test
	public void aPictureStillDownloadingIsNotWaitedFor() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) { // takes the request and never answers
			PictureMarkerSymbol picture = new PictureMarkerSymbol("http://localhost:" + silent.getLocalPort() + "/a.png");
			// getWidth runs on its own thread with a 5 second limit. A call that blocked on the
			// download would fail the test instead of hanging it.
			FutureTask<Float> width = new FutureTask<Float>(picture::getWidth);
			new Thread(width).start();
			// Until the picture arrives, its width reads 0.
			assertEquals(0, width.get(5, TimeUnit.SECONDS), 0);
		}
	}

	@Test
	public void tapsOnAPolygonOrAMarkerReachTheGraphicListeners() throws Exception {
		map();
		Graphic polygon = new Graphic(square(40, 300, 100), new SimpleFillSymbol(Color.RED, null));
		Graphic marker = new Graphic(at(300, 100), new SimpleMarkerSymbol(Color.GREEN, 20, SimpleMarkerSymbol.STYLE.CIRCLE));
		layer.addGraphic(polygon);
		layer.addGraphic(marker);
		final List<String> events = new CopyOnWriteArrayList<String>();
		layer.addGraphicEventListener(new GraphicEventListener() {
			public boolean onDown(Layer l, Graphic g, MotionEvent e) {
				// List.add returns true, so both callbacks report the event as handled.
				return events.add("down " + g.getUid());
			}

			public boolean onUp(Layer l, Graphic g, MotionEvent e) {
				return events.add("up " + g.getUid());
			}
		});
		Maps.tap(map, 90, 350);
		Maps.tap(map, 308, 94); // inside the 20 x 20 box of the marker
		Maps.tap(map, 200, 200); // nothing there
		// Uids follow the order of adding: the polygon is 0 and the marker 1. The empty tap gives
		// no events, and each hit delivers down before up.
		assertEquals("[down 0, up 0, down 1, up 1]", events.toString());
	}

	@Test
	public void graphicsAreAddedFoundAndRemovedByUid() throws Exception {
		map();
		Graphic a = new Graphic(at(10, 10)), b = new Graphic(at(20, 20)), c = new Graphic(at(30, 30));
		// addGraphic returns the new uid, counting up from 0 within the layer.
		assertEquals(0, layer.addGraphic(a));
		assertEquals(1, layer.addGraphic(b));
		assertEquals(2, layer.addGraphic(c));
		assertSame(b, layer.getGraphic(1));
		layer.removeGraphic(0); // a uid stays with its graphic when others go
		assertSame(c, layer.getGraphic(2));
		// Adding a removed graphic again gives it a fresh uid, 3, not its old 0.
		assertEquals(3, layer.addGraphic(a));
		layer.removeGraphic(2);
		assertNull(layer.getGraphic(2));
		// Removing by object finds a under its new uid, 3.
		layer.removeGraphic(a);
		assertNull(layer.getGraphic(3));
		assertSame(b, layer.getGraphic(1));
	}

	@Test
	public void renderersPickTheOwnSymbolThenTheFirstMatchingValueThenTheDefault() throws Exception {
		ISymbol own = new SimpleMarkerSymbol(Color.RED, 4, SimpleMarkerSymbol.STYLE.CIRCLE);
		ISymbol shared = new SimpleMarkerSymbol(Color.BLUE, 4, SimpleMarkerSymbol.STYLE.CIRCLE);
		ISymbol park = new SimpleMarkerSymbol(Color.GREEN, 4, SimpleMarkerSymbol.STYLE.CIRCLE);
		ISymbol later = new SimpleMarkerSymbol(Color.GRAY, 4, SimpleMarkerSymbol.STYLE.CIRCLE);
		Map<String, Object> isPark = new HashMap<String, Object>();
		isPark.put("kind", "park");
		Map<String, Object> isShop = new HashMap<String, Object>();
		isShop.put("kind", "shop");
		Graphic withOwn = new Graphic(new OPoint(1, 1), own, isPark);
		Graphic parkGraphic = new Graphic(new OPoint(1, 1), isPark);
		Graphic shopGraphic = new Graphic(new OPoint(1, 1), isShop);

		SimpleRenderer simple = new SimpleRenderer(shared);
		assertSame(own, simple.getSymbol(withOwn));
		assertSame(shared, simple.getSymbol(parkGraphic));

		UniqueValueRenderer unique = new UniqueValueRenderer();
		unique.setDefaultSymbol(shared);
		assertSame(shared, unique.getSymbol(parkGraphic)); // no field yet
		unique.setField("kind");
		UniqueValue parks = new UniqueValue();
		parks.setValue(new Object[] { "park", "garden" });
		parks.setSymbol(park);
		UniqueValue alsoParks = new UniqueValue();
		alsoParks.setValue(new Object[] { "park" });
		alsoParks.setSymbol(later);
		unique.addUniqueValue(parks);
		unique.addUniqueValue(alsoParks);
		// A graphic's own symbol wins even when a unique value also matches it.
		assertSame(own, unique.getSymbol(withOwn));
		// Both entries list "park", and the one added first is chosen.
		assertSame(park, unique.getSymbol(parkGraphic));
		// No entry lists "shop", so the default symbol is returned.
		assertSame(shared, unique.getSymbol(shopGraphic));

		// a layer with a renderer draws a graphic that has no symbol of its own
		map();
		// The default becomes a drawable 10 px cyan square. A graphic with no symbol and kind
		// "shop" falls through to it.
		unique.setDefaultSymbol(new SimpleMarkerSymbol(Color.CYAN, 10, SimpleMarkerSymbol.STYLE.SQUARE));
		layer.setRenderer(unique);
		layer.addGraphic(new Graphic(at(200, 200), isShop));
		// Cyan at the graphic's own pixel shows that the layer took the symbol from its renderer.
		assertEquals(Color.CYAN, Maps.draw(map, -99999, Color.BLACK, layer).getPixel(200, 200));
	}
}
