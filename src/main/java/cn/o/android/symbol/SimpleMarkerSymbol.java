/*
 * Draws a point geometry as a filled circle or square of one size, centred on its screen position
 * plus the marker offsets, and strokes the same shape again with the outline's paint when one is
 * set; the marker angle is not applied.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import cn.talrenor.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

public class SimpleMarkerSymbol extends MarkerSymbol
{
	public enum STYLE
	{
		CIRCLE,
		SQUARE
	}
	
	public int getColor()
	{
		return this._Paint.getColor();
	}

	/**
	 * No alpha is kept apart here, so the colour's own alpha byte is what gets drawn.
	 */
	public void setColor(int color)
	{
		this._Paint.setColor(color);
	}

	public SimpleLineSymbol getOutline()
	{
		return _OutLineSymbol;
	}

	public void setOutline(SimpleLineSymbol outline)
	{
		_OutLineSymbol = outline;
	}

	public float getSize()
	{
		return size;
	}

	public void setSize(float size)
	{
		this.size = size;
	}

	public STYLE getStyle()
	{
		return style;
	}

	public void setStyle(STYLE style)
	{
		this.style = style;
	}

	public SimpleMarkerSymbol(int color, int size, STYLE style)
	{
		super();
		// Field initialisers run before this body, so _Paint already exists here.
		_Paint.setStyle(Paint.Style.FILL);
		this._Paint.setColor(color);
		this.size = size;
		this.style = style;
	}

	private float size;

	private STYLE style = STYLE.CIRCLE;

	protected Paint _Paint = new Paint();

	protected SimpleLineSymbol _OutLineSymbol;

	private static final long serialVersionUID = 98;

	@Override
	public String toJson()
	{

		return null;
	}

	@Override
	public void draw(Canvas canvas, IGeometry geo, MapView map,
			OPoint mapCenter, int level, Matrix matrix)
	{
		if (!(geo instanceof OPoint))
		{
			return;
		}
		OPoint pt = ((OPoint) geo).getDrawGeo(map, mapCenter, level,
				matrix);

		switch (this.style)
		{
		case CIRCLE:
			// Size is the diameter: size 10 at screen (100, 50) with offsets (3, -21) gives a
			// circle centred at (103, 29) with radius 5.
			canvas.drawCircle(pt.getX() + this.getOffsetX(), pt.getY() + this.getOffsetY(), size / 2,
					_Paint);
			if (this._OutLineSymbol != null)
			{
				// Drawn after the fill so the outline lies on top of it.
				canvas.drawCircle(pt.getX() + this.getOffsetX(), pt.getY() + this.getOffsetY(), size / 2,
						_OutLineSymbol._Paint);
			}
			break;
		case SQUARE:
			float centerX = pt.getX() + this.getOffsetX();
			float centerY = pt.getY() + this.getOffsetY();
			float radius = size / 2;
			RectF rect = new RectF(centerX - radius, centerY - radius, centerX
					+ radius, centerY + radius);
			canvas.drawRect(rect, this._Paint);
			if (this._OutLineSymbol != null)
			{
				canvas.drawRect(rect, _OutLineSymbol._Paint);
			}
			break;
		}

	}

	@Override
	public float getHeight()
	{
		// Both shapes fill a size-by-size box, so width and height are equal.
		return this.size;
	}

	@Override
	public float getWidth()
	{
		return this.size;
	}

	@Override
	public void destroy()
	{
		

	}

}
