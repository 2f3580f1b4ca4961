/*
 * Represents an axis-aligned bounding box as four float bounds in map coordinates. It offers
 * corner points, a test of whether the box is visible on the map view, and a fixed 17-byte binary
 * form. The visibility test projects two corners through OPoint.getDrawGeo and compares them with
 * the view size. save writes a type tag of 4 and then xMin, yMin, xMax, yMax as big-endian float
 * bit patterns. read expects the same tag and order and returns the offset just past the record,
 * or -1 on a tag mismatch.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;

import cn.talrenor.android.map.MapView;

public final class Envelope implements IGeometry {		
	private static final long serialVersionUID = 0x4L;
	
	private float xMin;
	
	private float xMax;
	
	private float yMin;
	
	private float yMax;
	
	/**
	 * The argument order is xmin, ymin, xmax, ymax, which differs from the field order. Nothing
	 * checks that a minimum is not above its maximum.
	 */
	public Envelope(float xmin, float ymin, float xmax, float ymax){
		this.xMin = xmin;
		this.xMax = xmax;
		this.yMin = ymin;
		this.yMax = ymax;
	}
	
	@Override
	public void destroy() {

	}
	
	public final float getXMin(){
		return this.xMin;
	}
	
	public final float getYMin(){
		return this.yMin;
	}
	
	public final float getXMax(){
		return this.xMax;
	}
	
	public final float getYMax(){
		return this.yMax;
	}
	
	public final void setXMin(float xmin){
		this.xMin = xmin;
	}
	
	public final void setYMin(float ymin){
		this.yMin = ymin;
	}
	
	public final void setXMax(float xmax){
		this.xMax = xmax;
	}
	
	public final void setYMax(float ymax){
		this.yMax = ymax;
	}
	
	/**
	 * Each corner call builds a new OPoint, so its projection cache starts empty and isInScreen
	 * reprojects the corners on every call.
	 */
	public OPoint getLowerLeft(){
		return new OPoint(this.xMin, this.yMin);
	}

	public OPoint getLowerRight(){
		return new OPoint(this.xMax, this.yMin);
	}
	
	public OPoint getUpperLeft(){
		return new OPoint(this.xMin, this.yMax);
	}
	
	public OPoint getUpperRight(){
		return new OPoint(this.xMax, this.yMax);
	}
	
	@Override
	public final void setEmpty(){
		// NaN in every bound; in Java any < or > comparison against NaN is false.
		this.xMin = Float.NaN;
		this.xMax = Float.NaN;
		this.yMin = Float.NaN;
		this.yMax = Float.NaN;		
	}

	/**
	 * Rejects only a box lying wholly past one screen edge, so a box partly on screen counts as
	 * visible. OCN y grows down the screen, so lower-left (xMin, yMin) is the box's top-left corner
	 * on screen and upper-right its bottom-right.
	 */
	@SuppressWarnings("incomplete-switch")
	public boolean isInScreen(MapView map, OPoint mapCenter, int level, Matrix matrix) {
		SpatialReference spatialRef = map.getSpatialReference();
		// only this spatial reference is checked; every other one counts as visible
		switch (spatialRef.getID()){
		case SpatialReference.LOCAL_OCN:
			OPoint scrPt = getLowerLeft().getDrawGeo(map, mapCenter, level, matrix);
			// For example, with a view 480 pixels wide, a projected left edge at x = 500 means the
			// whole box starts right of the screen.
			if (scrPt.getX() > map.getWidth() || 
				scrPt.getY() > map.getHeight()){
				return false;
			}
			scrPt = getUpperRight().getDrawGeo(map, mapCenter, level, matrix);
			// A projected right edge at or below 0 means the box ends at or left of the left edge.
			// The same holds for the top edge.
			if (scrPt.getX() <= 0 ||
				scrPt.getY() <= 0){
				return false;
			}
			break;
		}
		return true;
	}	
	
	/**
	 * Uses the map's current pixel center, level and transformation matrix.
	 */
	public boolean isInScreen(MapView map){
		return this.isInScreen(map, 
							   map.getPixelsCenter(), 
							   map.getLevel(), 
							   map.getMapTransformation());	
	}
	
	@Override
	public final Envelope getExtent() {
		// Returns this same object, so setters called on the result change this envelope.
		return this;
	}

	@Override
	public String toJson(){
		return null;
	}

	@Override
	public int save(byte[] ret, int initPos){
		int length = initPos;
		// shape type tag
		ret[length++] = 4;

		// writeFloat fills 4 bytes but does not return an offset, so each call is followed by an
		// explicit advance of 4.
		writeFloat(this.xMin, ret, length);
		length += 4;
		writeFloat(this.yMin, ret, length);
		length += 4;
		writeFloat(this.xMax, ret, length);
		length += 4;
		writeFloat(this.yMax, ret, length);
		length += 4;		
		
		return length;
	}
	
	@Override
	public int read(byte[] extent, int initPos){
		int length = initPos;
		// The tag byte is consumed whether or not it matches. On a mismatch no field is touched.
		if (4 != extent[length++]){
			return -1;
		}
		this.xMin = readFloat(extent, length);
		length += 4;
		this.yMin = readFloat(extent, length);
		length += 4;
		this.xMax = readFloat(extent, length);
		length += 4;
		this.yMax = readFloat(extent, length);
		length += 4;
		return length;
	}
	
	
	private float readFloat(byte[] src, int startPos){
        int tmp;
        // Masking with 0xff stops negative bytes from sign-extending into the higher bits.
        tmp = (src[startPos++] & 0xff) << 24;
        tmp |= (src[startPos++] & 0xff) << 16;
        tmp |= (src[startPos++] & 0xff) << 8;
        tmp |= (src[startPos++] & 0xff);
        return Float.intBitsToFloat(tmp);
	}
	
	private void writeFloat(float val, byte[] des, int startPos){
		int length = startPos;
		int iValue = Float.floatToIntBits(val);
		for (int i = 0 ; i < 4; i++){
			// With i = 0 the shift is 24, so the highest byte is written first, which matches
			// readFloat.
			des[length++] = (byte) (iValue >> (24 - 8 * i) & 0xff);
		}
	}
	
	@Override
	public int getSerialLength() {
		// 1 tag byte + 4 floats × 4 bytes = 17, the number of bytes save writes.
		return 17;
	}
}
