/*
 * Base for line symbols: wraps a Paint in stroke style whose colour, width and anti-aliasing
 * subclasses use when drawing lines, and keeps alpha apart from the colour.
 */
package cn.o.android.symbol;

import android.graphics.Paint;

public abstract class LineSymbol implements ISymbol
{
	private int storedAlpha = 255;
	private static final long serialVersionUID = 95;

	public LineSymbol()
	{
		_Paint = new Paint();
		_Paint.setStyle(Paint.Style.STROKE);
	}

	public int getColor()
	{
		return _Paint.getColor();
	}

	public float getWidth()
	{
		return _Paint.getStrokeWidth();
	}

	public boolean isAntiAlias()
	{
		return _Paint.isAntiAlias();
	}

	public void setAlpha(int alpha)
	{
		storedAlpha = alpha;
		_Paint.setAlpha(alpha);
	}

	public void setAntiAlias(boolean antiAlias)
	{
		_Paint.setAntiAlias(antiAlias);
	}

	/**
	 * setColor also replaces the alpha, so the stored one is restored: after setAlpha(128),
	 * setColor(0xFFFF0000) draws red at alpha 128, and with no setAlpha call it draws at 255.
	 */
	public void setColor(int color)
	{
		_Paint.setColor(color);
		_Paint.setAlpha(storedAlpha);
	}
	
	public void setWidth(float width)
	{
		_Paint.setStrokeWidth(width);
	}

	protected Paint _Paint;
}
