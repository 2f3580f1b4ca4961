/*
 * Tests two sets of tile rules. A tile whose URL answers 404 is requested once, and one answering
 * 500 is tried five times, after which both keys stay failed. The layer also picks the nearest
 * level for a scale factor, keeps the remainder as its zoom factor, and clamps scale factors at
 * the finest and coarsest levels.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.o.android.io.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {

	/** A tile source whose column 0 is missing on the server and whose other columns fail. */
	static TileSource source(final LoopbackServer missing, final LoopbackServer broken) {
		return new TileSource() {
			// Every method but getTileUrl returns a neutral value, so the cache's behaviour
			// depends only on the servers' answers.
			public boolean tileIsInvalid(int level, int column, int row) { return false; }
			public boolean isInScreen(int level, int col, int row) { return false; }
			public String getTileUrl(int level, int col, int row) {
				return (col == 0 ? missing : broken).url("/" + level + "/" + col + "/" + row);
			}
			public int[] toPixelsLvClRw(int level, int col, int row) { return null; }
			public void stopRequestTile() { }
			public void startRequestTile() { }
		};
	}

	@Test
	public void aMissingTileIsGivenUpAtOnceAndOtherFailuresAfterFiveTries() throws Exception {
		try (LoopbackServer missing = new LoopbackServer(404, "text/plain", new byte[0]);
				LoopbackServer broken = new LoopbackServer(500, "text/plain", new byte[0])) {
			BitmapTileCache cache = new BitmapTileCache(source(missing, broken), "rules");
			// Loaders start before the first getTile so that the requests it queues are fetched in
			// the background.
			cache.startLoaders();
			// getTile returns null at once while the tile is still loading.
			assertNull(cache.getTile(1, 0, 0));
			assertNull(cache.getTile(1, 1, 0));
			Maps.await(() -> broken.requests.size() >= 5 && missing.requests.size() >= 1);
			// Leaves time for any further request to arrive before the exact counts are checked.
			Thread.sleep(300);
			// both keys are failed now: asking again fetches nothing
			assertNull(cache.getTile(1, 0, 0));
			assertNull(cache.getTile(1, 1, 0));
			Thread.sleep(300);
			// Exactly one try for the 404 tile and five for the 500 tile, even after the second
			// round of getTile calls.
			assertEquals(1, missing.requests.size());
			assertEquals(5, broken.requests.size());
			cache.shutdownLoaders();
		}
	}

	@Test
	public void computeLevelPicksTheNearestLevelAndKeepsTheRestAsScale() {
		// resolutions 8192 ... 256; the default O level 3 is internal level 3, 1024
		OcnMap2D5Layer layer = new OcnMap2D5Layer();
		// 1024 / 2 = 512 is exactly internal level 4, so no scale is left over.
		assertEquals(4, layer.computeLevel(2f));
		assertEquals(1f, layer.getZoomFactor(), 1e-6);
		layer = new OcnMap2D5Layer();
		assertEquals(4, layer.computeLevel(1.5f)); // 682.7 lies nearer 512 than 1024
		assertEquals(0.75f, layer.getZoomFactor(), 1e-4);
		layer = new OcnMap2D5Layer();
		assertEquals(3, layer.computeLevel(1.2f)); // 853.3 lies nearer 1024
		assertEquals(1.2f, layer.getZoomFactor(), 1e-4);
		// 1024 / 0.01 = 102400 lies beyond 8192, so the coarsest level 0 is chosen.
		assertEquals(0, new OcnMap2D5Layer().computeLevel(0.01f));
		layer = new OcnMap2D5Layer();
		// 1024 / 1000 is far below 256, so the finest level 5 is chosen and the zoom factor stays
		// 1.
		assertEquals(5, layer.computeLevel(1000f));
		assertEquals(1f, layer.getZoomFactor(), 1e-6);
	}

	@Test
	public void clampScaleFactorStopsAtTheMinAndMaxLevels() {
		OcnMap2D5Layer layer = new OcnMap2D5Layer();
		// At level 3 the factor's limits are 1024 / 256 = 4 and 1024 / 8192 = 0.125; 1.5 lies
		// between them and is returned unchanged.
		assertEquals(1.5f, layer.clampScaleFactor(1.5f, 3, 1f), 1e-6);
		assertEquals(4f, layer.clampScaleFactor(8f, 3, 1f), 1e-6); // finest: 256
		assertEquals(0.125f, layer.clampScaleFactor(1 / 16f, 3, 1f), 1e-6); // coarsest: 8192
		// With a pending scale of 2, only 4 / 2 = 2 remains before the finest level.
		assertEquals(2f, layer.clampScaleFactor(8f, 3, 2f), 1e-6); // a pending scale of 2 counts
		layer.setMinOLevel(2); // finest internal level 4: 512
		layer.setMaxOLevel(5); // coarsest internal level 1: 4096
		// Here O level and internal level add up to 6, so the limits become 1024 / 512 = 2 and
		// 1024 / 4096 = 0.25.
		assertEquals(2f, layer.clampScaleFactor(8f, 3, 1f), 1e-6);
		assertEquals(0.25f, layer.clampScaleFactor(1 / 16f, 3, 1f), 1e-6);
	}
}
