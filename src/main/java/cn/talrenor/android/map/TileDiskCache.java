/*
 * Keeps cached tile bytes on device storage in two layouts. Plain files live under basePath by
 * relative path. Packed tiles live per path and level in pairs of files: an .ODa data file that
 * new tile bytes are appended to, and an .OIx index file holding a 4-byte head plus 128x128
 * entries of offset and length, which writeTile fills, readTile looks up and deleteTile zeroes.
 * Index files are memory-mapped once and shared through indexBuffers until clear(). Each public
 * method returns null or false when storage is not usable.
 */
package cn.talrenor.android.map;

import cn.o.android.utils.DeviceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ConcurrentHashMap;

// Simple cache Mechanism for tile map image
class TileDiskCache {
	private String basePath = "";
	private final byte[] readBuffer = new byte[1024];
	/**
	 * One mapping per index file path, shared by writeTile, readTile and deleteTile until clear()
	 * drops it. Read without the lock by the loader threads; changed only under it.
	 */
	private final ConcurrentHashMap<String, MappedByteBuffer> indexBuffers = new ConcurrentHashMap<String, MappedByteBuffer>(); 
	/**
	 * Guards creating and caching index mappings in writeIndexEntry, readTile and deleteTile, and
	 * clearing them in clear().
	 */
	private final Object lock = new Object();
	
	public TileDiskCache() {
		basePath = String.format("%s/OCN/CACHE/",DeviceManager.getStoragePath()) + "/";
	}

	public byte[] readFile(String filePath) throws IOException {
		if (!DeviceManager.storageUsable()) {
			return null;
		}

		File file = new File(basePath + filePath);

		if (file.exists()) {
			BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(file));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			int len=0;

			try {
				while ((len = inStream.read(readBuffer)) != -1) {
					outStream.write(readBuffer, 0, len);
				}
			} finally {
				inStream.close();
			}

			outStream.close();
			byte[] data =  outStream.toByteArray();
			// An empty file is reported the same way as a missing one.
			if (data.length == 0) return null;
			return data;
		} else {
			return null;
		}
	}

	public void deleteFile(String filePath) {
		if (!DeviceManager.storageUsable()) {
			return;
		}

		File file = new File(basePath + filePath);

		if (file.exists()) {
			file.delete();
		}
	}

	public boolean writeFile(String filePath, String name, byte[] data, int index,
			int length) throws IOException {

		if (!DeviceManager.storageUsable()) {
			return false;
		}

		File file = new File(basePath + filePath);
		// Creates the parent directory; the tile file is written only if createNewFile succeeds,
		// so an existing file is kept untouched and false is returned.
		if (!file.exists()){  
			file.mkdirs();  
		}  

		file = new File(basePath + filePath + "/" + name);

		if (file.createNewFile()) {
			BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
			try {
				outStream.write(data, index, length);
				outStream.flush();
			} finally {
				outStream.close();
			}

			return true;
		} else {
			return false;
		}
	}

	public boolean writeTile(int head,  String path, int level, int tileCol 
			, int tileRow, int blockSize, byte[] data, int datIdx, int datLen) throws IOException {
		
		if (!DeviceManager.storageUsable()) {
			return false;
		}
		// Tiles are spread over blockSize file pairs by (col+row) mod blockSize and packed into a
		// narrower column. With blockSize 4, col 5, row 2: flag 3, packed col 1, entry (1,2) of
		// C0R0.OIx3 and C0R0.ODa3. With col -3, row 1: flag 2, packed col -1, startC -1, indexC
		// 127.
		int flag = Math.abs(tileCol+tileRow) % blockSize;
		int col = (int)Math.floor((double)(tileCol-flag+tileRow) / blockSize);
		int row = tileRow;
		int startC = (int) Math.floor(col / (double)128);
		int startR = (int) Math.floor(row / (double)128);
		int indexC = col - startC*128;
		int indexR = row - startR*128;
		String root = basePath + path + "/" + level;
		File file = new File(root);
		
		if (!file.exists()){  
			file.mkdirs();  
		}  
		String idxName = "C" + startC + "R" + startR + ".OIx" + flag;
		// Minus signs become M, so startC -1 gives "CM1R0.OIx2".
		idxName = idxName.replace("-","M");
		String datName = "C" + startC + "R" + startR + ".ODa" + flag;
		datName = datName.replace("-","M");
		file = new File(root + "/" + datName);
		
		// The data is appended first because the index entry needs the offset it was written at.
		int dataIdx = appendTileData(file,head,data,datIdx,datLen);
		
		String fileStr = root + "/" + idxName;
		
		return writeIndexEntry(fileStr,head,indexC,indexR,dataIdx,datLen);
	}
	
	private int appendTileData(File file, int head,
			byte[] data, int datIdx, int datLen) throws IOException {
		FileChannel channel;
		long dataIdx; 
		MappedByteBuffer mappedbuffer;
		RandomAccessFile raFile = null;
		
		try {
			if (!file.exists()){
				raFile = new RandomAccessFile(file,"rw");
				channel = raFile.getChannel();
				// Only 4 bytes are written: flip sets the limit to the position after putInt.
				ByteBuffer buffer  = ByteBuffer.allocateDirect(8);
				buffer.putInt(head);
				buffer.flip();
				channel.write(buffer);
				
			} else {
				raFile = new RandomAccessFile(file,"rw");
				channel = raFile.getChannel();
			}
			// New bytes start at the current end, and mapping past the end grows the file by
			// datLen. The mapping stays usable after the channel and file are closed, which is why
			// the copy happens after the finally.
			dataIdx = raFile.length();
			mappedbuffer = channel.map(FileChannel.MapMode.READ_WRITE, dataIdx, datLen);
			channel.close();
		} finally {
			// Closed when the head write or the mapping fails too.
			if (raFile != null) raFile.close();
		}
		// Copies the tile bytes into the mapping and forces them out before the offset is
		// returned.
		mappedbuffer.put(data,datIdx,datLen);
		mappedbuffer.force();
		// Offsets are stored as 4-byte ints in the index entry.
		return (int)dataIdx;
	}

	private boolean writeIndexEntry(String fileStr, int head, int col,
			int row, int daIdx, int daLen) throws IOException {
		RandomAccessFile raFile = null;
		FileChannel channel;
		long size;
		MappedByteBuffer buffer;

		
		//New the index buffer
		buffer = indexBuffers.get(fileStr);
		// Lock-free fast path; the recheck under the lock keeps two threads from mapping and
		// caching the same file twice.
		if (buffer == null) {
			synchronized(lock){
				if (indexBuffers.containsKey(fileStr)) {
					buffer = indexBuffers.get(fileStr);
				} else {
					try {
			
						File file = new File(fileStr);
						if (file.exists()){
							raFile = new RandomAccessFile(file,"rw");
							channel = raFile.getChannel();
						} else {
							raFile = new RandomAccessFile(file,"rw");
							channel = raFile.getChannel();
							ByteBuffer byteBuffer  = ByteBuffer.allocateDirect(4);
							byteBuffer.putInt(head);
							byteBuffer.flip();
							channel.write(byteBuffer);
							//Make it real
							channel.force(false);
						}
						/*每一条映射记录占8个字节，
						 * 前面4个字节用来保存数据起始位置，
						 * 后面4个字节用来保存数据的长度*/
						size = 4+ 128*128*8;
						// The whole index is mapped at once, 4 + 128*128*8 = 131076 bytes, which
						// grows a new file to that size.
						buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
						indexBuffers.put(fileStr, buffer);
						channel.close();
					} finally {
						// Closed when the head write or the mapping fails too.
						if (raFile != null) raFile.close();
					}
				}
			}
		}
		/*每一条映射记录占8个字节，
		 * 前面4个字节用来保存数据起始位置，
		 * 后面4个字节用来保存数据的长度*/
		int index = 4 + (row*128 + col)*8;
		// Absolute putInt leaves the shared buffer's position alone, so callers working on other
		// entries do not disturb each other. Entry (1,2) sits at 4 + 257*8 = 2060.
		buffer.putInt(index,daIdx);
		buffer.putInt(index+4,daLen);
		//make it real
		buffer.force();
		return true;
	}

	public byte[] readTile(int head, String path, int level, int tileCol, int tileRow, int blockSize) throws IOException {
		MappedByteBuffer buffer;
		
		if (!DeviceManager.storageUsable()) {
			return null;
		}

		int flag = Math.abs(tileCol + tileRow) % blockSize;
		int col = (int)Math.floor((double)(tileCol-flag+tileRow) / blockSize);
		int row = tileRow;
		int startC = (int) Math.floor(col / (double)128);
		int startR = (int) Math.floor(row / (double)128);
		int indexC = col - startC*128;
		int indexR = row - startR*128;
		String idxName = "C" + startC + "R" + startR + ".OIx" + flag;
		idxName = idxName.replace("-","M");
		String datName = "C" + startC + "R" + startR + ".ODa" + flag;
		datName = datName.replace("-","M");

		String fileStr = basePath + path + "/" + level + "/" + idxName; 
		int datIdx;
		int datLen;
		
		//New the index buffer
		buffer = indexBuffers.get(fileStr);
		if (buffer == null) {
			File file = new File(fileStr);

			// A missing index file means no tile, and reading never creates one.
			if (!file.exists()){  
				return null;
			} 
			
			synchronized(lock){
				if (indexBuffers.containsKey(fileStr)) {
					buffer = indexBuffers.get(fileStr);
				} else {
					RandomAccessFile raFile = new RandomAccessFile(file,"rw");
					try {
						FileChannel channel = raFile.getChannel();
						/*每一条映射记录占8个字节，
						 * 前面4个字节用来保存数据起始位置，
						 * 后面4个字节用来保存数据的长度*/
						long size = 4+ 128*128*8;
						// Mapped READ_WRITE even for lookups, since the same cached buffer later
						// serves writeTile and deleteTile.
						buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
						channel.close();
					} finally {
						// Closed when the mapping fails too.
						raFile.close();
					}
					indexBuffers.put(fileStr, buffer);
				}
			}
		}
		/*每一条映射记录占8个字节，
		 * 前面4个字节用来保存数据起始位置，
		 * 后面4个字节用来保存数据的长度*/
		int index = 4 + (indexR*128 + indexC)*8;// skip the 4-byte header
		datIdx = buffer.getInt(index);
		datLen = buffer.getInt(index+4);
		// A zero length marks an empty or deleted entry.
		if (datLen ==0) return null;
		return readDataRange(basePath + path + "/" + level + "/" + datName, datIdx, datLen);
	}
	
	private byte[] readDataRange(String file, int datIdx, int datLen) throws IOException {
		FileInputStream fileStream = new FileInputStream(file);
		FileChannel channel = fileStream.getChannel();
		MappedByteBuffer buffer;
		try {
			// Maps only this tile's own range of the data file, read-only.
			buffer = channel.map(FileChannel.MapMode.READ_ONLY, datIdx, datLen);
			channel.close();
		} finally {
			// Closed when the mapping fails too.
			fileStream.close();
		}
		byte[] data = new byte[datLen];
		buffer.get(data);
		return data;
	}

	public boolean deleteTile(int head,  String path, int level, int tileCol 
			, int tileRow, int blockSize) throws IOException {
		MappedByteBuffer buffer;
		if (!DeviceManager.storageUsable()) {
			return false;
		}
		int flag = Math.abs(tileCol+tileRow) % blockSize;
		int col = (int)Math.floor((double)(tileCol-flag+tileRow) / blockSize);
		int row = tileRow;
		int startC = (int) Math.floor(col / (double)128);
		int startR = (int) Math.floor(row / (double)128);
		int indexC = col - startC*128;
		int indexR = row - startR*128;
		String root = basePath + path + "/" + level;
		String idxName = "C" + startC + "R" + startR + ".OIx" + flag;
		idxName = idxName.replace("-","M");
		String fileStr = root + "/" + idxName; 
		
		File file;

		//New the index buffer
		buffer = indexBuffers.get(fileStr);
		if (buffer == null) {
			file = new File(fileStr);
			if (!file.exists()){  
				return false;
			} 
			synchronized(lock){
				if (indexBuffers.containsKey(fileStr)) {
					buffer = indexBuffers.get(fileStr);
				} else {
					RandomAccessFile raFile = new RandomAccessFile(file,"rw");
					try {
						FileChannel channel = raFile.getChannel();
						/*每一条映射记录占8个字节，
						 * 前面4个字节用来保存数据起始位置，
						 * 后面4个字节用来保存数据的长度*/
						long size = 4+ 128*128*8;
						buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
						channel.close();
					} finally {
						// Closed when the mapping fails too.
						raFile.close();
					}
					indexBuffers.put(fileStr, buffer);
				}
			}
		}
		
		// A head that differs from the index file's first int leaves the entry alone and returns
		// false.
		if (head != buffer.getInt(0)) {
			return false;
		}
		int index = 4 + (indexR*128 + indexC)*8;
		// One 8-byte write zeroes both offset and length, while the tile's bytes are left in place
		// in the .ODa file.
		buffer.putLong(index,0);
		buffer.force();
		return true;
	}

	/**
	 * Only drops the cached mappings. No file changes, and the next access maps the index file
	 * again. Under the lock, so a recheck there sees the mapping it finds still cached.
	 */
	public void clear() {
		
		synchronized(lock){
			indexBuffers.clear();
		}
	}

}
