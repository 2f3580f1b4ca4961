/*
 * Caches tiles at two levels. getTile checks memory, then the subclass readData on disk, and
 * otherwise queues a request to a loader thread chosen by col + row. Loaders answer through
 * onLoadSucceeded or onLoadFailed, which decode, store in memory, ask for a redraw of visible
 * tiles and write to disk. pendingKeys blocks duplicate requests, retryCounts limits retries after
 * I/O errors, and failedKeys makes getTile return null from then on. startLoaders must run before
 * getTile or stopRequests, because they use the loaders and listenerExecutor it creates.
 */
package cn.talrenor.android.map;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 瓦片缓存
 */
abstract class TileCache<T> implements TileLoadListener<T> {

	/**
	 * Volatile because getTile, stopRequests and subclass readData read or set it on different
	 * threads.
	 */
	protected volatile boolean requestsStopped=false;
	

	protected MemoryTileCache<T> memoryCache;

	protected TileDiskCache diskCache;

	private TileUrlLoader<T>[] loaders;

	private String cacheDirName;

	protected TileSource source;
	
	/**正在加载的瓦片信息管理*/
	private final ConcurrentHashMap<String,Boolean> pendingKeys=new ConcurrentHashMap<String,Boolean>();
	
	/**瓦片重试次数管理*/
	private final ConcurrentHashMap<String,Integer> retryCounts=new ConcurrentHashMap<String,Integer>();
	
	/**失败的瓦片信息管理*/
	private final ConcurrentHashMap<String,Boolean> failedKeys=new ConcurrentHashMap<String,Boolean>();
	
	/**瓦片请求监听类*/
	private TileRequestListener listener;
	
	/**监听线程池*/
	private ExecutorService listenerExecutor;
	
	/**
	 * Holds one lock object per key, so one thread at a time reads the disk for that key. An entry
	 * is removed only when the recheck finds the tile already in memory.
	 */
	private ConcurrentHashMap<String,Object> lockers=new ConcurrentHashMap<String,Object>();
	

	public TileCache(TileSource source,int loaderCount,String cacheDirName) {
		
		
		this.source=source;
		this.cacheDirName=cacheDirName;
		//内存缓存
		memoryCache = new MemoryTileCache<T>(source);
		//磁盘缓存
		diskCache = new TileDiskCache();
		//瓦片请求线程加载器
		loaders = new TileUrlLoader[loaderCount];

	}

	/**
	 * A second call restarts only loaders that are null or no longer alive, and rebuilds the
	 * listener executor only if it is missing or shut down.
	 */
	void startLoaders() {

		int len=loaders.length;
		
		for (int i = 0; i < len; i++) {
			
			if (loaders[i] == null || !loaders[i].isAlive()) {

				loaders[i] = new TileUrlLoader<T>(source,"LoaderThread" + i, this);
				loaders[i].start();
				
			}
		}

		
		if(listenerExecutor==null || listenerExecutor.isShutdown()){
			
			listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				
				@Override
	    		public Thread newThread(Runnable r) {
						
						Thread t = new Thread(r, "Listener - Thread");
						t.setPriority(Thread.NORM_PRIORITY - 1);// 优先级适当降低.
						return t;
				}
			});
		}
		
	}

	void release() {
		shutdownLoaders();
	}

	/**
	 * Drops the queued requests and the caches of the old folder, then requests again.
	 */
	void changeCacheDir(String newDirName) {
		
		this.stopRequests();
		this.cacheDirName=newDirName;
		//清空磁盘缓存
		this.diskCache.clear();
        
        memoryCache.clear();
        this.pendingKeys.clear();
        this.failedKeys.clear();
        this.retryCounts.clear();
        this.startRequests();
	}
	

	/** 设置瓦片请求监听 */
	void setListener(TileRequestListener listener){
		
		this.listener=listener;
	}
	
	/** 设置内存缓存大小 */
	void setCapacity(int capacity) {
		this.memoryCache.setCapacity(capacity);

	}

	/** 获取内存缓存大小 */
	int getCapacity() {

		return this.memoryCache.getCapacity();

	}
	
	public Boolean hasTile(int level,int col,int row){
		
		return this.memoryCache.containsTile(level, col, row);
	}
	/** 停止瓦片请求 */
	void stopRequests(){
		
		// Only what-0 messages are removed, the only kind this class posts. pendingKeys is cleared
		// so those tiles can be requested again after startRequests.
		this.requestsStopped=true;
		
		for (int i = 0; i < loaders.length; i++) {

			Handler handler = loaders[i].handler;
			if (handler != null)
				handler.removeMessages(0);

		}
        
        pendingKeys.clear();

	}
	/** 恢复瓦片请求 */
	void startRequests(){
		this.requestsStopped=false;
	}

	/** 从缓存中取得缓存对象，如果取不到，则发送消息给消息转发器稍后去网络获取 */
	public T getTile(final int level,final int col,final int row) {
		
		if(listener!=null){
			
			// The time is taken on the calling thread, so the listener sees when the request was
			// made, not when the task runs.
			final long time=AnimationUtils.currentAnimationTimeMillis();
			if (!listenerExecutor.isShutdown()) {//线程池已关闭时不再提交任务
				try {
					listenerExecutor.execute(new Runnable() {
						
						@Override
						public void run() {
							// 数据无效
							if (source.tileIsInvalid(level, col, row))return;
							listener.onTileRequested(level, col, row, time);
							
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		}
		
		// Example: cacheDirName img, level 3, col 5, row 7 gives the key img/3/5/7.
		String key=this.cacheDirName+"/"+level+"/"+col+"/"+row;
		if(this.failedKeys.containsKey(key)) return null;
		
		T tile = this.memoryCache.getData(key);
		
		//内存中没有该瓦片
		if (tile == null) {
			try {
				
				Object tileLock=null;
				// If another thread inserts a lock first, putIfAbsent returns that lock, so both
				// threads synchronize on the same object.
				if((tileLock=this.lockers.get(key))==null){
					tileLock=new Object();
					Object otherLock=lockers.putIfAbsent(key, tileLock);
					if(otherLock!=null) tileLock=otherLock;
				}
				synchronized (tileLock) {
					
					// Checked again inside the lock, because another thread may have loaded the
					// tile while this one waited.
					tile = this.memoryCache.getData(key);
					
					if(tile!=null){
						
						this.lockers.remove(key);
						return tile;
					}
					byte[] data = readData(cacheDirName, level, col, row);
					if (data == null) {
						
						//本地没有缓存
						if(requestsStopped) return null;
						MapTile<T> info = new MapTile<T>(cacheDirName,level, col, row);
						//正在请求该瓦片
						if(pendingKeys.containsKey(info.getKey())) return null;
						//增加请求标识
						pendingKeys.put(info.getKey(),false);
						//从网络下载数据
						Handler handler = loaders[Math.abs(col + row) % loaders.length].handler;
						
						//等待加载线程创建消息处理器
						while (handler == null) {
							// Waits in 100 ms steps until the chosen loader's run() has created
							// its handler.
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							handler = loaders[Math.abs(col + row) % loaders.length].handler;
						}

						Message msg = handler.obtainMessage(0,info);
						handler.sendMessage(msg);
						return null;
					} else {
				
						try {
							
							// Disk bytes are decoded with fromNet false. A null result or an
							// exception deletes the disk entry, so the next call fetches the tile
							// from the network.
							tile = decodeTile(data, cacheDirName, level, col, row, false);
							if(tile==null){
								deleteData(cacheDirName,level,col,row);
								return null;
							}
							this.memoryCache.putData(tile, cacheDirName,level, col, row);
							return tile;

						} catch (Exception e) {
							deleteData(cacheDirName,level,col,row);
							e.printStackTrace();	
						}
						return null;
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached only after an IOException from readData, when tile is still null.
			return tile;

		} else {
			return tile;

		}
	}
	
	public void shutdownLoaders() {
		
		// Besides stopping the threads, this empties the disk and memory caches.
		if (!listenerExecutor.isShutdown()) {
			listenerExecutor.shutdown();
		}

		for (int i = 0; i < loaders.length; i++) {

			loaders[i].destroy();
		}
        //清空磁盘缓存
		this.diskCache.clear();
        
        memoryCache.clear();
	}

	/** 移除加载的瓦片信息 */
	@Override
	public void removePending(String key) {
		pendingKeys.remove(key);
	}

	/** 加载失败 */
	@Override
	public void onLoadFailed(MapTile<T> tile,int resultCode) {
		//未知错误可以进行有限制的重新请求
		if(resultCode==0) failedKeys.put(tile.getKey(), false);
		else{
			
			int times=1;
			//获取加载次数
			if(this.retryCounts.containsKey(tile.getKey())){
				
				times=this.retryCounts.get(tile.getKey())+1;
				this.retryCounts.remove(tile.getKey());
			}
			//不超过最大 重新回环加载
			if(times<5 && !source.tileIsInvalid(tile.getLevel(),tile.getCol(),tile.getRow())){
				
				this.retryCounts.put(tile.getKey(), times);
				Handler handler = loaders[Math.abs(tile.getCol()+tile.getRow())%loaders.length].handler;
				Message msg=handler.obtainMessage(0,tile);
				handler.sendMessage(msg);
			}
			//超过最大进行记录 下次直接返回失败 不进行重新加载
			if(times>=5)
			{
				this.failedKeys.put(tile.getKey(), false);
				
			}
			
		}
		pendingKeys.remove(tile.getKey());
	}
	
	/** 加载完毕 */
	@Override
	public void onLoadSucceeded(MapTile<T> tile, byte[] data) {
		// 数据无效不进行处理
		if(!source.tileIsInvalid(tile.getLevel(),tile.getCol(),tile.getRow())){
			//中途图块是否失效
			tile.Data=decodeTile(data, tile.getPath(), tile.getLevel(), tile.getCol(), tile.getRow(),true);
			if(tile.Data==null){
				
				// A null decode ends here, so nothing is redrawn and nothing is written to disk.
				pendingKeys.remove(tile.getKey());
				return;
			}
			this.memoryCache.putTile(tile);
			
		}
		
		// source is cast to Layer, so the source passed in must be a Layer.
		MapOpConstant operType=((Layer)source)._Map.getMapState();
		//相应地址在当前目标视图范围内 直接进行重绘
		if(source.isInScreen(tile.getLevel(),tile.getCol(),tile.getRow())&& operType!=MapOpConstant.ZOOM){
			//得到绘制信息
			int[] arg=source.toPixelsLvClRw(tile.getLevel(), tile.getCol(), tile.getRow());
			((Layer)source)._Map.requestTile((Layer) source,arg[0],arg[1], arg[2]);
			((Layer) source)._Dirty = true;
		}
		
		//放入磁盘
		try {
			// The disk write comes after the memory store and redraw request. A write error is
			// printed and does not undo them.
			writeData(data, tile, tile.getPath()+"/"+tile.getLevel()+"/"+tile.getCol(), String.valueOf(tile.getRow()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		pendingKeys.remove(tile.getKey());
	}
	
	protected abstract T decodeTile(byte[] data, String path, int level,
			int col, int row, boolean fromNet);

	protected abstract byte[] readData(String path,int level,int col,int row)throws IOException;
	
	protected abstract void writeData(byte[] data,MapTile<T> tile,String filePath,String name)throws IOException;

	protected abstract void deleteData(String subPath,int level,int col,int row);
	
}
