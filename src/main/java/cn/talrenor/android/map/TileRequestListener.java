package cn.talrenor.android.map;

/**瓦片操作监听接口*/
interface TileRequestListener {
	
	/**瓦片请求*/
	public void onTileRequested(int level,int col,int row,long time);
}
