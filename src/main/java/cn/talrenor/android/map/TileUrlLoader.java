package cn.talrenor.android.map;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.o.android.io.NetworkManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 线程池瓦片请求类 */
class TileUrlLoader<T> extends Thread implements Handler.Callback{
	
	/**
	 * Stays null until run() has prepared the looper. Messages must carry a MapTile in obj.
	 * Volatile because the caches read it from other threads.
	 */
	public volatile Handler handler;

	/**
	 * Set by destroy, so a loader destroyed before its looper is ready quits it at once.
	 */
	private volatile boolean destroyed = false;
	private final String tag="MapTileUrlLoader";
	private final TileSource source;
	private final TileLoadListener<T> listener;
	
	public TileUrlLoader(TileSource source,String threadName,TileLoadListener<T> listener){
		
		super(threadName);
		this.source=source;
		this.listener=listener;
	}

	@Override
	public boolean handleMessage(Message msg) {
		//瓦片属性信息
		@SuppressWarnings("unchecked") MapTile<T> tile=(MapTile<T>)msg.obj;
		//该瓦片已经失效
		if(source.tileIsInvalid(tile.getLevel(),tile.getCol(),tile.getRow())){
			
			// Clearing the pending flag lets the tile be requested again later.
			listener.removePending(tile.getKey());
			Log.d(tag,Thread.currentThread().getName()+"请求无效！");
			return false;
			
		}
		//通知加载结果
		try {
			
			//加载瓦片
			byte[] data=NetworkManager.loadData(source.getTileUrl(tile.getLevel(),tile.getCol(), tile.getRow()));
			listener.onLoadSucceeded(tile, data);

		} catch (FileNotFoundException e) {
			// FileNotFoundException reports 0, which TileCache treats as permanent. Any other
			// IOException reports -1, which is retried.
			listener.onLoadFailed(tile,0);
		} catch (IOException e) {
			listener.onLoadFailed(tile,-1);
			e.printStackTrace();
			
		}
		return false;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler=new Handler(this);
		if(destroyed) Looper.myLooper().quit();
		Looper.loop();
		
	}
	@Override
	public void destroy(){
		destroyed=true;
		//终止消息循环
		if(handler!=null){
			
			// Quits the looper so the thread ends. handler is cleared so callers see the loader as
			// gone.
			handler.getLooper().quit();
			handler=null;
		}
		
	}
}
