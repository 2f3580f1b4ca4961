/*
 * Draws a string at a point geometry using one Paint that holds text size, colour and horizontal
 * alignment; the vertical alignment is kept apart and turned into a baseline shift from font
 * metrics at draw time.
 */
package cn.o.android.symbol;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.talrenor.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

public class TextSymbol implements ISymbol
{
	/**
	 * Shared by the setters and draw, so a change of size or colour shows on the next draw.
	 */
	private Paint paint = new Paint();
	private String text;

	/**
	 * Null is drawn like TOP, since neither branch in draw matches it.
	 */
	private VerticalAlignment verticalAlignment;

	public void setText(String text)
	{
		this.text = text;
	}

	public void setVerticalAlignment(VerticalAlignment verticalAlignment)
	{
		this.verticalAlignment = verticalAlignment;
	}

	public TextSymbol(float size, String text, int color,
			HorizontalAlignment halign, VerticalAlignment valign)
	{
		super();
		this.paint.setTextSize(size);
		this.paint.setColor(color);
		// Horizontal alignment is stored only as the paint's text align, not in a field.
		this.setHorizontalAlignment(halign);
		this.text = text;
		this.verticalAlignment = valign;
	}
	/**
	 * Defaults to left-aligned text sitting on the point's baseline.
	 */
	public TextSymbol(float size, String text, int color){
		this(size, text, color, HorizontalAlignment.LEFT, VerticalAlignment.TOP);
	}

	public void setSize(float size)
	{
		this.paint.setTextSize(size);
	}

	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment)
	{
		switch (horizontalAlignment)
		{
		case LEFT:
			paint.setTextAlign(Paint.Align.LEFT);
			break;
		case CENTER:
			paint.setTextAlign(Paint.Align.CENTER);
			break;
		case RIGHT:
			paint.setTextAlign(Paint.Align.RIGHT);
			break;
		}
	}

	public void setColor(int color)
	{
		this.paint.setColor(color);
	}

	public enum VerticalAlignment
	{
		BOTTOM, MIDDLE, TOP
	}

	public enum HorizontalAlignment
	{
		CENTER, LEFT, RIGHT
	}

	private static final long serialVersionUID = 99;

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

		// x is the anchor set by the paint's alignment. TOP sets the text above the point, on its
		// baseline at y; MIDDLE centres it on y; BOTTOM hangs it below y. Marker offsets do not
		// apply here.
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float y = pt.getY();
		// Ascent is negative and descent positive: with ascent -20 and descent 5, MIDDLE moves y
		// down by 7.5 and BOTTOM moves it down by 20.
		if (verticalAlignment == VerticalAlignment.MIDDLE)
			y -= (metrics.ascent + metrics.descent) / 2;
		else if (verticalAlignment == VerticalAlignment.BOTTOM)
			y -= metrics.ascent;
		canvas.drawText(text, pt.getX(), y, paint);
	}

	/**
	 * Holds no bitmap or other resource to free.
	 */
	@Override
	public void destroy()
	{
		
	}
}
