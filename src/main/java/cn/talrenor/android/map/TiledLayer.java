/*
 * Draws a map layer from fixed-size tiles held in a bitmap cache, around a pixel center (_CenterX,
 * _CenterY) at level index _Level. The last rendered frame is kept so a pan redraws the shifted
 * old image and then the tiles, and a zoom stretches a frozen snapshot while the grid is redrawn
 * through the gesture matrix. Tiles are visited from the center outward; those near but off screen
 * are queued on one background thread to warm the cache. scale picks the nearest level and keeps
 * the leftover zoom in _ScaleFactor; start must run before drawing, pause or destroy, and
 * initLayer sizes the tile windows from the view.
 */
package cn.talrenor.android.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AnimationUtils;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.utils.ProjConvert;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 新的地图模型----抽象类
 * 
 */
public abstract class TiledLayer extends Layer implements TileSource {

	/**
	 * 高质量
	 */
	public static int MapOpHight = 1;
	/**
	 * 普通
	 */
	public static int MapOpNormal = 2;
	/**
	 * 低质量 默认
	 */
	public static int MapOpLow = 3;
	/**
	 * 调试模式
	 */
	public static boolean IsDebugModel = false;

	/**
	 * 保存切片的缓存管理类
	 */
	BitmapTileCache cacheManager;
	/**
	 * Pixel format for the screen, buffer and offscreen bitmaps and for the cache;
	 * setMapDrawQuality falls back to ARGB_4444 when given null.
	 */
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
	/**
	 * 请求瓦片的线程池
	 */
	private ExecutorService executor;

	// 当前层级
	protected int _Level;
	protected int _CenterX;
	protected int _CenterY;

	private TileInfo tileInfo;
	/**
	 * Half-widths in tiles of the cache window around the center, set by initLayer; isOutOfCache
	 * treats tiles beyond them as not worth loading.
	 */
	private int cacheCols;
	private int cacheRows;
	/**
	 * Half-widths in tiles of roughly one screen; drawScaledCache and isInScreen size their grids
	 * from these.
	 */
	private int extentCols;
	private int extentRows;

	/**
	 * Last fully rendered frame; renderTiles reuses or shifts it, and it is null after a draw that
	 * went straight to the canvas.
	 */
	private Bitmap screenBitmap = null;
	/**
	 * Snapshot taken on the first zoom frame and stretched by preMoveMatrix for the rest of the
	 * gesture; renderTiles drops it so the next zoom starts from a fresh frame.
	 */
	private Bitmap bufferBitmap = null;

	// 最大级别
	private int maxLevel = Integer.MAX_VALUE;
	// 最小级别
	private int minLevel = 0;

	/**
	 * Any value other than MapOpLow makes drawScaledCache widen or narrow its grid with the zoom
	 * factor.
	 */
	private int mapOpQuality = MapOpLow;

	/**
	 * 说明:设置地图可缩放的最大级别
	 * 
	 * @param value
	 */
	public void setMaxLevel(int value) {
		// Values from the resolution count up are clamped to the last level index. tileInfo must
		// already hold resolutions.
		this.maxLevel = this.tileInfo.resolutions.length <= value ? this.tileInfo.resolutions.length - 1
				: value;
		if (_Map != null)
			_Map.setMaxLevel(maxLevel);
	}

	/**
	 * 说明:更改瓦片质量的类型
	 * 
	 * @param value
	 */
	public void setMapDrawQuality(Bitmap.Config value) {
		if (value == null)
			this.bitmapConfig = Bitmap.Config.ARGB_4444;
		else
			this.bitmapConfig = value;
		this.cacheManager.setBitmapConfig(bitmapConfig);
	}

	/**
	 * 说明:操作地图的质量 默认为3
	 * 
	 * @see {@link #MapOpHight}{@link #MapOpNormal}{@link #MapOpLow}
	 * @param value
	 */
	public void setMapOpQuality(int value) {
		this.mapOpQuality = value;
	}

	/**
	 * 说明:是否保存当前的切图缓存
	 */
	public final void setSaveCompactCache(boolean saveState) {
		this.cacheManager.setDiskCacheEnabled(saveState);
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	/**
	 * 说明:设置地图可缩放的最小级别
	 * 
	 * @param value
	 */
	public void setMinLevel(int value) {
		// Negative values become 0; unlike setMaxLevel there is no upper clamp.
		this.minLevel = value < 0 ? 0 : value;
		if (_Map != null)
			_Map.setMinLevel(minLevel);
	}

	public int getMinLevel() {
		return minLevel;
	}

	public TiledLayer() {
		this(new TileInfo(), "");
	}

	public TiledLayer(String cacheFolder) {
		this(new TileInfo(), cacheFolder);
	}

	public TiledLayer(TileInfo tileInfo, String cacheFolder) {
		super();
		this.tileInfo = tileInfo;
		this.cacheManager = new BitmapTileCache(this, cacheFolder);
	}

	@Override
	public void start() {
		cacheManager.startLoaders();
		// The request executor is created only here, so pause and destroy expect start to have run
		// first; a shut-down executor is replaced on restart.
		if (executor == null || executor.isShutdown())
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "RequestTile - Thread");
					thread.setPriority(3);
					return thread;
				}
			});
	}
	@Override
	public void pause() {
		// Shuts the request thread down before releasing the cache, so queued prefetches stop
		// being accepted first.
		if (!executor.isShutdown())
			executor.shutdown();
		cacheManager.release();
	}

	/**
	 * 设置瓦片存放的目录
	 * 
	 * @param cacheFolder
	 *            瓦片存放的目录
	 */
	public void setCacheFolder(String cacheFolder) {
		// Both cached frames are recycled so the next draw cannot show tiles from the old folder;
		// _Map must be set for the refresh.
		this.cacheManager.changeCacheDir(cacheFolder);
		if (screenBitmap != null) {
			screenBitmap.recycle();
			screenBitmap = null;
		}
		if (bufferBitmap != null) {
			bufferBitmap.recycle();
			bufferBitmap = null;
		}
		_Map.refresh();
	}

	BitmapTileCache getCacheManager() {
		return cacheManager;
	}

	/**
	 * 获得当前地图显示的级别
	 * 
	 * @return
	 */
	public int getCurrentLevel() {
		return _Level;
	}

	public float getZoomFactor() {
		return _ScaleFactor;
	}

	public int getLevels() {
		// Needs resolutions to be set; the no-argument TileInfo leaves them null.
		return tileInfo.getResolutions().length;
	}

	public TileInfo getTileInfo() {
		return tileInfo;
	}

	public void setTileInfo(TileInfo tileInfo) {
		this.tileInfo = tileInfo;
		// Keeps maxLevel a valid index: with 6 resolutions an unset or larger maximum becomes 5.
		if (maxLevel == Integer.MAX_VALUE
				|| maxLevel > this.tileInfo.resolutions.length - 1)
			maxLevel = this.tileInfo.resolutions.length - 1;
		// During construction the spatial reference may still be null, so only an existing one
		// gets the new TileInfo.
		if (getSpatialReference() != null)
			getSpatialReference().setTileInfo(tileInfo);
	}

	protected Bitmap getTile(int level, int col, int row) {
		return (Bitmap) cacheManager.getTile(level, col, row);
	}

	/**
	 * 将层级，列，行进行转换
	 * 
	 * @param level
	 * @param col
	 * @param row
	 * @return 返回数组int[3]:level,col,row
	 */
	@Override
	public int[] toPixelsLvClRw(int level, int col, int row) {
		return new int[] { level, col, row };
	}

	private static Paint debugPaint;

	@Override
	void drawLayer(int hashCode, Canvas canvas, MapOpConstant action, OPoint map_center,
			int tileCenter, Matrix currentMatrix,
			Matrix preMoveMatrix) {
		if (!isVisible())
			return;
		// Pans and idle frames draw through the cached frame with the cache-window grid; zoom
		// frames go through the stretched snapshot; other actions draw nothing.
		switch (action) {
		case NONE:
		case PAN:
			renderTiles(canvas, tileCenter, (int) map_center.getX(),
					(int) map_center.getY(), cacheCols, cacheRows,
					currentMatrix, -9 == hashCode);
			break;
		case ZOOM:
			drawScaledCache(canvas, tileCenter, (int) map_center.getX(),
					(int) map_center.getY(), currentMatrix,
					preMoveMatrix, -9999 != hashCode);
			break;
		default:
			break;
		}
}

	@Override
	void drawWithArgs(Canvas canvas, OPoint pixelsCenter, Rect mapDisplayBounds,
			Matrix currentMatrix, Object... args) {
		if (!isVisible())
			return;
		// args must hold three Integers: level, column and row.
		Bitmap bmp = getTile((Integer) args[0], (Integer) args[1],
				(Integer) args[2]);
		if (bmp == null)
			return;
		Matrix matrix = new Matrix();
		matrix.postTranslate(mapDisplayBounds.left, mapDisplayBounds.top);
		// The leftover zoom from scale is applied around _ScaleCenter so this tile lines up with
		// the scaled grid.
		if (1.0f != _ScaleFactor)
			matrix.postScale(_ScaleFactor, _ScaleFactor, _ScaleCenter.getX(),
					_ScaleCenter.getY());
		canvas.drawBitmap(bmp, matrix, null);
		if (IsDebugModel) {
			if (debugPaint == null) {
				debugPaint = new Paint();
				debugPaint.setColor(Color.RED);
				debugPaint.setTextSize(30f);
				debugPaint.setStyle(Style.STROKE);
			}
			int left = mapDisplayBounds.left;
			int top = mapDisplayBounds.top;
			RectF _r = new RectF(left, top, left + tileInfo.TileWidth, top
					+ tileInfo.TileHeight);
			currentMatrix.mapRect(_r);
			canvas.drawRect(_r, debugPaint);
			String _t = args[1] + "," + args[2];
			float _sub = debugPaint.measureText(_t) / 2;
			canvas.drawText(_t, _r.left + _sub, _r.top + _sub, debugPaint);
		}
	}

	/**
	 * 根据变化中的矩阵或者最终的矩阵来调整网格的显示
	 * 
	 * @param canvas
	 * @param level
	 *            绘制零件的级别
	 * @param centralPixelsX
	 * @param centralPixelsY
	 * @param currentMatrix
	 * @param preMoveMatrix
	 *            缩放中的矩阵
	 * @param directDraw
	 */
	private void drawScaledCache(Canvas canvas, int level, int centralPixelsX,
			int centralPixelsY, Matrix currentMatrix, Matrix preMoveMatrix,
			boolean directDraw) {
		float showFactor = 0;

		float[] preMoveArgs = new float[9];
		preMoveMatrix.getValues(preMoveArgs);
		// The pending gesture zoom is read from the scale entry of preMoveMatrix.
		showFactor = preMoveArgs[Matrix.MSCALE_X];

		float[] currentArgs = new float[9];
		currentMatrix.getValues(currentArgs);

		float showScaleFactor = clampScaleFactor(showFactor, level,
				currentArgs[Matrix.MSCALE_X]);
		// A clamped factor of exactly 1 means no visible zoom, so nothing is drawn for this frame.
		if (showScaleFactor == 1)
			return;

		int maxTileY = extentRows;
		int maxTileX = extentCols;

		// Outside low quality the grid follows the zoom, limited to 0.5..2: extentCols 3 at factor
		// 0.5 gives 6 columns, at factor 2 gives 2.
		if (mapOpQuality != MapOpLow) {
			float clampedFactor = showScaleFactor;
			if (showScaleFactor < 0.5f)
				clampedFactor = 0.5f;
			else if (showScaleFactor > 2)
				clampedFactor = 2;
			maxTileY = (int) Math.ceil(extentRows / clampedFactor);
			maxTileX = (int) Math.ceil(extentCols / clampedFactor);
		}

		int w = _Map.getWidth();
		int h = _Map.getHeight();

		// Created once per gesture from the last frame, or plain gray when none exists, so later
		// zoom frames stretch a stable image.
		if (bufferBitmap == null) {
			bufferBitmap = Bitmap.createBitmap(w, h, bitmapConfig);
			Canvas bcanvas = new Canvas(bufferBitmap);
			if (screenBitmap != null) {
				bcanvas.drawBitmap(screenBitmap, 0, 0, null);
			} else {
				bcanvas.drawRGB(160, 160, 160);
			}
		}

		Bitmap bitmap = null;
		Canvas mCanvas;
		if (!directDraw) {
			bitmap = Bitmap.createBitmap(w, h, bitmapConfig);
			mCanvas = new Canvas(bitmap);
		} else {
			mCanvas = canvas;
		}

		if (showScaleFactor < 1) {
			// since bitmap is scaled, draw background tiles so no part of screen is blank.
			drawBackgroundTiles(mCanvas, level, centralPixelsX, centralPixelsY, w, h);
		}

		// Stretched snapshot first, then fresh tiles on top, so loaded tiles replace blurry parts
		// as they arrive.
		mCanvas.drawBitmap(bufferBitmap, preMoveMatrix, null);

		// Tiles pass through currentMatrix and then the gesture matrix, the same way the snapshot
		// is stretched.
		Matrix _matrix = new Matrix(currentMatrix);
		_matrix.postConcat(preMoveMatrix);

		drawTileGrid(mCanvas, level, centralPixelsX, centralPixelsY,
				maxTileX, maxTileY, _matrix, false);
		if (!directDraw) {
			// The offscreen result becomes the new screenBitmap so a later pan can shift it
			// instead of starting blank.
			canvas.drawBitmap(bitmap, 0, 0, null);
			if (screenBitmap != null) {
				screenBitmap.recycle();
			}
			screenBitmap = bitmap;
		}
	}

	@Override
	void scale(float factor, OPoint scaleCenter, OPoint mapCenter) {
		float scaleFactor = _ScaleFactor;
		// computeLevel also rewrites _ScaleFactor, so the old value is read beforehand to undo the
		// zoom still applied on screen.
		int level = computeLevel(factor);
		int width = _Map.getWidth();
		int height = _Map.getHeight();
		Matrix invertedMatrix = null;
		// The inverse of the old residual zoom maps the screen point back to unscaled pixels; with
		// no residual zoom the matrix stays null.
		if (1.0 != scaleFactor) {
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor, _ScaleCenter.getX(),
					_ScaleCenter.getY());
			invertedMatrix = new Matrix();
			matrix.invert(invertedMatrix);
		}
		OPoint pixelPoint = ProjConvert.screenPtToPixelsPt(scaleCenter,
				mapCenter, invertedMatrix, width, height);
		// 将像素坐标换算到新的级别
		if (level > _Level) {
			// Shift binds looser than minus, so this shifts by (level - _Level); each level step
			// doubles pixel coordinates: x 1000 at level 3 is 2000 at level 4 and 500 at level 2.
			pixelPoint.setX((int) pixelPoint.getX() << level - _Level);
			pixelPoint.setY((int) pixelPoint.getY() << level - _Level);
		} else {
			pixelPoint.setX((int) pixelPoint.getX() >> _Level - level);
			pixelPoint.setY((int) pixelPoint.getY() >> _Level - level);
		}
		// Puts the new center where the zoom point stays under the same screen spot: pixel x 2000,
		// screen x 300, width 800 gives center 2100.
		_CenterX = (int) pixelPoint.getX()
				- (int) Math.floor(scaleCenter.getX()) + width / 2;
		_CenterY = (int) pixelPoint.getY()
				- (int) Math.floor(scaleCenter.getY()) + height / 2;
		_Level = level;
		_ScaleCenter = scaleCenter;
		mapCenter.setX(_CenterX);
		mapCenter.setY(_CenterY);
		if (screenBitmap != null) {
			screenBitmap.recycle();
		}
		// The old frame belongs to the previous level, so it is dropped and _Dirty forces
		// renderTiles to redraw.
		screenBitmap = null;
		_Dirty = true;
	}

	/**
	 * 根据缩放比例选出最接近的级别,并设置剩余的缩放比例
	 * 
	 * @param factor
	 * @return 级别
	 */
	int computeLevel(float factor) {
		// Target resolution after the zoom; resolutions must descend with index for the search
		// below.
		double res = tileInfo.resolutions[_Level] / _ScaleFactor / factor;
		double[] resolutions = tileInfo.getResolutions();
		// Only the first pass can hit the coarser-than-minLevel case, since later passes are
		// reached only when res is already finer than resolutions[i - 1]; with minLevel equal to
		// maxLevel the loop is skipped and maxLevel is returned.
		for (int i = minLevel + 1; i <= maxLevel; i++) {
			if (res >= resolutions[i - 1]) {
				_ScaleFactor = 1.0f;
				return minLevel;
			}
			if (res < resolutions[i - 1] && res >= resolutions[i]) {
				// Picks the nearer resolution: with 1024, 512 and res 682.67 (level 3, zoom 1.5)
				// the gaps are 341 and 171, so level 4 wins and _ScaleFactor becomes 512 / 682.67
				// = 0.75.
				int level = resolutions[i - 1] - res > res - resolutions[i] ? i
						: i - 1;
				_ScaleFactor = (float) (tileInfo.resolutions[level] / res);
				return level;
			}
		}
		// Reached when res is finer than every allowed level, so the view snaps to maxLevel
		// unscaled.
		_ScaleFactor = 1.0f;
		return maxLevel;
	}

	/**
	 * 将缩放比例限制在最小与最大级别的分辨率范围内
	 * 
	 * @param scaleFactor
	 *            缩放比例
	 * @param level
	 *            使用该级别来计算精度
	 * @param baseScaleFactor
	 *            当前的缩放比例
	 * @return
	 */
	float clampScaleFactor(float scaleFactor, int level, float baseScaleFactor) {
		// Caps the zoom so the shown resolution stays between minLevel and maxLevel: resolution
		// 1024 at base 1 zoomed by 0.1 would reach 10240, beyond 8192 at level 0, so 1024 / 8192 =
		// 0.125 is returned.
		double currentRes = tileInfo.resolutions[level] / baseScaleFactor;
		double targetRes = currentRes / scaleFactor;
		double[] resolutions = tileInfo.getResolutions();
		if (targetRes > resolutions[minLevel])
			return (float) ((tileInfo.resolutions[level] / baseScaleFactor) / resolutions[minLevel]);
		if (targetRes < resolutions[maxLevel])
			return (float) ((tileInfo.resolutions[level] / baseScaleFactor) / resolutions[maxLevel]);
		return scaleFactor;
	}

	private void drawBackgroundTiles(Canvas canvas, int level, int centralPixelsX,
			int centralPixelsY, int width, int height) {
		float tileWidth = tileInfo.TileWidth;
		float tileHeight = tileInfo.TileHeight;
		int centralCol = (int) Math.floor(centralPixelsX / tileWidth);
		int centralRow = (int) Math.floor(centralPixelsY / tileHeight);
		// The offsets go 0, -1, 1, -2, 2 and stop once they reach extentRows, so rows
		// -extentRows..extentRows are visited center first; columns follow the same pattern.
		for (int j = 0, moveRow = 0; moveRow < extentRows; j++) {
			if (j % 2 == 0)
				moveRow += j;
			else
				moveRow += -j;
			for (int i = 0, moveCol = 0; moveCol < extentCols; i++) {
				if (i % 2 == 0)
					moveCol += i;
				else
					moveCol += -i;
				// Screen x of the tile with the center pixel at mid-screen: tile width 256, center
				// x 1000, width 800, column 3 gives 768 - 1000 + 400 = 168.
				int left = (int) ((centralCol + moveCol) * tileWidth)
						- centralPixelsX + width / 2;
				int top = (int) ((centralRow + moveRow) * tileHeight)
						- centralPixelsY + height / 2;
				canvas.drawBitmap(cacheManager.getNopicBitmap(), left, top,
						null);
			}
		}
	}

	/**
	 * 
	 * @param canvas
	 * @param level
	 *            绘制零件的级别
	 * @param centralPixelsX
	 * @param centralPixelsY
	 * @param maxTileX
	 * @param maxTileY
	 * @param currentMatrix
	 * @param directDraw
	 */
	private void renderTiles(Canvas canvas, int level, int centralPixelsX,
			int centralPixelsY, int maxTileX, int maxTileY, Matrix currentMatrix,
			boolean directDraw) {
		// Same center, not dirty and a frame in hand: the stored frame is copied and no tiles are
		// touched.
		if (screenBitmap != null && !_Dirty && _CenterX == centralPixelsX
				&& _CenterY == centralPixelsY) {
			canvas.drawBitmap(screenBitmap, 0, 0, null);
			return;
		}

		int w = _Map.getWidth();
		int h = _Map.getHeight();

		Bitmap bitmap = null;
		Canvas mCanvas = canvas;
		if (!directDraw) {
			bitmap = Bitmap.createBitmap(w, h, bitmapConfig);
			mCanvas = new Canvas(bitmap);
		}

		if (screenBitmap != null) {
			Matrix matrix = new Matrix();
			// The old frame moves by old center minus new center, in screen units via
			// currentMatrix: moving the center from 1000 to 1100 shifts it 100 left.
			float[] mapPoint = new float[] { _CenterX - centralPixelsX,
					_CenterY - centralPixelsY };
			currentMatrix.mapVectors(mapPoint);
			matrix.postTranslate(mapPoint[0], mapPoint[1]);
			mCanvas.drawBitmap(screenBitmap, matrix, null);
		}

		// The center is updated before drawing so the next call compares against this frame.
		_CenterX = centralPixelsX;
		_CenterY = centralPixelsY;

		drawTileGrid(mCanvas, level, centralPixelsX, centralPixelsY, maxTileX,
				maxTileY, currentMatrix, directDraw);
		if (!directDraw) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		if (screenBitmap != null) {
			screenBitmap.recycle();
			screenBitmap = null;
		}
		// In direct mode bitmap is null, so the next call has no frame to reuse or shift.
		screenBitmap = bitmap;
		if (bufferBitmap != null) {
			bufferBitmap.recycle();
			bufferBitmap = null;
		}

		// Cleared only after a full redraw, so a dirty flag set by scale survives until tiles for
		// the new level are drawn.
		_Dirty = false;
	}

	/**
	 * 绘制网格
	 * 
	 * @param canvas
	 * @param level
	 *            绘制零件的级别
	 * @param centralPixelsX
	 * @param centralPixelsY
	 * @param maxTileX
	 * @param maxTileY
	 * @param currentMatrix
	 * @param directDraw
	 */
	private void drawTileGrid(Canvas canvas, int level, int centralPixelsX,
			int centralPixelsY, int maxTileX, int maxTileY,
			Matrix currentMatrix, boolean directDraw) {
		float tileWidth = tileInfo.TileWidth;
		float tileHeight = tileInfo.TileHeight;

		int width = _Map.getWidth();
		int height = _Map.getHeight();

		int centralCol = (int) Math.floor(centralPixelsX / tileWidth);
		int centralRow = (int) Math.floor(centralPixelsY / tileHeight);

		// The screen rectangle mapped back through the inverse matrix gives the visible area in
		// untransformed tile-layout coordinates.
		final RectF visibleRect = new RectF(0, 0, width, height);
		Matrix curInverted = new Matrix();
		currentMatrix.invert(curInverted);
		curInverted.mapRect(visibleRect);

		for (int j = 0, moveRow = 0; moveRow < maxTileY; j++) {
			if (j % 2 == 0)
				moveRow += j;
			else
				moveRow += -j;
			for (int i = 0, moveCol = 0; moveCol < maxTileX; i++) {
				if (i % 2 == 0)
					moveCol += i;
				else
					moveCol += -i;
				int col = centralCol + moveCol;
				int row = centralRow + moveRow;
				int left = (int) (col * tileWidth) - centralPixelsX + width / 2;
				int top = (int) (row * tileHeight) - centralPixelsY + height / 2;

				// Tiles entirely outside the visible area are only queued for loading; the rest
				// are drawn.
				if (left + tileWidth < visibleRect.left
						|| top + tileHeight < visibleRect.top
						|| (left > visibleRect.right)
						|| (top > visibleRect.bottom)) {
					prefetchTile(level, col, row);
				} else {
					drawTileAt(canvas, level, col, row, left, top, currentMatrix,
							directDraw);
				}
			}
		}
	}

	private void prefetchTile(final int level, final int col, final int row) {
		final long time = AnimationUtils.currentAnimationTimeMillis();
		// After pause or destroy the executor is shut down, so prefetching silently stops.
		if (executor.isShutdown()) {
			return;
		}
		try {
			executor.execute(new Runnable() {
				public void run() {
					// skip requests that waited more than 100ms
					if (AnimationUtils.currentAnimationTimeMillis() - time > 100) {
						return;
					}

					// don't make unnecessary calls to getTile if the tile is out of range of the cache.
					if (isOutOfCache(level, col, row)) {
						return;
					}

					// The bitmap is discarded; the call only makes the cache load the tile.
					getTile(level, col, row);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawTileAt(Canvas canvas, int level, int col, int row, int left,
			int top, Matrix currentMatrix, boolean directDraw) {

		Matrix matrix = new Matrix();
		matrix.postTranslate(left, top);
		// Tile offset first, then the current view matrix, matching the grid layout used for
		// visibility.
		matrix.postConcat(currentMatrix);

		Bitmap tile = getTile(level, col, row);
		if (tile == null) {
			// Offscreen drawing leaves the gap so the shifted old frame shows through; direct
			// drawing fills it with the no-picture bitmap, but only inside the full extent.
			if (!directDraw)
				return;
			if(!isInFullExtent(level, col, row))
				return;
			tile = cacheManager.getNopicBitmap();
		}
		canvas.drawBitmap(tile, matrix, null);

		if (IsDebugModel) {
			if (debugPaint == null) {
				debugPaint = new Paint();
				debugPaint.setColor(Color.RED);
				debugPaint.setTextSize(30f);
				debugPaint.setStyle(Style.STROKE);
				debugPaint.setStrokeWidth(2f);
			}
			RectF _r = new RectF(left, top, left + tileInfo.TileWidth, top
					+ tileInfo.TileHeight);
			currentMatrix.mapRect(_r);
			canvas.drawRect(_r, debugPaint);
			String _t = col + "," + row;
			float _sub = debugPaint.measureText(_t) / 2;
			canvas.drawText(_t, _r.left + _sub, _r.top + _sub, debugPaint);
		}
	}

	@Override
	public void initLayer() {
		int width = _Map.getWidth();
		int height = _Map.getHeight();
		computeCacheSize(width, height);
		computeExtentSize(width, height);
		// The cache window is 2 × cacheCols by 2 × cacheRows tiles, which is four times their
		// product: 4 columns and 5 rows give capacity 80.
		cacheManager.setCapacity(cacheCols * cacheRows * 4);
	}

	private void computeCacheSize(int width, int height) {

		// two times the extent of the screen
		int _tempCols = (int) Math
				.ceil(width * 2.0 / tileInfo.TileWidth);
		int _tempRows = (int) Math
				.ceil(height * 2.0 / tileInfo.TileHeight);

		cacheCols = (int) Math.ceil(_tempCols / 2.0);
		cacheRows = (int) Math.ceil(_tempRows / 2.0);
	}

	private void computeExtentSize(int width, int height) {

		// Width 800 with 256-pixel tiles: ceil(3.125) = 4, then ceil(2.0) = 2 columns on each
		// side.
		int _tempCols = (int) Math.ceil(width / (double) tileInfo.TileWidth);
		int _tempRows = (int) Math
				.ceil(height / (double) tileInfo.TileHeight);

		extentCols = (int) Math.ceil(_tempCols / 2.0);
		extentRows = (int) Math.ceil(_tempRows / 2.0);
	}

	@Override
	public boolean tileIsInvalid(int level, int col, int row) {
		// Column and row are converted to layer indices before testing; the level is not used by
		// isOutOfCache.
		int[] _arg = toPixelsLvClRw(level, col, row);
		return isOutOfCache(level, _arg[1], _arg[2]);
	}

	private boolean isOutOfCache(int level, int col, int row) {
		// With no map there is no center, so every tile counts as out of the cache.
		if (_Map == null)
			return true;
		OPoint mapCenter = _Map.getPixelsCenter();
		int ccol = (int) Math.floor(mapCenter.getX() / tileInfo.TileWidth);
		int crow = (int) Math.floor(mapCenter.getY() / tileInfo.TileHeight);

		// Half-open window: with center column 10 and cacheCols 4, columns 6 to 13 are kept.
		return col < ccol - cacheCols || col >= ccol + cacheCols
				|| row < crow - cacheRows || row >= crow + cacheRows;
	}

	@Override
	public boolean isInScreen(int level, int col, int row) {
		int[] _arg = toPixelsLvClRw(level, col, row);
		col = _arg[1];
		row = _arg[2];
		OPoint mapCenter = _Map.getPixelsCenter();
		int ccol = (int) Math.floor(mapCenter.getX() / tileInfo.TileWidth);
		int crow = (int) Math.floor(mapCenter.getY() / tileInfo.TileHeight);

		RectF rect = new RectF(ccol - extentCols, crow - extentRows, ccol
				+ extentCols, crow + extentRows);
		// With a leftover zoom, the window in tile units is scaled about the zoom point and
		// inverted, so zooming in by 2 halves the range of tiles counted as on screen.
		if (1.0f != _ScaleFactor && _ScaleCenter != null) {
			// scale tiles zoom and center is represented by decimal value
			float scol = ccol
					+ ((_ScaleCenter.getX() - _Map.getWidth() / 2f) / tileInfo.TileWidth);
			float srow = crow
					+ ((_ScaleCenter.getY() - _Map.getHeight() / 2f) / tileInfo.TileHeight);
			Matrix matrix = new Matrix();
			matrix.postScale(_ScaleFactor, _ScaleFactor, scol, srow);
			Matrix invertedMatrix = new Matrix();
			matrix.invert(invertedMatrix);
			invertedMatrix.mapRect(rect);
		}
		// Bounds are inclusive, with right and bottom rounded up so partly visible edge tiles
		// count.
		return !(col < rect.left || col > Math.ceil(rect.right)
				|| row < rect.top || row > Math.ceil(rect.bottom));
	}

	/**
	 * 瓦片是否完全在图层的FullExtent范围内
	 * 
	 * @param level
	 * @param col
	 * @param row
	 * @return
	 */
	public boolean isInFullExtent(int level, int col, int row) {
		// The base layer has no extent limit; subclasses narrow this, and drawTileAt uses it to
		// decide where placeholders appear.
		return true;
	}

	@Override
	public void destroy() {
		// Like pause, this expects start to have created the executor.
		if (!executor.isShutdown())
			executor.shutdown();
		this.cacheManager.shutdownLoaders();
	}

	@Override
	public void stopRequestTile() {
		this.cacheManager.stopRequests();
	}

	@Override
	public void startRequestTile() {
		this.cacheManager.startRequests();
	}

	/**
	 * 设置中心点
	 * 
	 * @param map_centerPt
	 *            中心点投影坐标
	 */
	public void setInitCenter(OPoint map_centerPt) {
		// Layers using spatial reference LOCAL_OCN set their center themselves. _Level must already
		// be valid here.
		if (getSpatialReference().getID() != SpatialReference.LOCAL_OCN) {
			// Other references convert the projected point with the resolution at _Level and
			// tileInfo.Origin, so _Level must be set beforehand.
			OPoint pt = ProjConvert.toPixlesPt(map_centerPt, (float) tileInfo.resolutions[_Level],
					tileInfo.Origin, null);
			_CenterX = (int) pt.getX();
			_CenterY = (int) pt.getY();
		}
	}

	OPoint getPixelCenter() {
		return new OPoint(_CenterX, _CenterY);
	}

	public void setLevel(int level) {
		this._Level = level;
	}

	/**
	 * Tile size, DPI, origin and per-level resolutions; level code assumes resolutions descend
	 * with index, index 0 coarsest.
	 */
	public static class TileInfo {

		public double[] getResolutions() {
			return resolutions;
		}

		public float TileWidth = 256;
		public float TileHeight = 256;
		public int DPI = 96;
		public OPoint Origin;

		/**
		 * Left null by the no-argument constructor until setTileInfo supplies a filled TileInfo.
		 */
		double[] resolutions;

		public TileInfo() {

		}

		public TileInfo(double[] resolutions) {
			super();
			this.resolutions = resolutions;
		}

	}
}
