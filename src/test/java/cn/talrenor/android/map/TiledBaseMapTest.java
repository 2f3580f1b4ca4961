/*
 * Lays out a 512 by 512 map with the base layer, draws it once before any tile has arrived, then
 * redraws until five sampled pixels show the served colour of the tile under each. It then checks
 * that requestTile was called for the centre tile and that the cache manager holds that tile as a
 * Bitmap.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.MapServer;

@RunWith(RobolectricTestRunner.class)
public class TiledBaseMapTest {

	@BeforeClass
	public static void server() throws Exception {
		MapServer.start();
	}

	/** The stand-in's colour of the O level 3 tile under screen pixel (x, y). */
	static int expectedColor(MapView map, int x, int y) {
		// The view centre shows the map's pixel centre, so a screen x is offset from it by half
		// the view width, and y likewise by half the height.
		int px = (int) map.getPixelsCenter().getX() + x - map.getWidth() / 2;
		int py = (int) map.getPixelsCenter().getY() + y - map.getHeight() / 2;
		// Tiles are 256 pixels wide; floorDiv keeps negative pixels in the tile to their left, and
		// adding 1024 turns map tile coordinates into the server's.
		return MapServer.tileColor(3, Math.floorDiv(px, 256) + 1024, Math.floorDiv(py, 256) + 1024);
	}

	@Test
	public void tilesAreFetchedCachedAndDrawnInPlace() throws Exception {
		Activity activity = Maps.activity();
		final List<String> redraws = new CopyOnWriteArrayList<String>();
		// Records each requestTile call as level/col/row before passing it on.
		final MapView map = new MapView(activity) {
			@Override
			void requestTile(Layer layer, int level, int col, int row) {
				redraws.add(level + "/" + col + "/" + row);
				super.requestTile(layer, level, col, row);
			}
		};
		OcnMap2D5Layer base = new OcnMap2D5Layer();
		map.addLayer(base);
		Maps.layOut(map, 512, 512);
		assertEquals(3, base.getOLevel());

		// direct draw before any tile has come: the loading placeholder everywhere
		Bitmap first = Maps.draw(map, -9);
		assertTrue(Maps.near(0xD3D3D3, first.getPixel(256, 256), 8));

		// Points near the four corners and at the centre, so several different tiles are sampled.
		final int[][] spots = { { 10, 10 }, { 256, 256 }, { 500, 20 }, { 30, 490 }, { 480, 480 } };
		// Each poll draws anew and succeeds only when all five spots lie within 24 of their
		// expected colour, which allows for JPEG loss.
		Maps.await(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap shown = Maps.draw(map, -99999);
				for (int[] s : spots)
					if (!Maps.near(expectedColor(map, s[0], s[1]), shown.getPixel(s[0], s[1]), 24))
						return false;
				return true;
			}
		});
		// each arrived tile on screen asked for its own redraw, at the map's level and its column
		int cx = Math.floorDiv((int) map.getPixelsCenter().getX(), 256);
		int cy = Math.floorDiv((int) map.getPixelsCenter().getY(), 256);
		// requestTile receives map tile coordinates without the 1024 offset; the failure message
		// lists every call recorded.
		assertTrue(redraws.toString(), redraws.contains("3/" + cx + "/" + cy));
		// The cache manager, by contrast, is keyed by the offset coordinates.
		assertTrue(base.getCacheManager().getTile(3, cx + 1024, cy + 1024) instanceof Bitmap);
	}
}
