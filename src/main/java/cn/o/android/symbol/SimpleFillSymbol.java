/*
 * Polygon fill built from a color and an optional SimpleLineSymbol outline. draw asks the polygon
 * for its screen paths through getDrawGeo. For each path it paints the fill and then that path's
 * outline, so a later path's fill can cover an earlier path's stroke.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

import cn.talrenor.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.OPolygon;

/**
 * Fills each ring of a polygon with this symbol's paint, then strokes it with the outline's paint.
 */
public class SimpleFillSymbol extends FillSymbol
{
	private static final long serialVersionUID = 97;

	public SimpleFillSymbol(int color, SimpleLineSymbol outline)
	{
		super();
		setColor(color);
		setOutline(outline);
	}

	@Override
	public void draw(Canvas canvas, IGeometry geo, MapView map,
			OPoint mapCenter, int level, Matrix matrix)
	{
		// Points, lines and any other geometry draw nothing with a fill symbol.
		if (!(geo instanceof OPolygon))
		{
			return;
		}
		for (Path path : ((OPolygon) geo).getDrawGeo(map, mapCenter, level, matrix))
		{
			canvas.drawPath(path, _Paint);
			// A null outline, as the tap test passes, gives a fill with no stroke.
			if (_OutLineSymbol != null)
			{
				canvas.drawPath(path, _OutLineSymbol._Paint);
			}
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
