package cn.talrenor.android.map;

/** 加载进度监听接口 */
interface TileLoadListener<T> {
	
	/** 移除加载的瓦片信息 */
	public void removePending(String key);

	/** 加载失败 */
	public void onLoadFailed(MapTile<T> tile,int resultCode);
	
	/** 加载完毕 */
	public void onLoadSucceeded(MapTile<T> tile,byte[] data);

}
