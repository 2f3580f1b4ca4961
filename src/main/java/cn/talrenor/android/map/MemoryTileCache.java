/*
 * Holds decoded tiles in memory, keyed by tile key, in a ConcurrentHashMap shared by the loader,
 * draw and cache threads. Each put schedules a trim task on a single static low-priority executor.
 * When the map is over capacity, that task removes only the tiles the source reports invalid,
 * recycling any Bitmap data, so the map can stay above capacity while all its tiles are valid.
 * clear recycles every Bitmap it holds and empties the map.
 */
package cn.talrenor.android.map;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 内存缓存
 */
class MemoryTileCache<T> {

	/**瓦片信息管理*/
	private final ConcurrentHashMap<String, MapTile<T>> tiles=new ConcurrentHashMap<String,MapTile<T>>();

	private final TileSource source;
	
	/**
	 * The default is 50 entries. It is checked only by trim tasks, never by putTile itself.
	 */
	private int capacity = 50;
	
	private final Object lock=new Object();
	
	private static final Object staticLock=new Object();
	
	private static ExecutorService recycleExecutor;
	
	/**
	 * Scratch list used only inside a trim task while lock is held, and emptied at the end of each
	 * task.
	 */
	private final ArrayList<String> removedKeys=new ArrayList<String>();
	
	static{
		
		if(recycleExecutor==null){
			
			synchronized (staticLock) {
			
				if(recycleExecutor==null)
				{
					// A single thread runs the trim tasks of all instances one after another, and
					// is shared because the field is static.
					recycleExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
					
							@Override
				    		public Thread newThread(Runnable r) {
								
								Thread t = new Thread(r, "RecycleService - Thread");
								t.setPriority(Thread.NORM_PRIORITY - 1);// 优先级适当降低.
								return t;
							}
					});
					
				}
			}
		}
		
	}
	
	public MemoryTileCache(TileSource source) {

		this.source = source;

	}

	/** 设置缓存大小 */
	void setCapacity(int capacity) {

		this.capacity = capacity;
	}

	/** 获取内存缓存大小 */
	int getCapacity() {

		return this.capacity;
	}

	public boolean putData(T data,String path,int level,int col,int row) {

		MapTile<T> obj=new MapTile<T>(path, level, col, row);
		obj.Data=data;
        return putTile(obj);
	}

	public boolean putTile(MapTile<T> cacheData) {

		// The replaced tile's Bitmap is recycled. Holders of the old bitmap must not draw it
		// afterwards. Read once, as the trim thread may remove it meanwhile.
		MapTile<T> obj = this.tiles.get(cacheData.getKey());
		if (obj != null) {

			T data=obj.Data;
			if(data instanceof Bitmap){
				((Bitmap)data).recycle();
			}

		}
		// Reached for both new and replacing keys. Any bitmap recycle for a replaced entry happens
		// before the new tile is stored.
		this.tiles.put(cacheData.getKey(),cacheData);

		// 内存缓存是否过大
		trimCache();
		return true;
	}

	/**
	 * The key is built as level/col/row, with no path part.
	 */
	public boolean containsTile(int level, int col, int row) {

		return this.tiles.containsKey(level + "/" + col + "/" + row);

	}

	
	public T getData(String key){
		
		MapTile<T> data = tiles.get(key);

		if (data != null)
			return data.Data;
		else
			return null;
	}

	// 内存缓存过大进行释放
	private void trimCache() {
		
		recycleExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				// The size is checked again under the lock. A task queued behind one that already
				// trimmed then does nothing.
				if(capacity<tiles.size()){
					synchronized (lock) {
						if(capacity<tiles.size()){
							Iterator<MapTile<T>> iter=tiles.values().iterator();
							
							while(iter.hasNext()){
								MapTile<T> obj=iter.next();
								if (obj != null)
								{
									// Only invalid tiles are collected, so valid tiles are never
									// evicted even past capacity.
									if(source.tileIsInvalid(obj.getLevel(),obj.getCol(),obj.getRow()))
									{
										removedKeys.add(obj.getKey());
									}
								}
							}
							
							// Keys are gathered during the iteration and removed in this second
							// pass. An error on one key is printed and the others are still
							// removed.
							for(int i=0;i<removedKeys.size();i++){
								
								try {
									MapTile<T> obj=tiles.remove(removedKeys.get(i));
									//取得移走的对象
									if(obj==null) continue;
									T data= obj.Data;
							
									//如果是图片则手动释放
									if(data instanceof Bitmap){
										((Bitmap)data).recycle();
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							removedKeys.clear();
						}
					}
				}
			}
		});
	}
	/** 清空内存缓存 */
	public void clear(){
		
		// Bitmaps are recycled before the map is emptied, so callers must not draw any bitmap
		// obtained before clear.
		Iterator<MapTile<T>> iter=tiles.values().iterator();
		
		while(iter.hasNext()){
			MapTile<T> obj=iter.next();
			if(obj==null) continue;
			T data= obj.Data;
	
			//如果是图片则手动释放
			if(data instanceof Bitmap){
				((Bitmap)data).recycle();
			}
			
		}
		tiles.clear();
		
		System.gc();
		
	}

}
