package cn.talrenor.android.map;

import cn.o.android.utils.LogUtils;

import java.io.IOException;

/**
 * Tiles are read, written and deleted with the same fixed arguments (131073 and 4), so all three
 * calls address the same disk entry.
 */
class HotspotDiskCache extends TileCache<HotspotIndex> {

	/**
	 * This buffer is reused by every write, so the loader threads write one at a time. It grows to
	 * the largest serial length seen so far and never shrinks.
	 */
	private byte[] buffer=new byte[4096*10];

	public HotspotDiskCache(TileSource owner,String cacheDirName) {
		// The cache runs 4 loader threads.
		super(owner, 4,cacheDirName);
		
	}

	protected HotspotIndex createTile(byte[] data, String path, int level,
			int col, int row, boolean fromNet) {
		HotspotIndex result;
		// Network bytes go straight to the constructor. Disk bytes were produced by save(), so
		// read(data, 0) restores them.
		if(fromNet){
			result=new HotspotIndex(data,path, level, col, row);
		}else{
			result=new HotspotIndex();
			result.read(data, 0);
		}
		return result;
	}

	@Override
	protected byte[] readData(String path, int level, int col, int row)
			throws IOException {
		// Once requests are stopped, this reports no local data. getTile then returns null without
		// queuing a download.
		if(requestsStopped) return null;
		return diskCache.readTile(131073, path, level, col, row, 4);
		
	}

	@Override
	protected synchronized void writeData(byte[] data, MapTile<HotspotIndex> tile, String filePath,
			String name) throws IOException {
		//覆盖父类写出
		if(tile.Data==null) return;
		int len=tile.Data.getSerialLength();
		if(buffer.length<len) buffer=new byte[len];
		int count=tile.Data.save(buffer,0);
		// Only the count bytes that save() wrote are stored. The raw network bytes in data are
		// never written.
		diskCache.writeTile(131073, tile.getPath(), tile.getLevel(), tile.getCol(),tile.getRow(), 4, buffer, 0,count);
		
	}

	@Override
	protected void deleteData(String subPath, int level, int col, int row) {
		try {
			diskCache.deleteTile(131073, subPath, level, col, row, 4);
		} catch (IOException e) {
			e.printStackTrace();
		}
		LogUtils.d("HotspotLayerManager","deleteDiskData-"+subPath+"/"+level+"/"+col+"/"+row);
	}

	@Override
	protected HotspotIndex decodeTile(byte[] data, String path, int level, int col, int row,
			boolean fromNet) {
		
		return createTile(data, path, level, col, row,fromNet);
	}

}
