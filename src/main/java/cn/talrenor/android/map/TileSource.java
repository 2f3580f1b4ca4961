package cn.talrenor.android.map;

/**
 * 瓦片获取回调接口
 */
interface TileSource {

	/**
	 * 瓦片是否失效
	 * @param level 级别
	 * @param column 地理列
	 * @param row 地理行
	 */
	public boolean tileIsInvalid(int level, int column, int row);

	/**
	 * 瓦片是否处于屏幕中
	 * @param level 级别
	 * @param col 地理列
	 * @param row 地理行
	 */
	public boolean isInScreen(int level, int col, int row);

	/**
	 * 获取瓦片地址
	 * @param level 级别
	 * @param col 列
	 * @param row 行
	 */
	public String getTileUrl(int level, int col, int row);

	
	/**
	 * 根据级别、行列号换算绘制所用的参数
	 */
	public int[] toPixelsLvClRw(int level, int col, int row);
	

	/**停止瓦片请求*/
    public void stopRequestTile();
	
	/**恢复瓦片请求*/
	public void startRequestTile();
	
}
