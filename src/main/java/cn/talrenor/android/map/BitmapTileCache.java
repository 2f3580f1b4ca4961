/*
 * Stores map tiles as Android bitmaps on top of the generic tile cache. Raw bytes go to and come
 * from a TileDiskCache, either as packed tiles with block size 4 or as one file per tile, and
 * diskCacheEnabled chooses the layout on each call. decodeTile turns those bytes into a Bitmap. A
 * placeholder image from the app assets is decoded once, when first asked for, and then kept.
 */
package cn.talrenor.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.o.android.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Extends the functionality of TileCache to work with android Bitmaps
class BitmapTileCache extends TileCache {
	private Bitmap nopicBitmap = null;
	private final static Object nopicLock = new Object();
	/**
	 * Read on every readData, writeData and deleteData call, so changing it later hides earlier
	 * tiles, because each layout only finds data written in that same layout.
	 */
	private boolean diskCacheEnabled = true;
	private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
	
	public void setDiskCacheEnabled(boolean enabled) {
		this.diskCacheEnabled = enabled;
	}
	
	public BitmapTileCache(TileSource owner, String cacheDirName) {
		super(owner, 4, cacheDirName);
	}
	
	public void setBitmapConfig(Bitmap.Config config) {
		this.bitmapConfig = config;
	}
	
	/**
	 * Uses the configurable bitmapConfig, RGB_565 by default, and ignores the tile coordinates and
	 * fromNet. BitmapFactory returns null for bytes it cannot decode, and decodeTile passes that
	 * null on.
	 */
	protected Bitmap decodeBitmap(byte[] data, String path, int level, int col, int row, boolean fromNet) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = this.bitmapConfig;
		return BitmapFactory.decodeByteArray(data, 0, data.length,options);
	}

	@Override
	protected byte[] readData(String path, int level, int col, int row) throws IOException {
		if (diskCacheEnabled) {
			return this.diskCache.readTile(0x00010001,path, level, col, row, 4);
		} else {
			// The same path/level/col/row that writeData joins from filePath and name.
			String key = path + "/" + level + "/" + col + "/" + row;
			return this.diskCache.readFile(key);
		}
	}

	@Override
	protected void writeData(byte[] data, MapTile tile, String filePath,
			String name) throws IOException {
		if (this.diskCacheEnabled) {
			this.diskCache.writeTile(0x00010001, tile.getPath(), tile.getLevel()
					, tile.getCol(),tile.getRow(),4,data,0,data.length);
		} else {
			this.diskCache.writeFile(filePath, name, data, 0, data.length);
		}
	}

	@Override
	protected void deleteData(String path, int level, int col, int row) {
		if (this.diskCacheEnabled) {
			try {
				this.diskCache.deleteTile(0x00010001,path, level, col, row, 4);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Logged even when deleteTile threw, since the exception is only printed.
			LogUtils.d("TiledLayerManager", "deleteDiskData-" + path + "/" + level + "/" + col + "/" + row);
		} else {
			String key = path + "/" + level + "/" + col + "/" + row;
			this.diskCache.deleteFile(key);
		}
	}

	@Override
	protected Object decodeTile(byte[] data, String path, int level, int col,
			int row, boolean fromNet) {
		return decodeBitmap(data, path, level, col, row, fromNet);
	}

	protected Bitmap getNopicBitmap() {
		if (this.nopicBitmap == null) {
			// The lock is static, so loading is serialised across all instances, while the decoded
			// result is kept per instance.
			synchronized(nopicLock) {
				if (this.nopicBitmap == null) {
					InputStream nopicStream;
					ByteArrayOutputStream outStream;
					byte[] buffer = new byte[1024];
					int len=0;

					try {
						// Needs the owning source to be a Layer with a map context; a
						// ClassCastException or a missing asset ends in the catch below.
						nopicStream = ((Layer)this.source)._Map.getContext().getAssets().open("nopic.png");
						outStream = new ByteArrayOutputStream();
						while ((len = nopicStream.read(buffer)) != -1) {
							outStream.write(buffer, 0, len);
						}
						
						outStream.close();
						nopicStream.close();
						byte[] data =  outStream.toByteArray();
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						// Fixed at RGB_565 here rather than taken from bitmapConfig.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						
						this.nopicBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
					} catch (Exception e) {
						// On failure the field stays null, so this call returns null and the next
						// call tries the load again.
						e.printStackTrace();
					}
				}
			}
		}
		return this.nopicBitmap;
	}

}
