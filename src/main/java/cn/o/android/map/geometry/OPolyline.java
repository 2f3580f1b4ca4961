/*
 * Holds a multi-part line as a list of OPath parts. The point-editing overloads target a given
 * part or, by default, the last one, and each edit resets the cached Envelope. getExtent merges
 * the parts' extents on demand and caches the result until the next change. getDrawGeo turns each
 * part into its own open android Path, in list order.
 */
package cn.o.android.map.geometry;

import android.graphics.Matrix;
import android.graphics.Path;

import cn.talrenor.android.map.MapView;

import java.util.ArrayList;

/**
 * List of paths. The cached bounding box is reset whenever the paths change.
 */
public class OPolyline implements IGeometry{

	private static final long serialVersionUID = 0x5L;
	
	private ArrayList<OPath> paths;
	
	private Envelope cachedExtent;
	
	public OPolyline(){
		this.paths = new ArrayList<OPath>();
		this.cachedExtent = null;
	}
	
	@Override
	public void destroy() {
		int len = this.paths.size();
		for (int i = 0; i < len; i++){
			// Each part's points are destroyed before the list is emptied.
			this.paths.get(i).destroy();
		}
		this.paths.clear();
		this.cachedExtent = null;
	}
	
	public OPolyline(OPath path){
		this.paths = new ArrayList<OPath>();
		this.paths.add(path);
		this.cachedExtent = null;
	}
	
	
	public OPolyline(OPoint[] points){
		this.paths = new ArrayList<OPath>();
		// All the points become a single new path.
		this.addPoints(points);
		this.cachedExtent = null;
	}


	public void addPoints(OPoint[] points) {
		OPath path = new OPath();
		path.addPoints(points);
		this.addPath(path);
	}

	public void addPath(OPath path) {
		this.paths.add(path);
		this.cachedExtent = null;
	}
	
	public void addPoint(int pathIndex, int index, OPoint point) {
		// The part changed without going through addPath, so the cache is reset here.
		this.paths.get(pathIndex).addPoint(index, point);
		this.cachedExtent = null;
	}

	public void addPoint(int index, OPoint point) {
		int pathsSize = this.paths.size();
		// Targets the last part. With no parts, get(-1) throws IndexOutOfBoundsException.
		this.paths.get(pathsSize - 1).addPoint(index, point);
		this.cachedExtent = null;
	}

	public void addPoint(OPoint point) {
		int pathsSize = this.paths.size();
		this.paths.get(pathsSize - 1).addPoint(point);
		this.cachedExtent = null;
	}
	

	public OPath[] getPaths(){
		// A new array, but the OPath objects in it are shared with this polyline.
		return this.paths.toArray(new OPath[0]);
	}

	@Override
	public final Envelope getExtent() {
		Envelope ret = this.cachedExtent;
		if (null == ret){
			// Seeds that any real value replaces. With no paths the envelope stays inverted. Each
			// part must have a point, because OPath.getExtent reads get(0).
			float xmin = Float.MAX_VALUE;
			float ymin = Float.MAX_VALUE;
			float xmax = -Float.MAX_VALUE;
			float ymax = -Float.MAX_VALUE;
			for (OPath path : this.paths){
				Envelope env = path.getExtent();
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

	@Override
	public void setEmpty() {
		this.paths.clear();
		this.cachedExtent = null;
	}
	
	@Override
	public String toJson(){
		return null;
	}
	
	public Path[] getDrawGeo(MapView map, OPoint mapCenter, int level, Matrix matrix){
		Path[] drawPaths = new Path[this.paths.size()];
		for (int i = 0; i < this.paths.size(); i++){
			// One Path per part, in the same order as the paths list.
			drawPaths[i] = this.paths.get(i).getDrawGeo(map, mapCenter, level, matrix);
		}
		return drawPaths;
	}
	@Override
	public int save(byte[] ret, int startPos) {
		return 0;
	}

	@Override
	public int read(byte[] path, int initPos) {
		return 0;
	}

	@Override
	public int getSerialLength() {
		return 0;
	}
}
