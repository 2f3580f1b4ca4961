/*
 * Holds an ordered list of points that forms a polygon ring, with its bounding envelope cached in
 * cachedExtent. addPoint, removePoint, setEmpty, read and destroy clear that cache so getExtent
 * rebuilds it. InRing first rejects points outside the envelope, then casts a horizontal ray to
 * count edge crossings. The ring can also be turned into an Android Path for drawing and written
 * to or read from a byte buffer.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.talrenor.android.map.MapView;

import java.util.ArrayList;

public class Ring implements IGeometry{
	private static final long serialVersionUID = 10L;
	/**
	 * Insertion order matters: every consecutive pair of points is treated as one edge by InRing
	 * and getDrawGeo.
	 */
	private ArrayList<OPoint> points = new ArrayList<OPoint>();
	
	/**
	 * Built lazily by getExtent and cleared whenever the point list changes.
	 */
	private Envelope cachedExtent;
	
	public void addPoints(OPoint[] points){
		for(OPoint pt : points){
			// Each point is appended at the current end, so the array order is kept.
			addPoint(this.points.size(), pt);
		}
	}
	
	public void addPoint(OPoint point){
		addPoint(points.size(), point);
	}
	
	public void addPoint(int index, OPoint point){
		points.add(index, point);
		cachedExtent = null;
	}
	
	public OPoint[] getPoints(){
		return points.toArray(new OPoint[0]);
	}
	
	public int getPointCount(){
		return points.size();
	}
	
	/**
	 * 
	 * @param index 位置
	 */
	public void removePoint(int index){
		points.remove(index);
		cachedExtent = null;
	}
	
	public Boolean isClosed(){
		// Needs at least one point, because an empty list throws on get(0); the coordinates must
		// match exactly as floats.
		OPoint startPt = points.get(0);
		OPoint endPt = points.get(points.size() - 1);
		if(startPt.getX() == endPt.getX() && startPt.getY() == endPt.getY()){
			return true;
		}
		return false;
	}
	
	/**
	 * Close ring
	 */
	public void makeClose(){
		if(!isClosed()){
			OPoint startPt = points.get(0);
			// A copy of the first point is appended, so the final edge back to the start becomes
			// an explicit pair.
			points.add(new OPoint(startPt.getX(), startPt.getY()));
		}
	}
	
	/**
	 * Clear point
	 */
	@Override
	public final void setEmpty() {
		points.clear();
		cachedExtent = null;
	}
	
	@Override
	public final Envelope getExtent() {
		Envelope extent = cachedExtent;
		if(extent == null){
			// Min and max start at the first point, so an empty ring throws here.
			OPoint startPt = points.get(0);
			float xmin = startPt.getX();
			float ymin = startPt.getY();
			float xmax = startPt.getX();
			float ymax = startPt.getY();
			for(int i = 1; i < points.size(); i++){
				OPoint pt = points.get(i);
				if(pt.getX() < xmin){
					xmin = pt.getX();
				}else if(pt.getX() > xmax){
					xmax = pt.getX();
				}
				if(pt.getY() < ymin){
					ymin = pt.getY();
				}else if(pt.getY() > ymax){
					ymax = pt.getY();
				}
			}
			// Example: (0,0), (4,1) and (2,-3) give xmin 0, ymin -3, xmax 4 and ymax 1.
			extent = new Envelope(xmin, ymin, xmax, ymax);
			cachedExtent = extent;
		}
		return extent;
	}
	
	/**
	 * See if the point is in the range of geometry
	 * @param point Judge the point
	 * @return
	 */
	public boolean InExtent(OPoint point) {
		Envelope extent = getExtent();
		// The bounds are inclusive, so a point on the envelope's border passes.
		if(point.getX() >= extent.getXMin() && point.getX() <= extent.getXMax() && point.getY() >= extent.getYMin() && point.getY() <= extent.getYMax()){
			return true;
		}
		return false;
	}
	
	/**
	 * Point and ring positional relationship
	 * @param point 判断的点
	 * @return ring internal return true, external ring returns false
	 */
	public boolean InRing(OPoint point) {
        if(!InExtent(point)){
        	return false;
        }
		float eps = 1e-9f;
		int ptCount = points.size();
		int count =0;
		OPoint linePt1 = point;
		// This ray runs leftward from the query point to x = -1e10 at the same y.
		OPoint linePt2 = new OPoint(-1e10f, point.getY());
		// Only consecutive pairs are tested, so the closing edge counts only when the last point
		// repeats the first.
		for(int i = 0; i < ptCount - 1; i++){
			OPoint sidePt1 = points.get(i);
			OPoint sidePt2 = points.get(i + 1);
			// A point lying on any edge counts as inside.
			if(isPointOnSegment(point, sidePt1, sidePt2)){
				return true;
			}
			// Horizontal edges are skipped, since they run parallel to the ray.
			if(Math.abs(sidePt1.getY() - sidePt2.getY()) < eps){
				continue;
			}
			// When the ray hits a vertex, it counts only if that vertex is the higher end of its
			// edge, so a vertex shared by two edges that straddle the ray is counted once.
			if(isPointOnSegment(sidePt1, linePt1, linePt2)){ 
				if(sidePt1.getY() > sidePt2.getY()) {
					count++; 
				}
			} else if (isPointOnSegment(sidePt2, linePt1, linePt2)) {  
				if(sidePt2.getY() > sidePt1.getY()){
					count++; 
				}
			} else if (segmentsIntersect(linePt1, linePt2, sidePt1, sidePt2)){ 
				count++;
			} 
		}
		// Odd crossings mean inside. Example: for square (0,0),(2,0),(2,2),(0,2),(0,0) and point
		// (1,1), only edge (0,2)-(0,0) is crossed, so count is 1.
		if(count % 2 == 1) {
			return true;
		}
		return false;
	 }

	private static boolean isPointOnSegment(OPoint pt, OPoint linePt1, OPoint linePt2){
		 double eps = 1e-9;
		 // The point must be collinear (cross product near zero) and also within the segment's x
		 // and y spans.
		 if(Math.abs(crossProduct(linePt1,linePt2, pt)) < eps && (pt.getX()-linePt1.getX())*(pt.getX()-linePt2.getX()) <= 0 
                 &&(pt.getY()-linePt1.getY())*(pt.getY()-linePt2.getY()) <= 0){
			 return true;
		 }
		 return false;
	 }
	 

	private static   double crossProduct(OPoint p1, OPoint p2, OPoint p0)  {
		// Cross product of p1-p0 and p2-p0; its sign tells which side of the line through p0 and
		// p1 the point p2 lies on.
		return (p1.getX() - p0.getX())*(p2.getY() - p0.getY())-(p2.getX() - p0.getX())*(p1.getY() - p0.getY());
	 } 

	private static boolean segmentsIntersect(OPoint line1Pt1, OPoint line1Pt2, OPoint line2Pt1, OPoint line2Pt2){  
		 // A bounding-box overlap check is followed by straddle tests; a product of zero counts,
		 // so touching segments intersect.
		 if (Math.max(line1Pt1.getX(),line1Pt2.getX())>= Math.min(line2Pt1.getX(),line2Pt2.getX())
                 && Math.max(line2Pt1.getX(),line2Pt2.getX())>= Math.min(line1Pt1.getX(),line1Pt2.getX())
                 && Math.max(line1Pt1.getY(),line1Pt2.getY())>= Math.min(line2Pt1.getY(),line2Pt2.getY())
                 && Math.max(line2Pt1.getY(),line2Pt2.getY())>= Math.min(line1Pt1.getY(),line1Pt2.getY()) 
                 && crossProduct(line2Pt1,line1Pt2, line1Pt1)* crossProduct(line1Pt2,line2Pt2,line1Pt1)>= 0d
                 && crossProduct(line1Pt1,line2Pt2, line2Pt1)* crossProduct(line2Pt2,line1Pt2,line2Pt1)>= 0d  ){
				return true;
		 }
		 return false;
     }
	 
	@Override
	public String toJson() {
		return null;
	}

	public Path getDrawGeo(MapView map, OPoint mapCenter, int level, Matrix matrix) {
		Path path = new Path();
		// Each point is projected through OPoint.getDrawGeo; the path is left open unless the ring
		// repeats its start point.
		OPoint startPt = points.get(0).getDrawGeo(map, mapCenter, level, matrix);
		path.moveTo(startPt.getX(), startPt.getY());
		for(int i = 1; i < points.size(); i++){
			OPoint pt = points.get(i).getDrawGeo(map, mapCenter, level, matrix);
			path.lineTo(pt.getX(), pt.getY());
		}
		return path;
	}

	@Override
	public int save(byte[] buffer, int idx) {
		// The layout is tag byte 10, then the point count as 4 big-endian bytes (3 gives 00 00 00
		// 03), then each point.
		buffer[idx++] = 10;
		int length = points.size();
		for(int i = 0; i < 4; i++){
			buffer[idx++] = (byte) ((length >> (24 - i * 8)) & 0xff);
		}
		for(OPoint pt : points){
			idx = pt.save(buffer, idx);
		}
		return idx;
	}

	@Override
	public int read(byte[] data, int idx) {
		points.clear();
		cachedExtent = null;
		// A wrong tag returns -1 and leaves the ring empty.
		if(10 != data[idx++]){
			return -1;
		}
		int length = 0;
		length |= (data[idx++] & 0xff) << 24;
		length |= (data[idx++] & 0xff) << 16;
		length |= (data[idx++] & 0xff) << 8;
		length |= (data[idx++] & 0xff);
		for(int i = 0; i < length; i++){
			OPoint pt = new OPoint();
			idx = pt.read(data, idx);
			points.add(pt);
		}
		return idx;
	}

	@Override
	public int getSerialLength() {
		// Counts 5 header bytes plus 8 per point, so 3 points give 29.
		return points.size() * 8 + 5;
	}

	@Override
	public void destroy() {
		int len = points.size();
		for(int i = 0; i < len; i++){
			// Each point is destroyed before the list is cleared.
			points.get(i).destroy();
		}
		points.clear();
		cachedExtent = null;
	}
}
