/*
 * Adapts the generic tiled layer to a map whose own level numbers (O levels) run opposite to the
 * layer's indices: an O level equals the level count minus the layer level. Tile loads add a
 * per-O-level offset to column and row, and toPixelsLvClRw subtracts the same offset, so both must
 * read the same table. Centers and full-extent checks convert between OCN and pixel coordinates at
 * the matching O level.
 */
package cn.talrenor.android.map;

import android.graphics.Bitmap;

import cn.o.android.map.geometry.Envelope;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.utils.ProjConvert;

public final class OcnMap2D5Layer extends TiledLayer {

	// 设置地图可缩放到的最大O级别
	public void setMaxOLevel(int oLv) {
		super.setMinLevel(getLevels() - oLv);
	}

	// 设置地图可缩放到的最小O级别
	public void setMinOLevel(int oLv) {
		super.setMaxLevel(getLevels() - oLv);
	}

	private String layerName = "OcnMap2D5Layer";
	private String tileUrlFormat;

	public OcnMap2D5Layer() {
		// Six levels opened at O level 3, so _Level starts at 6 - 3 = 3.
		this(14, "http://q%1$s.tiles.example/resource/mappic/14" , 3, 6,
				new OPoint(1012244F, 1121560F));
	}

	/**
	 * 
	 * @param mapId
	 *            O地图id
	 * @param api_url
	 *            瓦片地址的前缀
	 * @param oMaxLv
	 *            打开地图后的默认显示的级别 range(1~levels)
	 * @param levels
	 *            该地图的可显示的总级别
	 * @param initCenter
	 *            中心点投影坐标
	 */
	private OcnMap2D5Layer(int mapId, String api_url,
			int oMaxLv, int levels, OPoint initCenter) {
		super("OCNMAP/" + mapId);
		// The prefix may itself hold %1$s, which getTileUrl fills with a host index; %2$s to %4$s
		// take level, column and row.
		this.tileUrlFormat = api_url + "/3/lv%2$s/%3$s,%4$s.jpg?v=m";
		_Level = levels - oMaxLv;
		double[] resolutions = new double[levels];
		for (int i = 0; i < levels; i++)
			resolutions[i] = (2 << (12 - i));
		setTileInfo(new TileInfo(resolutions));

		SpatialReference ocnSR = SpatialReference.create(SpatialReference.LOCAL_OCN);// 默认的空间参考设置为OCN独立坐标系
		ocnSR.setTileInfo(getTileInfo());
		setDefaultSpatialReference(ocnSR);
		// Must follow setTileInfo and the _Level assignment, because the overridden setInitCenter
		// converts at getOLevel().
		setInitCenter(initCenter);
	}

	// 计算中心点或指定投影坐标的Pixel投影坐标
	/**
	 * 根据OCN投影坐标计算相对应的Pixel的投影坐标
	 * 
	 * @param ocnPoint
	 *            ocn投影坐标点
	 * @return
	 */
	public OPoint toPixelsPoint(OPoint ocnPoint){
		return ProjConvert.ocnPtToPixelsPt(ocnPoint, getOLevel());
	}

	/**
	 * 获得Pixel投影坐标相对应的OCN投影坐标点
	 * 
	 * @param pixelsPoint
	 *            像素投影坐标点
	 * @return
	 */
	public OPoint toOcnPoint(OPoint pixelsPoint){
		return ProjConvert.pixlesPtToOcnPt(pixelsPoint, getOLevel());
	}

	public int getOLevel() {
		return getLevels() - getCurrentLevel();
	}

	@Override
	public void setInitCenter(OPoint initCenter) {
		OPoint pt = toPixelsPoint(initCenter);
		_CenterX = (int) pt.getX();
		_CenterY = (int) pt.getY();
	}

	private static final int[] levelOffsets =
	{ 4096, 2048, 1024, 512, 256, 128, 64, 32, 16 };

	@Override
	protected Bitmap getTile(int level, int col, int row) {
		int oLv = getLevels() - level;
		// levelOffsets[oLv - 1] covers O levels 1 to 9 only; at O level 3 the offset is 1024, so
		// column -2 is loaded as 1022.
		int offset = levelOffsets[oLv - 1];
		return super.getTile(oLv, offset + col, offset + row);
	}

	@Override
	public String getTileUrl(int level, int col, int row) {
		// The host index spreads requests over four values: column 4097 and row 4098 sum to 8195,
		// giving 3.
		return String.format(tileUrlFormat,
				Math.abs(col + row) % 4, level, col, row);
	}

	@Override
	public boolean isInFullExtent(int level, int col, int row) {
		int oLv = getLevels() - level;
		TileInfo tileInfo = getTileInfo();
		// Tests the tile's top-left corner, converted to OCN at the tile's O level; a null full
		// extent counts as inside.
		OPoint ocnPt = ProjConvert.pixlesPtToOcnPt(new OPoint(
				col * tileInfo.TileWidth, row * tileInfo.TileWidth), oLv);
		Envelope fullExtent = getFullExtent();
		if(fullExtent == null)
			return true;
		
		OPoint pt = fullExtent.getLowerLeft();
		if (ocnPt.getX() < pt.getX() || ocnPt.getY() < pt.getY())
			return false;
		pt = fullExtent.getUpperRight();
		if (ocnPt.getX() > pt.getX() || ocnPt.getY() > pt.getY())
			return false;
		return true;
	}

	@Override
	public int[] toPixelsLvClRw(int oLv, int oCol, int oRow) {
		int level = getLevels() - oLv;
		int offset = levelOffsets[oLv - 1];
		// Inverse of getTile: O level 3, column 1022 becomes layer level 3 (with 6 levels) and
		// column -2.
		return new int[] { level, oCol - offset, oRow - offset };
	}

}
