/*
 * Base for fill symbols: sets up a Paint in fill style for subclasses to draw with, holds an
 * optional outline LineSymbol, and keeps an alpha that setColor reapplies.
 */
package cn.o.android.symbol;

import android.graphics.Paint;

public abstract class FillSymbol implements ISymbol
{
	private static final long serialVersionUID = 94;
	private int storedAlpha = 255;

	public FillSymbol()
	{
		_Paint = new Paint();
		_Paint.setStyle(Paint.Style.FILL);
	}

	public int getAlpha()
	{
		return _Paint.getAlpha();
	}

	public int getColor()
	{
		return _Paint.getColor();
	}

	public void setAlpha(int alpha)
	{
		storedAlpha = alpha;
		_Paint.setAlpha(alpha);
	}

	/**
	 * Paint.setColor takes the colour's own alpha, so storedAlpha is put back afterwards.
	 */
	public void setColor(int color)
	{
		_Paint.setColor(color);
		_Paint.setAlpha(storedAlpha);
	}

	public void setOutline(LineSymbol outline)
	{
		_OutLineSymbol = outline;
	}

	protected LineSymbol _OutLineSymbol;

	protected Paint _Paint;
}
