package cn.o.android.symbol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import cn.o.android.io.NetworkManager;
import cn.talrenor.android.map.MapView;
import cn.o.android.map.geometry.IGeometry;
import cn.o.android.map.geometry.OPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureMarkerSymbol extends MarkerSymbol
{
	private volatile Bitmap bitmap = null;

	/**
	 * Guards downloader, so at most one thread downloads the picture at a time.
	 */
	private Object lock = new Object();

	/**
	 * The thread that downloads the picture. Drawing and hit tests never wait for it.
	 */
	private transient Thread downloader;

	private int style = -1; // index of the bundled marker image, -1 if none
	private static final long serialVersionUID = 93;

	/**
	 * Passes no context, so a style-based image exists only after draw has loaded it; until then
	 * this returns null.
	 */
	public Bitmap getBitmap()
	{
		loadBitmap(null);
		return bitmap;
	}

	private String pictureUrl;

	@Override
	public String toJson()
	{
		return null;
	}

	public PictureMarkerSymbol(int style)
	{
		super();
		this.style = style;
		setOffsetX(3);
		setOffsetY(-21);
	}

	public PictureMarkerSymbol(Bitmap bitmap)
	{
		super();
		this.bitmap = bitmap;
	}

	public PictureMarkerSymbol(String pictureUrl)
	{
		super();
		this.pictureUrl = pictureUrl;
		// Downloads off the calling thread; until it finishes, the bitmap is null and width and
		// height read 0.
		loadBitmap(null);
	}

	private void loadBitmap(Context context)
	{
		if (bitmap == null && pictureUrl != null)
		{
			synchronized (lock)
			{
				// The caller goes on at once, without the picture, while a download runs. The
				// bitmap is checked again so a download that just ended is not repeated.
				if (bitmap != null || downloader != null && downloader.isAlive())
				{
					return;
				}
				downloader = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							byte[] data = NetworkManager.loadData(pictureUrl);
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inPurgeable = true;
							// A failed download or undecodable data leaves the bitmap null, so
							// a later call starts another.
							bitmap = BitmapFactory.decodeByteArray(data, 0,
									data.length, opts);
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				});
				downloader.start();
			}
		}
		
		// load the bundled marker image from assets
		else if (bitmap == null && style != -1 && context != null)
		{
			InputStream markStream;
			try
			{
				markStream = context.getAssets().open(
						"mark_" + style + ".png");

				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = markStream.read(buffer)) != -1)
				{
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				markStream.close();

				byte[] data = outStream.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

		}
	}

	public static class STYLE
	{
		public static final int MARK_A = 0;
		public static final int MARK_B = 1;
		public static final int MARK_C = 2;
		public static final int MARK_D = 3;
		public static final int MARK_E = 4;
		public static final int MARK_F = 5;
		public static final int MARK_G = 6;
		public static final int MARK_H = 7;
		public static final int MARK_I = 8;
		public static final int MARK_J = 9;
	}

	@Override
	public float getHeight()
	{
		loadBitmap(null);
		if (bitmap == null)
			return 0;
		return bitmap.getHeight();
	}

	@Override
	public float getWidth()
	{
		loadBitmap(null);
		if (bitmap == null)
			return 0;
		return bitmap.getWidth();
	}

	@Override
	public void destroy()
	{
		if (this.bitmap != null)
		{
			// After recycling, a URL symbol downloads again and a style symbol reloads on its next
			// draw.
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}

	@Override
	public void draw(Canvas canvas, IGeometry geo, MapView map,
			OPoint mapCenter, int level, Matrix matrix)
	{
		if (!(geo instanceof OPoint))
		{
			return;
		}
		loadBitmap(map.getContext());

		OPoint pt = ((OPoint) geo).getDrawGeo(map, mapCenter, level,
				matrix);
		Matrix m = new Matrix();

		// Example: a 20x30 bitmap at point (100,200) with offsets (3,-21) gives left 93, top 164,
		// rotating about (103,179).
		float widthHalf = getWidth() / 2;
		float heightHalf = getHeight() / 2;
		float left = pt.getX() - widthHalf + this.getOffsetX();
		float top = pt.getY() - heightHalf + this.getOffsetY();
		m.postTranslate(left, top);
		m.postRotate(this.getAngle(), left + widthHalf, top + heightHalf);
		
		// Nothing is drawn while a URL image is still loading or has failed.
		if( bitmap==null && pictureUrl != null) return;
		
		// Nor when a style's image could not be loaded.
		if (bitmap == null)
		{
			return;
		}
		canvas.drawBitmap(bitmap, m, null);
	}
}
