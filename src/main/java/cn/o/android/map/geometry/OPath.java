/*
 * Holds an ordered list of OPoint vertices; OPolyline uses it as one part of a line. Every mutator
 * resets the cached Envelope, and getExtent rebuilds it lazily from the current points. getDrawGeo
 * projects each vertex through OPoint.getDrawGeo and joins the results with straight segments into
 * an android Path. save writes a tag of 9, a big-endian point count and then each point's 8 bytes.
 * read expects that layout and replaces the current contents.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.talrenor.android.map.MapView;

import java.util.ArrayList;

/**
 * Ordered vertex list whose bounding box is cached until its points change.
 */
public class OPath implements IGeometry {
	
	private static final long serialVersionUID = 9L;
		
	private ArrayList<OPoint> points;
	
	private Envelope cachedExtent;

	public OPath() {
		this.points = new ArrayList<OPoint>();

		this.cachedExtent = null;		
	}
	
	@Override
	public void destroy() {
		int len = this.points.size();
		for (int i = 0; i < len; i++){
			// Clears each vertex's projection cache. The vertices are the caller's own objects,
			// because addPoint stores the reference it is given.
			this.points.get(i).destroy();
		}
		this.points.clear();
		this.cachedExtent = null;
	}
	
	public void addPoints(OPoint[] vertices) {
		for (OPoint pt : vertices) {
			// Appends at the end, so array order becomes vertex order.
			this.addPoint(this.points.size(), pt);
		}
	}

	public void addPoint(OPoint newPoint) {
		this.addPoint(this.points.size(), newPoint);
	}

	public void addPoint(int index, OPoint newPoint) {
		this.points.add(index, newPoint);
		this.cachedExtent = null;
	}

	public OPoint[] getPoints() {
		return this.points.toArray(new OPoint[0]);
	}

	public void removePoint(int index) {
		this.points.remove(index);
		this.cachedExtent = null;
	}

	@Override
	public final Envelope getExtent(){
		Envelope ret = this.cachedExtent;
		if (null == ret){
			// The path must not be empty: get(0) throws IndexOutOfBoundsException when there are
			// no points.
			OPoint pt = this.points.get(0);
			float xmin = pt.getX();
			float ymin = pt.getY();
			float xmax = pt.getX();
			float ymax = pt.getY();
			for (int i = 1; i < this.points.size(); ++i){
				pt = this.points.get(i);
				// else-if works because min and max both start at the first point. For example,
				// (2,5), (0,7), (4,1) gives x 0..4 and y 1..7.
				if (pt.getX() < xmin){
					xmin = pt.getX();
				}else if (pt.getX() > xmax){
					xmax = pt.getX();
				}
				if (pt.getY() < ymin){
					ymin = pt.getY();
				}else if (pt.getY() > ymax){
					ymax = pt.getY();
				}
			}
			ret = new Envelope(xmin, ymin, xmax, ymax);
			this.cachedExtent = ret;
		}
		return ret;
	}

	public Path getDrawGeo(MapView map, OPoint mapCenter, int level, Matrix matrix){
		Path ret = new Path();		
		// The first vertex gets moveTo and the others lineTo, and the path is left open. This also
		// requires at least one point.
		OPoint pt = this.points.get(0).getDrawGeo(map, mapCenter, level, matrix);
		ret.moveTo(pt.getX(), pt.getY());
		for (int i = 1; i < this.points.size(); i++){
			pt = this.points.get(i).getDrawGeo(map, mapCenter, level, matrix);
			ret.lineTo(pt.getX(), pt.getY());
		}
		return ret;
	}
	@Override
	public void setEmpty() {
		this.points.clear();
		this.cachedExtent = null;
	}

	@Override
	public String toJson() {
		return null;
	}

	@Override
	public int save(byte[] ret, int initPos){
		int length = initPos;
		// shape type tag
		ret[length++] = 9;

		int ptCount = this.points.size();
		for (int i = 0; i < 4; i++){
			// The count is written high byte first, matching the decoding in read.
			ret[length++] = (byte) (ptCount >> (24 - 8 * i) & 0xff);
		}
		for (OPoint pt : this.points){
			length = pt.save(ret, length);
		}		
		return length;
	}

	@Override
	public int read(byte[] path, int initPos){
		this.points.clear();
		this.cachedExtent = null;
		int length = initPos;
		// On a tag mismatch it returns -1 after the points have already been cleared.
		if (9 != path[length++]){
			return -1;
		}
		int count = (path[length++] & 0xff) << 24 | 
					(path[length++] & 0xff) << 16 |
					(path[length++] & 0xff) << 8  |
					(path[length++] & 0xff);		
		for (int i = 0; i < count; ++i){
			OPoint pt = new OPoint();
			length = pt.read(path, length);
			this.points.add(pt);
		}		
		return length;
	}

	@Override
	public int getSerialLength() {
		// 1 tag byte + 4 count bytes + 8 per point; for example, 3 points give 29.
		return 5 + 8 * this.points.size();
	}
}
