package cn.o.android.map.geometry;

import cn.talrenor.android.map.TiledLayer;

/**
 * Spatial Reference Class
 */
public class SpatialReference {
	public static final int WKID_WGS84 = 4326;
	public static final int WKID_WGS84_WEB_MERCATOR = 102113;
	public static final int LOCAL_OCN = -999;
	public static final int LOCAL_DB_09__MERCATOR = -998;
	public static final int LOCAL_DB_09 = -997;
	private TiledLayer.TileInfo tileInfo;
	private int wkid;
	
	/**
	 * Requires setTileInfo first; one level per resolution.
	 */
	public int getLevels(){
		return tileInfo.getResolutions().length;
	}
	
	public TiledLayer.TileInfo getTileInfo() {
		return tileInfo;
	}

	public void setTileInfo(TiledLayer.TileInfo tileInfo) {
		this.tileInfo = tileInfo;
	}

	/**
	 * Instances come from create, with tileInfo null until set.
	 */
	protected SpatialReference(int wkid){
		this.wkid = wkid;
	}
	
	public int getID(){
		return wkid;
	}
	
	/**
	 * Create a spatial reference for the given coordinate system
	 * @param wkid The only mark of coordinate system
	 * @return
	 */
	public static SpatialReference create(int wkid){
		return new SpatialReference(wkid);
	}
}
