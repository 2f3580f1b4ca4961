/*
 * Line symbol built from a single color. draw strokes the screen paths of an OPolyline, or the one
 * path of an OPath, with the inherited paint, whose width callers set with setWidth. The polyline
 * case is tested first, and a geometry that matches neither type draws nothing.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import cn.talrenor.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPath;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolyline;

/**
 * Strokes each path of a polyline, or a single path, with this symbol's paint.
 */
public class SimpleLineSymbol extends LineSymbol
{
	private static final long serialVersionUID = 96;

	public SimpleLineSymbol(int color)
	{
		super();
		setColor(color);
	}

	@Override
	public void draw(Canvas canvas, IGeometry geo, MapView map,
			OPoint mapCenter, int level, Matrix matrix)
	{
		if (geo instanceof OPolyline)
		{
			for (Path path : ((OPolyline) geo).getDrawGeo(map, mapCenter, level, matrix))
			{
				canvas.drawPath(path, _Paint);
			}
		}
		else if (geo instanceof OPath)
		{
			// An OPath yields a single Path from getDrawGeo, where a polyline yields several.
			canvas.drawPath(((OPath) geo).getDrawGeo(map, mapCenter, level, matrix), _Paint);
		}
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public String toJson()
	{
		return null;
	}
}
