/*
 * Robolectric tests of the hotspot layer against a local map server. `map(int)` builds a 512 by
 * 512 map with a base layer and a hotspot layer that follows it. Drawing the base layer lets block
 * requests reach the hotspot layer, and the fetched blocks are stored in the disk cache under
 * `OCNJS/<map number>`. A tap then hit-tests the loaded blocks, and the listener appends each
 * matched `HotspotData` to `selected`. Other tests drive `HotspotIndex`, `HotspotData` and
 * `HotspotDiskCache` directly: parsing a block line, the save and read round trip, and writes from
 * several threads into one cache.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;
import cn.o.android.map.geometry.Ring;
import server.MapServer;

@RunWith(RobolectricTestRunner.class)
public class HotspotLayerTest {

	MapView map;
	OcnMap2D5Layer base;
	HotspotLayer hotspots;
	/**
	 * Collects every hotspot the listener reports, in order; a test that builds a second map keeps
	 * adding to the same list unless it clears it first.
	 */
	final List<HotspotData> selected = new CopyOnWriteArrayList<HotspotData>();

	@BeforeClass
	public static void server() throws Exception {
		// Started once for the class, so every block and tile request in these tests is answered
		// by this server.
		MapServer.start();
	}

	@Before
	public void mount() {
		// The tile and hotspot disk caches live under external storage, so storage must read as
		// mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A map at the given internal level with a base layer and a hotspot layer targeted at it. */
	void map(int level) throws Exception {
		map = new MapView(Maps.activity());
		base = new OcnMap2D5Layer();
		base.setLevel(level);
		hotspots = new HotspotLayer();
		// Ties the hotspot layer to the base layer, whose tile requests and level decide which
		// blocks it loads.
		hotspots.setTargetLayer(base);
		hotspots.addHotspotListener((layer, data, e) -> selected.add(data));
		map.addLayer(base);
		map.addLayer(hotspots);
		// Lays the map out at 512 by 512, so the default center falls on screen point 256, 256.
		Maps.layOut(map, 512, 512);
	}

	/** Whether level-5 block 247, 273, which holds the default center, is stored for a map. */
	static boolean stored(int map) throws Exception {
		// True once that block has been written to the disk cache under the name `OCNJS/<map>`;
		// `readTile` returns null until then.
		return new TileDiskCache().readTile(131073, "OCNJS/" + map, 5, 247, 273, 4) != null;
	}

	@Test
	public void blocksComeWithTheBaseTilesAndATapSelectsTheHotspotUnderIt() throws Exception {
		map(3);
		Maps.draw(map, -99999); // the base layer's tile requests reach the hotspot layer
		// Polls for up to 10 seconds until the block reaches disk under map 14, the map number the
		// layer starts with.
		Maps.await(() -> stored(14));
		Maps.tap(map, 256, 256); // the default center lies in 中心广场
		// Exactly one hotspot is reported for the tap.
		assertEquals(1, selected.size());
		assertEquals(1001, selected.get(0).getId());
		assertEquals("中心广场", selected.get(0).getName());

		// drawn in the hotspot symbol: white at alpha 100 inside, yellow border
		Bitmap shown = Maps.draw(map, -99999, Color.BLACK, hotspots);
		assertTrue(Maps.near(0x646464, shown.getPixel(256, 256), 3)); // 255 * 100 / 255
		assertTrue(Maps.near(0xFFFF00, shown.getPixel(220, 256), 3)); // left edge x = 220
		assertTrue(Maps.near(0x000000, shown.getPixel(200, 256), 3));

		Maps.tap(map, 40, 480); // no hotspot there: the selection stays
		assertEquals(1, selected.size());

		// a fresh layer finds the stored block on disk at its first tap
		selected.clear();
		// Rebuilds the whole map; the tap below comes before any draw, so a hit can only come from
		// the block written to disk above.
		map(3);
		Maps.tap(map, 256, 256);
		assertEquals(1, selected.size());
		assertEquals(1001, selected.get(0).getId());
	}

	@Test
	public void aboveOLevel4NothingIsFetchedOrSelected() throws Exception {
		map(1); // O level 5
		Maps.draw(map, -99999);
		// The level-5 base tile under the center has column floorDiv(x, 256) + 256; for example, a
		// center x of 300 gives column 257.
		OPoint c = map.getPixelsCenter();
		Maps.await(() -> base.getCacheManager().getTile(5, Math.floorDiv((int) c.getX(), 256) + 256,
				Math.floorDiv((int) c.getY(), 256) + 256) != null);
		// Waits a little longer so that a block request, if one had been made, would have had time
		// to land before the checks.
		Thread.sleep(300);
		Maps.tap(map, 256, 256);
		assertTrue(selected.isEmpty());
		// Not only was nothing selected, the `OCNJS` cache directory was never created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "OCN/CACHE/OCNJS").exists());
	}

	@Test
	public void changeMapTakesTheNextBlocksFromTheNewUrlUnderTheNewCacheName() throws Exception {
		map(3);
		// Switches the layer to map 15 and its URL before any draw has fetched a block for map 14.
		hotspots.ChangeMap(15, "http://map-js.example/resource/js/15/mapex");
		// The new block arrives in the background, so the test taps again on each poll until
		// something is selected.
		Maps.await(() -> {
			Maps.tap(map, 256, 256);
			return !selected.isEmpty();
		});
		// Id 2001 comes from map 15's block, not from the 1001 of map 14.
		assertEquals(2001, selected.get(0).getId());
		Maps.await(() -> stored(15));
		// Nothing was ever stored under map 14.
		assertFalse(stored(14));
	}

	/** One hotspot, a square in level-3 cell (4 col, 4 row) of level-5 block col, row, id col * 1000 + row. */
	static HotspotIndex block(int col, int row) {
		// Each level-5 block spans 4096 units, and the square starts 10 units in and is 90 wide;
		// for col 2, row 3 that gives x 8202, y 12298, id 2003 and cell key `3,8,12`.
		int x = col * 4096 + 10, y = row * 4096 + 10, id = col * 1000 + row;
		// The ring lists five points whose last point repeats the first, inside a block line built
		// by `line`.
		return new HotspotIndex(line("\"3," + col * 4 + "," + row * 4 + "\":[{\"id\":" + id + ",\"name\":\"块" + id
				+ "\",\"xs\":\"" + x + "," + (x + 90) + "," + (x + 90) + "," + x + "," + x + "\",\"ys\":\"" + y + "," + y
				+ "," + (y + 90) + "," + (y + 90) + "," + y + "\",\"x\":" + x + ",\"y\":" + y + "}]"), "OCNJS/99", 5, col, row);
	}

	@Test
	public void blocksWrittenAtOnceByTheLoadersEachReadBackTheirOwnHotspotsAtTheirOwnLength() throws Exception {
		// One cache instance is shared by all four threads.
		final HotspotDiskCache cache = new HotspotDiskCache(null, "OCNJS/99");
		Thread[] loaders = new Thread[4];
		for (int i = 0; i < loaders.length; i++) {
			final int first = i;
			loaders[i] = new Thread(() -> {
				// Thread i writes columns i, i + 4, i + 8 and so on, so the four threads cover all
				// 64 by 4 = 256 blocks between them and no block is written twice.
				for (int col = first; col < 64; col += 4)
					for (int row = 0; row < 4; row++) {
						MapTile<HotspotIndex> tile = new MapTile<HotspotIndex>("OCNJS/99", 5, col, row);
						tile.Data = block(col, row);
						try {
							cache.writeData(null, tile, null, null);
						} catch (java.io.IOException e) {
							throw new RuntimeException(e);
						}
					}
			});
			loaders[i].start();
		}
		for (Thread loader : loaders)
			loader.join();
		for (int col = 0; col < 64; col++)
			for (int row = 0; row < 4; row++) {
				byte[] data = new TileDiskCache().readTile(131073, "OCNJS/99", 5, col, row, 4);
				// A block read back has exactly its own serial length, so concurrent writes did
				// not mix or truncate blocks.
				assertEquals(block(col, row).getSerialLength(), data.length);
				HotspotIndex index = new HotspotIndex();
				index.read(data, 0);
				// The point lies 50 units into the block, inside the square that spans 10 to 100,
				// so it must find that block's own id.
				assertEquals(col * 1000 + row, index.findHotspot(new OPoint(col * 4096 + 50, row * 4096 + 50), 256, 256).getId());
			}
	}

	static byte[] line(String cells) {
		// Wraps the cells in a block line: a leading script statement, then `{"hotspot":{...}}`,
		// encoded as UTF-8.
		return ("var x=1;{\"hotspot\":{" + cells + "}}").getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void aBlockLineIsParsedIntoClosedRingsUntilABrokenLine() {
		String a = "\"3,4,8\":[{\"id\":7,\"name\":\"甲\",\"xs\":\"4200,4600,4600,4200,4200\",\"ys\":\"8300,8300,8700,8700,8300\",\"x\":4400,\"y\":8500}]";
		String b = "\"3,5,8\":[{\"id\":8,\"name\":\"乙\",\"xs\":\"5200,5600,5400,5200\",\"ys\":\"8300,8300,8600,8300\",\"x\":5400,\"y\":8400}]";
		// The data holds line a, a CRLF, a line cut off inside its first key, then line b.
		byte[] data = (new String(line(a), StandardCharsets.UTF_8) + "\r\n{\"hotspot\":{\"3,6\n"
				+ new String(line(b), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		// Block col 1, row 2 at level 5 spans x 4096 to 8191 and y 8192 to 12287, so both cells
		// lie inside it.
		HotspotIndex index = new HotspotIndex(data, "OCNJS/14", 5, 1, 2);
		HotspotData found = index.findHotspot(new OPoint(4300, 8400), 256, 256);
		assertEquals(7, found.getId());
		Ring ring = found.Data.getRings()[0];
		assertEquals(5, ring.getPointCount()); // read from the last value back to index 1, then closed
		assertTrue(ring.isClosed());
		// The column and row come from the cell key `3,4,8`.
		assertEquals("3/4/8", "3/" + found.getCol() + "/" + found.getRow());
		// x = 4700 lies right of the square's 4600 edge.
		assertNull(index.findHotspot(new OPoint(4700, 8400), 256, 256));
		assertNull(index.findHotspot(new OPoint(5400, 8400), 256, 256)); // after the broken line
	}

	@Test
	public void aSavedIndexReadsBackTheSameHotspotsUnderTheSameKeys() {
		String cells = "\"3,4,8\":[{\"id\":7,\"name\":\"甲\",\"xs\":\"4200,4600,4600,4200,4200\",\"ys\":\"8300,8300,8700,8700,8300\",\"x\":4400,\"y\":8500}],"
				+ "\"3,7,11\":[{\"id\":9,\"name\":\"丙站\",\"xs\":\"7200,7500,7500,7200\",\"ys\":\"11300,11300,11600,11300\",\"x\":7400,\"y\":11400}]";
		HotspotIndex index = new HotspotIndex(line(cells), "OCNJS/14", 5, 1, 2);
		// The buffer is 10 bytes longer than needed; `save` still returns exactly the serial
		// length.
		byte[] buffer = new byte[index.getSerialLength() + 10];
		assertEquals(index.getSerialLength(), index.save(buffer, 0));

		HotspotIndex copy = new HotspotIndex();
		// `read` returns the offset just past the block; with offset 0 that equals the length.
		assertEquals(index.getSerialLength(), copy.read(buffer, 0));
		HotspotData c = copy.findHotspot(new OPoint(7450, 11350), 256, 256);
		assertEquals(9, c.getId());
		assertEquals("丙站", c.getName());
		assertEquals(7400, c.getOcnX());
		assertEquals(11400, c.getOcnY());
		assertEquals("3/7/11", c.getKey());
		assertEquals(7, copy.findHotspot(new OPoint(4300, 8400), 256, 256).getId());
		// A lone byte is rejected with -1.
		assertEquals(-1, new HotspotIndex().read(new byte[] { 0x7E }, 0));
		int len = index.getSerialLength();
		byte[] two = new byte[2 * len];
		index.save(two, len); // a block after another
		// Read from offset len, it returns 2 * len, which confirms that `read` returns an end
		// offset and not a length.
		assertEquals(2 * len, copy.read(two, len));
		assertEquals(7, copy.findHotspot(new OPoint(4300, 8400), 256, 256).getId());

		HotspotData d = new HotspotData(3, "丁", new OPolygon(new OPoint[] { new OPoint(1, 2), new OPoint(3, 4) }), 5, 6, "p", 3, 1, 2);
		byte[] one = new byte[d.getSerialLength()];
		assertEquals(one.length, d.save(one, 0));
		HotspotData e = new HotspotData();
		assertEquals(one.length, e.read(one, 0));
		assertEquals("丁", e.getName());
		assertEquals(3, e.getId());
		// The second point's y value survives the round trip.
		assertEquals(4f, e.Data.getRings()[0].getPoints()[1].getY(), 0);
		assertEquals(-1, new HotspotData().read(new byte[] { 0x7F }, 0));
		// After `read`, the polygon has an extent again.
		assertNotNull(e.Data.getExtent());
	}
}
