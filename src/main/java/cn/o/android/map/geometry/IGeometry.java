/*
 * Common contract for map geometries: clearing, bounding box, JSON text, release, and Java
 * serialization.
 */
package cn.o.android.map.geometry;

import cn.talrenor.android.map.Interface.IOSerializable;

import java.io.Serializable;

public interface IGeometry extends IOSerializable, Serializable{

	public abstract void setEmpty();

	public abstract Envelope getExtent();

	public abstract String toJson();
	
	public abstract void destroy();
}
