/*
 * Holds a polygon as a list of Ring objects. Point edits go to a chosen ring, or by default to the
 * last one, and reset the cached Envelope. getExtent rebuilds that envelope by merging each ring's
 * extent. getDrawGeo yields one android Path per ring, in list order. save writes a tag of 3, a
 * big-endian ring count and then each ring's own bytes. read checks the tag and then reads that
 * many rings, so ring order survives a round trip.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.talrenor.android.map.MapView;

import java.util.ArrayList;

/**
 * List of rings. The cached bounding box is reset whenever the rings change.
 */
public final class OPolygon implements IGeometry{
	
	private static final long serialVersionUID = 0x3L;

	private Envelope cachedExtent;
	
	private ArrayList<Ring> rings;
	
	public OPolygon(){
		this.rings = new ArrayList<Ring>();
		this.cachedExtent = null;
	}	
	
	@Override
	public void destroy() {
		int len = this.rings.size();
		for (int i = 0; i < len; i++){
			// Each ring is destroyed before the list is emptied.
			this.rings.get(i).destroy();
		}
		this.rings.clear();
		this.cachedExtent = null;
	}
	
	public Ring[] getRings(){
		// A new array, but the Ring objects in it are shared with this polygon.
		return this.rings.toArray(new Ring[0]);
	}
	
	public OPolygon(Ring ring){
		this.rings = new ArrayList<Ring>();
		this.rings.add(ring);
		this.cachedExtent = null;
	}
	
	public OPolygon(OPoint[] points){
		this.rings = new ArrayList<Ring>();
		// All the points become a single new ring.
		this.addPoints(points);
		this.cachedExtent = null;
	}

	@Override
	public final void setEmpty() {
		this.rings.clear();
		this.cachedExtent = null;
	}

	
	public void addPoints(OPoint[] points) {
		Ring ring = new Ring();
		ring.addPoints(points);
		this.addRing(ring);
	}

	public void addRing(Ring ring) {
		this.rings.add(ring);
		this.cachedExtent = null;
	}
	
	public void addPoint(int ringIndex, int index, OPoint point) {
		// The ring changed without going through addRing, so the cache is reset here.
		this.rings.get(ringIndex).addPoint(index, point);
		this.cachedExtent = null;
	}

	public void addPoint(int index, OPoint point) {
		int ringsSize = this.rings.size();
		// Targets the last ring. On a polygon with no rings, get(-1) throws
		// IndexOutOfBoundsException.
		this.rings.get(ringsSize - 1).addPoint(index, point);
		this.cachedExtent = null;
	}

	public void addPoint(OPoint point) {
		int ringsSize = this.rings.size();
		this.rings.get(ringsSize - 1).addPoint(point);
		this.cachedExtent = null;
	}

	@Override
	public final Envelope getExtent() {
		Envelope ret = this.cachedExtent;
		if (null == ret){
			// Seeds that any real value replaces. With no rings the result stays inverted, with
			// xmin = MAX_VALUE above xmax. Rings boxed (0,0)-(2,2) and (1,-1)-(3,1) merge to
			// (0,-1)-(3,2).
			float xmin = Float.MAX_VALUE;
			float ymin = Float.MAX_VALUE;
			float xmax = -Float.MAX_VALUE;
			float ymax = -Float.MAX_VALUE;
			for (Ring ring : this.rings){
				Envelope env = ring.getExtent();
				// Independent ifs are used because each ring envelope has separate min and max
				// values.
				if (env.getXMin() < xmin){
					xmin = env.getXMin();
				}
				if (env.getXMax() > xmax){
					xmax = env.getXMax();
				}
				if (env.getYMin() < ymin){
					ymin = env.getYMin();
				}
				if (env.getYMax() > ymax){
					ymax = env.getYMax();
				}
			}
			ret = new Envelope(xmin, ymin, xmax, ymax);
			this.cachedExtent = ret;
		}
		return ret;
	}

	// only single-ring polygons are tested; any other polygon yields false
	public Boolean InPolygon(OPoint point) {
		Boolean bRet = false;
		// Polygons with zero rings or with several rings both return false.
		if (1 == this.rings.size()){
			bRet = this.rings.get(0).InRing(point);
		}
		return bRet;
	}
	
	@Override
	public String toJson(){
		return null;
	}
	
	public Path[] getDrawGeo(MapView map, OPoint mapCenter, int level, Matrix matrix){
		Path[] ret = new Path[this.rings.size()];
		for (int i = 0; i < this.rings.size(); i++){
			ret[i] = this.rings.get(i).getDrawGeo(map, mapCenter, level, matrix);
		}
		return ret;
	}

	@Override
	public int save(byte[] ret, int startPos) {
		int length = startPos;
		// shape type tag
		ret[length++] = 3;
		
		int ringCount = this.rings.size();
		for (int i = 0; i < 4; ++i){
			// The count is written high byte first, matching read.
			ret[length++] = (byte) (ringCount >> (24 - 8 * i) & 0xff);
		}
		
		for (Ring ring : this.rings){
			length = ring.save(ret, length);
		}			
		return length;
	}

	@Override
	public int read(byte[] polygon, int initPos){
		this.rings.clear();
		this.cachedExtent = null;
		int length = initPos;
		// Returns -1 after the rings have already been cleared.
		if (3 != polygon[length++]){
			return -1;
		}
		int count = (polygon[length++] & 0xff) << 24 |
					(polygon[length++] & 0xff) << 16 |
					(polygon[length++] & 0xff) << 8  |
					(polygon[length++] & 0xff);
		for (int i = 0; i < count; i++){
			Ring ring = new Ring();
			// Each ring.read returns the next offset, which chains the rings one after another.
			length = ring.read(polygon, length);
			this.rings.add(ring);
		}
		return length;
	}

	@Override
	public int getSerialLength() {
		int length = 0;
		for (Ring ring : this.rings){
			length += ring.getSerialLength();
		}
		// The added 5 is the tag byte plus the 4-byte ring count.
		return length + 5;
	}
}
