/*
 * Base for point markers: holds a pixel offset and a rotation angle in degrees for subclasses to
 * read when they place the marker, and has each subclass report its drawn width and height.
 */
package cn.o.android.symbol;

public abstract class MarkerSymbol implements ISymbol
{

	private static final long serialVersionUID = 92;

	public abstract float getHeight();

	public abstract float getWidth();

	private float offsetX = 0;
	private float offsetY = 0;
	private float angle = 0;

	public void setOffsetX(float pixels)
	{
		offsetX = pixels;
	}

	public void setOffsetY(float pixels)
	{
		offsetY = pixels;
	}

	public  void setAngle(float degree)
	{
		angle = degree;
	}

	public float getOffsetX()
	{
		return offsetX;
	}

	public float getOffsetY()
	{
		return offsetY;
	}

	public float getAngle()
	{
		return angle;
	}
}
