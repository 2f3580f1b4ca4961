/*
 * Represents a single vertex with float x/y map coordinates. It keeps two lazily built caches: a
 * zero-size Envelope for getExtent, and a map from projection key to pixel-space point for
 * getDrawGeo. setX, setY, setEmpty and read change coordinates, and each clears both caches so no
 * stale value survives. getDrawGeo converts map coordinates to pixels once per spatial reference
 * class and level. It then maps pixels to the screen on every call, using the current center,
 * matrix and view size. save and read use 8 bytes, two big-endian float bit patterns with no type
 * tag, so OPath can place points directly after its count.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;

import cn.talrenor.android.map.MapView;
import cn.talrenor.android.map.TiledLayer;
import cn.o.android.utils.ProjConvert;

import java.util.HashMap;

public final class OPoint implements IGeometry {
	
	private static final long serialVersionUID = 0x2L;

	private float xCoord;
	
	private float yCoord;
	
	/**
	 * Built on the first getExtent call and reset by every coordinate change.
	 */
	private Envelope cachedExtent;
	
	/**
	 * Created only on the first successful projection and null until then, which is why every use
	 * checks for null first.
	 */
	private HashMap<String, OPoint> drawCache;
	
	public OPoint(){
		// NaN marks unset coordinates, the same as setEmpty.
		this.xCoord  = Float.NaN;
		this.yCoord  = Float.NaN;
		this.cachedExtent = null;
	}
	
	public OPoint(float x, float y){
		this.xCoord = x;
		this.yCoord = y;
		this.cachedExtent = null;
	}
	
	@Override
	public void destroy() {
		if (null != this.drawCache){
			this.drawCache.clear();
		}
	}
	
	public void setX(float val){
		this.xCoord = val;
		if (null != this.drawCache){
			this.drawCache.clear();
		}
		this.cachedExtent = null;
	}
	
	public void setY(float val){
		this.yCoord = val;
		if (null != this.drawCache){
			this.drawCache.clear();
		}
		this.cachedExtent = null;
	}
	public float getX(){
		return this.xCoord;
	}
	
	public float getY(){
		return this.yCoord;
	}
	
	@Override
	public final void setEmpty(){
		this.xCoord = Float.NaN;
		this.yCoord = Float.NaN;
		if (null != this.drawCache){
			this.drawCache.clear();
		}
		this.cachedExtent = null;
	}
	
	@Override
	public final Envelope getExtent() {
		Envelope ret = this.cachedExtent;
		if (null == ret){
			ret = new Envelope(this.xCoord, this.yCoord, this.xCoord, this.yCoord);
			this.cachedExtent = ret;
		}
		return ret;
	}
	
	@Override
	public String toJson(){
		return null;
	}

	@SuppressWarnings("incomplete-switch")
	public OPoint getDrawGeo(MapView map, OPoint mapCenter, int pyramidLevel, Matrix matrix) {	
		SpatialReference spatialRef = map.getSpatialReference();
		// pixel positions are cached per spatial reference class and level
		final String key = spatialRef.getClass() + "/" + pyramidLevel;
		if (null != this.drawCache && 
			this.drawCache.containsKey(key)){
			// On a cache hit only the pixel-to-screen step runs, because the center and matrix
			// change as the map moves.
			return ProjConvert.pixlesPtToScreenPt(this.drawCache.get(key),
												  										   mapCenter, 
												  										   matrix, 
												  										   map.getWidth(), 
												  										   map.getHeight());
		}
		OPoint drawGeometryPt = null;		
		switch (spatialRef.getID()){
		case SpatialReference.LOCAL_OCN:
			// Passes getLevels() minus the level, so with 18 levels, level 3 becomes 15.
			drawGeometryPt = ProjConvert.ocnPtToPixelsPt(this, 
																			 spatialRef.getLevels() - pyramidLevel);
			break;
		case SpatialReference.LOCAL_DB_09__MERCATOR:
			TiledLayer.TileInfo tInfo = spatialRef.getTileInfo();
			drawGeometryPt = ProjConvert.toPixlesPt(this, 
																	  (float)tInfo.getResolutions()[pyramidLevel], 
																	  tInfo.Origin, 
																	  null);
			// Flips the sign of pixel y before it is cached.
			drawGeometryPt.setY(-drawGeometryPt.getY());
			break;
		}
		// Other reference IDs leave this null, so nothing is cached and null is returned.
		if (null != drawGeometryPt){
			if (null == this.drawCache){
				this.drawCache = new HashMap<String, OPoint>(10);
			}
			this.drawCache.put(key, drawGeometryPt);
			return ProjConvert.pixlesPtToScreenPt(drawGeometryPt, 
												  mapCenter, 
												  matrix, 
												  map.getWidth(), 
												  map.getHeight());
		}
		return null;
	}

	@Override
	public int save(byte[] ret, int startIndex){
		int xMapped = Float.floatToIntBits(this.xCoord);
		for (int i = 0; i < 4; i++){
			// ((3 - i) << 3) yields shifts 24, 16, 8 and 0, so the high byte comes first, as in
			// Envelope.writeFloat.
			ret[startIndex++] = (byte)(xMapped >> ((3 - i) << 3) & 0xff); 
		}
		int yMapped = Float.floatToIntBits(this.yCoord);
		for (int i = 0; i < 4; i++){
			ret[startIndex++] = (byte)(yMapped >> ((3 - i) << 3) & 0xff); 
		}
		return startIndex;
	}
	
	@Override
	public int read(byte[] src, int srcPos){
		int coordinate;
		// Masking with 0xff keeps negative bytes from sign-extending.
		coordinate = (src[srcPos++] & 0xff) << 24 |
				     (src[srcPos++] & 0xff) << 16 |
				     (src[srcPos++] & 0xff) << 8  |
				     (src[srcPos++] & 0xff);
		this.xCoord = Float.intBitsToFloat(coordinate);
		
		coordinate = (src[srcPos++] & 0xff) << 24 |
					 (src[srcPos++] & 0xff) << 16 |
					 (src[srcPos++] & 0xff) << 8  |
					 (src[srcPos++] & 0xff);
		this.yCoord = Float.intBitsToFloat(coordinate);
		// The caches are cleared after reading so the next projection uses the new coordinates.
		if (null != this.drawCache){
			this.drawCache.clear();
		}
		this.cachedExtent = null;
		return srcPos;
	}

	@Override
	public int getSerialLength() {
		// Two 4-byte floats and no tag byte.
		return 4 * 2;
	}
}
