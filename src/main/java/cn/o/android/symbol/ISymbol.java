/*
 * draw paints one geometry onto a canvas, given the map, its center point, the zoom level and a
 * view matrix. destroy and toJson cover the style's teardown and its JSON form.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;

import cn.talrenor.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

import java.io.Serializable;

/**
 * 绘制样式
 */
public interface ISymbol extends Serializable {

	public void draw(Canvas canvas, IGeometry geo, MapView map, OPoint mapCenter, int level, Matrix matrix);

	public void destroy();

	public String toJson();
}
