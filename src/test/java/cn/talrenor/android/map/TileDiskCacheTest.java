/*
 * Checks the tile disk cache in four ways: tiles fetched by a drawn layer land in block files, or
 * in plain level/column/row files with compact cache off, and a fresh layer reads them back; a
 * changed cache folder receives the tiles again; single tiles are written, read and deleted, also
 * at negative coordinates; and nothing is stored while external storage is not mounted. Cache
 * coordinates are the layer's tile coordinates plus 1024.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import server.MapServer;

@RunWith(RobolectricTestRunner.class)
public class TileDiskCacheTest {

	private static final int COL = 988, ROW = 1095; // O level 3 tile under the default center

	@BeforeClass
	public static void server() throws Exception {
		MapServer.start();
	}

	@Before
	public void mount() {
		// Every test starts with storage mounted; the last test switches it to removed to show
		// that writes are refused then.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A layer in a laid-out map that has drawn once, so it asked for its visible tiles. */
	static OcnMap2D5Layer drawnLayer(boolean compact, String folder) throws Exception {
		MapView map = new MapView(Maps.activity());
		OcnMap2D5Layer base = new OcnMap2D5Layer();
		base.setSaveCompactCache(compact);
		map.addLayer(base);
		Maps.layOut(map, 512, 512);
		// The folder is set after layout and before the first draw, so the tiles that draw asks
		// for are stored under it.
		if (folder != null)
			base.setCacheFolder(folder);
		Maps.draw(map, -99999);
		return base;
	}

	static File cacheDir() {
		// Root under which folder names such as OCNMAP/14 and T are resolved.
		return new File(Environment.getExternalStorageDirectory(), "OCN/CACHE");
	}

	@Test
	public void arrivedTilesGoToBlockFilesAndAFreshLayerReadsThemFromDisk() throws Exception {
		drawnLayer(true, null);
		final TileDiskCache disk = new TileDiskCache();
		// Polls through a second cache object that reads the disk, until the fetched tile has been
		// written there.
		Maps.await(() -> disk.readTile(0x00010001, "OCNMAP/14", 3, COL, ROW, 4) != null);
		// block of 128 x 128 slots: column (988 - 3 + 1095) / 4 = 520 in C4, row 1095 in R8, flag 3
		assertTrue(new File(cacheDir(), "OCNMAP/14/3/C4R8.OIx3").exists());
		assertTrue(new File(cacheDir(), "OCNMAP/14/3/C4R8.ODa3").exists());

		MapView map = new MapView(Maps.activity());
		OcnMap2D5Layer fresh = new OcnMap2D5Layer();
		map.addLayer(fresh);
		// The new layer is neither laid out nor drawn; getTile takes layer coordinates, 1024 below
		// the cache's column and row.
		assertNotNull(fresh.getTile(3, COL - 1024, ROW - 1024));
	}

	@Test
	public void withCompactCacheOffTilesArePlainFilesReadBackByAFreshLayer() throws Exception {
		drawnLayer(false, null);
		// With compact cache off each tile is one file at folder/level/column/row.
		final File tile = new File(cacheDir(), "OCNMAP/14/3/" + COL + "/" + ROW);
		// The wait ends as soon as the file has any bytes.
		Maps.await(() -> tile.length() > 0);

		MapView map = new MapView(Maps.activity());
		OcnMap2D5Layer fresh = new OcnMap2D5Layer();
		fresh.setSaveCompactCache(false);
		map.addLayer(fresh);
		Bitmap fromDisk = fresh.getTile(3, COL - 1024, ROW - 1024);
		assertNotNull(fromDisk);
		// The centre pixel must match the served tile colour within a tolerance of 12, which
		// leaves room for the loss of the JPEG the server sends.
		assertTrue(Maps.near(MapServer.tileColor(3, COL, ROW), fromDisk.getPixel(128, 128), 12));
	}

	@Test
	public void setCacheFolderFetchesTheTilesAgainIntoTheNewFolder() throws Exception {
		drawnLayer(true, "OCNMAP/other");
		final TileDiskCache disk = new TileDiskCache();
		// The tile shows up under OCNMAP/other, so it was fetched and written into the new folder.
		Maps.await(() -> disk.readTile(0x00010001, "OCNMAP/other", 3, COL, ROW, 4) != null);
	}

	@Test
	public void oneTileIsWrittenReadAndDeletedAlsoAtNegativeColumnsAndRows() throws Exception {
		TileDiskCache disk = new TileDiskCache();
		// Positive, negative and beyond-128 positions, so the tiles fall into different block
		// files.
		int[][] tiles = { { 5, 9 }, { -1, 0 }, { -130, -7 }, { 130, 200 } };
		for (int[] t : tiles)
			disk.writeTile(0x00010001, "T", 2, t[0], t[1], 4, new byte[] { 1, (byte) t[0], (byte) t[1] }, 0, 3);
		for (int[] t : tiles)
			assertArrayEquals(new byte[] { 1, (byte) t[0], (byte) t[1] },
					disk.readTile(0x00010001, "T", 2, t[0], t[1], 4));
		// Counted as in the first test's comment with rounding down, tile (-130, -7) gives column
		// (-130 - 2 - 7) / 4 = -35, in block -1, and row -7, in block -1, each written as M1.
		assertTrue(new File(cacheDir(), "T/2/CM1RM1.OIx1").exists());
		// Deleting a stored tile reports true; the next lines show that only that tile is gone and
		// a neighbour in the same block file stays readable.
		assertTrue(disk.deleteTile(0x00010001, "T", 2, -1, 0, 4));
		assertNull(disk.readTile(0x00010001, "T", 2, -1, 0, 4));
		assertNotNull(disk.readTile(0x00010001, "T", 2, -130, -7, 4));
		// a fresh cache reads what the first one wrote; another head is refused
		assertNotNull(new TileDiskCache().readTile(0x00010001, "T", 2, 5, 9, 4));
		assertFalse(new TileDiskCache().deleteTile(131073, "T", 2, 5, 9, 4));
		// A slot that was never written reads as null even though its block file exists.
		assertNull(disk.readTile(0x00010001, "T", 2, 6, 9, 4));
	}

	@Test
	public void nothingIsStoredWhileStorageIsNotMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TileDiskCache disk = new TileDiskCache();
		// With storage removed, every write reports false and readFile finds nothing.
		assertFalse(disk.writeTile(0x00010001, "T", 2, 1, 1, 4, new byte[] { 1 }, 0, 1));
		assertFalse(disk.writeFile("T", "f", new byte[] { 1 }, 0, 1));
		assertNull(disk.readFile("T/f"));
	}
}
