/*
 * Hosts a tiled map in a ViewGroup. It keeps the map center in pixel coordinates (pixelX, pixelY),
 * a tile level and a scale factor. Gestures and the two animators call panBy, moveTo, touchZoomTo
 * and zoomToFactor, which update that state and call refresh. Under lock, refresh builds a
 * DrawArgs snapshot and posts it as a Message to the drawer's handler, and the message code
 * chooses the kind of redraw. Layers added through addLayer supply the spatial reference, tile
 * info and level limits that the coordinate conversions use. Nothing is posted for drawing until
 * initAllLayers sets ready.
 */
package cn.talrenor.android.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.o.android.R;
import cn.o.android.io.NetworkManager;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.utils.LogUtils;
import cn.o.android.utils.ProjConvert;

import java.util.ArrayList;

public class MapView extends ViewGroup   implements ViewGroup.OnHierarchyChangeListener
{
	/**
	 * Shown in a toast when a zoom out is refused at minLevel.
	 */
	public static String ZOOM_OUT_END_TEXT="已经缩小到尽头";
	/**
	 * Shown in a toast when a zoom in is refused at maxLevel.
	 */
	public static String ZOOM_IN_END_TEXT="已经放大到尽头";
	private DrawSurfaceView drawer;
	private MapMoveAnimator moveAnimator;
	private MapZoomAnimator zoomAnimator;
	private ArrayList<Layer> layers = new ArrayList<Layer>();
	/**
	 * Map center in pixel coordinates of the current level, read by getPixelsCenter for every
	 * redraw snapshot.
	 */
	private volatile int pixelX;
	private volatile int pixelY;
	/**
	 * Set by initAllLayers; until then refresh(int, int) posts nothing.
	 */
	Boolean ready = false;
	/**
	 * Extra zoom factor on top of the current level's resolution; at exactly 1 the transform and
	 * screen conversions build no matrix.
	 */
	private float scale = 1;
	/**
	 * Screen point the scale is applied around; it must be set whenever scale is not 1, because
	 * the matrix code dereferences it.
	 */
	private OPoint scaleOrigin;
	/**
	 * Preview matrix set by touchZoomTo during a gesture or animation, sent with every DrawArgs.
	 */
	private Matrix scaleMatrix = new Matrix();
	/**
	 * level, maxLevel and minLevel are reset from each TiledLayer passed to addLayer.
	 */
	private int level;
	private int maxLevel;
	private int minLevel;
	private SpatialReference spatialRef;
	private MapOnTouchListener touchListener;
	private boolean touchPanEnabled = true;
	private TiledLayer.TileInfo tileInfo;
	/**
	 * Set to ZOOM when a zoom animation starts and to NONE once zoomToFactor commits; copied into
	 * each DrawArgs.
	 */
	private MapOpConstant mapState = MapOpConstant.PAN;
	/**
	 * Set by pauseAll, cleared by startAll; moveTo ignores moves while set.
	 */
	private boolean paused = false;
	/**
	 * Guards center, matrix and state changes so that refresh snapshots them consistently.
	 */
	Object lock=new Object();
	public MapOpConstant getMapState()
	{
		return mapState;
	}

	/**
	 * Returns identity at scale 1, otherwise a scale about scaleOrigin; e.g. scale 2 about
	 * (100,100) maps (150,100) to (200,100).
	 */
	public Matrix getMapTransformation()
	{
		Matrix matrix = new Matrix();
		if (1.0 != scale)
		{
			matrix.postScale(scale, scale, scaleOrigin.getX(),
					scaleOrigin.getY());
		}
		return matrix;
	}
	public int getLevel()
	{
		return level;
	}
	void setMaxLevel(int maxLv)
	{
		maxLevel=maxLv;
	}
	void setMinLevel(int minLv)
	{
		minLevel=minLv;
	}

	public MapView(Context context)
	{
		this(context, null, 0);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		drawer = new DrawSurfaceView(context, this);
		moveAnimator = new MapMoveAnimator(this);
		zoomAnimator = new MapZoomAnimator(this);
		touchListener = new MapOnTouchListener(context, this);
		// The handler binds to the constructing thread's looper, so the network result is applied
		// on that thread.
		final Handler handler = new Handler();
		// With no key, only the message label is added and the drawer and touch handling stay
		// unattached.
		String value = getApiKey();
		if (value == null || value.equals(""))
		{
			TextView label=new TextView(getContext());
			label.setTextSize(30);
			label.setGravity(Gravity.CENTER);
			label.setText(R.string.mes);
			addView(label, 0,
					new LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT, new OPoint(0, 0),
							LayoutParams.TOP_LEFT, 0, 0));
			return;
		}
		final String url = "https://api.mapservice.example/apiSnPhoneCheck.shtml?sn=" + value;
		// The request runs off the calling thread; only the view changes are posted back through
		// handler.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String ret = NetworkManager.sendReq(url, false,
						null, MapView.this.getContext());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Only an exact "{code:1}" response attaches the drawer; any other reply,
						// including null, shows the label.
						if ("{code:1}".equals(ret))
						{
							addView(drawer, 0,
									new LayoutParams(
											LayoutParams.FILL_PARENT,
											LayoutParams.FILL_PARENT,
											new OPoint(0, 0),
											LayoutParams.TOP_LEFT, 0, 0));
							// Calls the ViewGroup method directly so the override below does not
							// treat the inner listener as a user listener.
							MapView.super.setOnTouchListener(touchListener.innerTouchListener);
							setLongClickable(true);
							setFocusable(true);
							setFocusableInTouchMode(true);
							// With this listener set, onChildViewAdded brings each later child to
							// the front.
							setOnHierarchyChangeListener(MapView.this);
						}
						else
						{
							TextView label=new TextView(getContext());
							label.setTextSize(30);
							label.setGravity(Gravity.CENTER);
							label.setText(R.string.mes);
							addView(label, 0,
										new LayoutParams(LayoutParams.FILL_PARENT,
												LayoutParams.FILL_PARENT, new OPoint(0, 0),
												LayoutParams.TOP_LEFT, 0, 0));
						}
					}
				});
			}
		}).start();

	}

	/**
	 * Returns null when the manifest has no meta-data or the package lookup fails.
	 */
	String getApiKey()
	{
		try
		{
			ApplicationInfo appInfo = getContext().getPackageManager()
					.getApplicationInfo(getContext().getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData == null)
			{
				return null;
			}
			return appInfo.metaData.getString("cn.o.API_KEY");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	void setMapState(MapOpConstant state)
	{
		synchronized (lock)
		{
			mapState = state;
		}
	}
	public void setTouchPan(boolean enabled)
	{
		touchPanEnabled = enabled;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener)
	{
		if (listener instanceof MapOnTouchListener)
		{
			touchListener = (MapOnTouchListener) listener;
			super.setOnTouchListener(touchListener.innerTouchListener);// 禁止自动改变监听器
			// 确保touchListener内部监听器一直可以接收到触摸消息
			return;
		}
		// Any other listener is kept on the current touchListener, not on the view.
		touchListener.touchListener = listener;
	}

	public MapZoomAnimator getMapZoomAnimator()
	{
		return zoomAnimator;
	}

	public MapMoveAnimator getMapMoveAnimator()
	{
		return moveAnimator;
	}

	public OPoint getPixelsCenter()
	{
		return new OPoint(pixelX, pixelY);
	}

	/**
	 * 向MapView内按指定偏移范围滚动
	 * 
	 * @param distanceX
	 * @param distanceY
	 */
	void panBy(int distanceX, int distanceY)
	{
		// Screen distance is divided by scale to get level pixels: at scale 2 a 10 px drag moves
		// the center 5, and a 1 px drag gives 0.5, which truncates to 0.
		if (!touchPanEnabled)
		{
			return;
		}
		// Drops queued tile requests (what -99) before the pan redraw.
		drawer.handler.removeMessages(-99);
		synchronized (lock) {
			pixelX = (int) (pixelX + (distanceX / scale));
			pixelY = (int) (pixelY + (distanceY / scale));
		}
		refresh(-999);
	}

	/**
	 * 开始惯性动画
	 * 
	 * @param velocityX
	 * @param velocityY
	 */
	void startFling(float velocityX, float velocityY)
	{
		if (!touchPanEnabled)
		{
			return;
		}
		moveAnimator.fling(pixelX, pixelY, velocityX, velocityY);
	}

	/**
	 * 停止数据请求
	 */
	void stopRequestTiles()
	{
		// Iterates over a copy of the list; only TileSource layers are affected.
		Layer[] layerArray = layers.toArray(new Layer[0]);
		for (int i = 0; i < layerArray.length; i++)
		{
			if (layerArray[i] instanceof TileSource)
			{
				((TileSource) layerArray[i]).stopRequestTile();
			}
		}
	}

	void startRequestTiles()
	{
		Layer[] layerArray = layers.toArray(new Layer[0]);
		for (int i = 0; i < layerArray.length; i++)
		{
			if (layerArray[i] instanceof TileSource)
			{
				((TileSource) layerArray[i]).startRequestTile();
			}
		}
	}

	/**
	 * 停止移动动画
	 */
	void stopMoveAnimation()
	{
		moveAnimator.stop();
	}

	/**
	 * 将指定地图坐标移动到屏幕中心
	 * 
	 * @param centerPt
	 */
	public void centerAt(OPoint centerPt, boolean animated)
	{
		// Needs spatialRef, and tileInfo for the mercator reference, both set by addLayer.
		OPoint pixelsPt = projPointToPixelsPoint(centerPt);
		if (animated)
		{
			moveAnimator.animateTo(pixelX, pixelY, (int) pixelsPt.getX(),
					(int) pixelsPt.getY(), 500);
		}
		else
		{
			moveTo((int) pixelsPt.getX(), (int) pixelsPt.getY(),
					-999);
		}
	}

	public void centerAt(OPoint centerPt, long duration)
	{
		OPoint pixelsPt = projPointToPixelsPoint(centerPt);
		moveAnimator.animateTo(pixelX, pixelY, (int) pixelsPt.getX(),
				(int) pixelsPt.getY(), duration);
	}

	/**
	 * Posts nothing when paused or when the target already equals the center.
	 */
	void moveTo(int pixelsX, int pixelsY, int mode)
	{
		if (paused|| pixelX == pixelsX && pixelY == pixelsY)
		{
			return;
		}
		drawer.handler.removeMessages(-99);
		pixelX = pixelsX;
		pixelY = pixelsY;
		refresh(mode);
	}

	/**
	 * Previews a zoom by setting only scaleMatrix; level, center and scale stay unchanged until
	 * zoomToFactor commits.
	 */
	void touchZoomTo(OPoint scrPt, float factor)
	{
		if (this.scale == factor)
		{
			return;
		}
		synchronized (lock) {
			// 按第一个瓦片图层校正缩放比例，已到缩放极限则放弃本次缩放
			for (int i = 0; i < layers.size(); i++)
			{
				Layer layer = layers.get(i);
				// Only the first TiledLayer clamps the factor; a clamped factor of 1 means the
				// limit is reached, and the method returns without a redraw.
				if (layer instanceof TiledLayer)
				{
					TiledLayer tiledLayer = (TiledLayer) layer;
					factor = tiledLayer.clampScaleFactor(factor,
							level, this.scale);
					if (1 == factor)
						return;
					LogUtils.d("MapView", "touchZoomTo-有效比例："+factor);

					break;
				}
			}
			scaleMatrix.setScale(factor, factor, scrPt.getX(), scrPt.getY());
		}
		// Mode -9998 also removes queued -999 and -99999 redraws, see refresh.
		refresh(-9998);
	}

	public void onDestroy()
	{
		// Layers are destroyed before the drawer's handler quits.
		this.removeAll();
		this.drawer.quitHandler();
	}

	public void onResume()
	{
		startAll();
	}

	public void onPause()
	{
		pauseAll();
	}

	/**
	 * 将地图图像按指定方向和尺寸缩放
	 * 
	 * @param scrPt
	 *            缩放的中心
	 * @param factor
	 *            缩放因子:0-1.0 缩小 >1.0 放大
	 */
	void zoomToFactor(OPoint scrPt, float factor)
	{
		// Commits a zoom. Each TiledLayer scales itself around scrPt, moves mapCenter and reports
		// its new level and zoom factor, and these replace level, center and scale. Non-tiled
		// layers receive this.scale, so a layer placed before the first TiledLayer sees the old
		// scale and one placed after it sees the new one.
		if (level == minLevel && factor < 1)
		{
			Toast.makeText(getContext(), ZOOM_OUT_END_TEXT, Toast.LENGTH_SHORT).show();
			return;
		}
		if (factor > 1 && level == maxLevel)
		{
			Toast.makeText(getContext(), ZOOM_IN_END_TEXT, Toast.LENGTH_SHORT).show();
			return;
		}
		// Posts -9999 before any state changes; the final -9998 follows the commit.
		refresh(-9999, 100002);
		synchronized (lock) {
			int currentLevel;
			OPoint mapCenter = new OPoint(pixelX, pixelY);
			for (int i = 0; i < layers.size(); i++)
			{
				/**
				 * 重新计算每个图层的变换矩阵
				 */
				Layer layer = layers.get(i);
				if (layer instanceof TiledLayer)// 瓦片图层
				{
					layer.scale(factor, scrPt, mapCenter);
					currentLevel = ((TiledLayer) layer).getCurrentLevel();
					// If the level did not change and is at a limit, the method returns before
					// scaleOrigin, mapState and the final refresh are updated.
					if (currentLevel == level)
					{// 层级未变化时检查是否已到缩放极限
						if (currentLevel == minLevel && factor < 1)
						{
							Toast.makeText(getContext(), ZOOM_OUT_END_TEXT,
									Toast.LENGTH_SHORT).show();
							return;
						}
						if (factor > 1 && currentLevel == maxLevel)
						{
							Toast.makeText(getContext(), ZOOM_IN_END_TEXT,
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// mapCenter is passed to layer.scale and read back here as the new center.
					pixelX = (int) mapCenter.getX();
					pixelY = (int) mapCenter.getY();
					level = currentLevel;
					this.scale = ((TiledLayer) layer).getZoomFactor();
				}
				else
				{
					layer.scale(this.scale, scrPt, mapCenter);
				}
			}
			// Later screen conversions scale about this point.
			this.scaleOrigin = scrPt;
			mapState = MapOpConstant.NONE;
		}
		refresh(-9998, 100002);
	}

	/**
	 * 放大一个级别
	 */
	public void zoomIn()
	{
		this.zoomIn(250);
	}

	public void zoomIn(long duration)
	{
		zoomAnimator.endZoom();
		// Ends a running zoom before reading level, so level + 1 starts from the committed level
		// rather than the one before it.
		zoomTo(level + 1, duration);
	}

	/**
	 * 缩放到指定级别
	 * 
	 * @param level
	 * @param duration
	 */
	public void zoomTo(int level, long duration)
	{
		// Requires tileInfo, which is set only when a TiledLayer is added. Levels are checked
		// against minLevel and maxLevel before they index resolutions. A running zoom is committed
		// first, so the level and scale read below are the ones it ends at.
		moveAnimator.stop();
		zoomAnimator.endZoom();
		if (tileInfo == null)
		{
			return;
		}
		if (level < this.minLevel)
		{
			Toast.makeText(getContext(), ZOOM_OUT_END_TEXT, Toast.LENGTH_SHORT).show();
			return;
		}
		else if (level > this.maxLevel){
			Toast.makeText(getContext(), ZOOM_IN_END_TEXT, Toast.LENGTH_SHORT).show();
			return;
		}
		// The factor is the current effective resolution over the target's: resolutions[5]=4 at
		// scale 1 zooming to level 6 with resolution 2 gives 4/2 = 2, a 2x zoom about the view
		// center.
		double dest = tileInfo.resolutions[level];
		double src = tileInfo.resolutions[this.level] / scale;
		zoomAnimator.startZoom(new OPoint(this.getWidth() / 2,
				this.getHeight() / 2), this.scale, (float) (src / dest),
				duration);
	}

	/**
	 * 缩小一个级别
	 */
	public void zoomOut()
	{
		this.zoomOut(250);
	}

	public void zoomOut(long duration)
	{
		zoomAnimator.endZoom();
		// Ends a running zoom before reading level, as zoomIn does.
		zoomTo(level - 1, duration);
	}

	/**
	 * 将窗口指定的屏幕坐标转换为像素坐标
	 * 
	 * @param scrPt
	 * @return
	 */
	OPoint screenToPixelsPoint(OPoint scrPt)
	{
		// Inverts the scale about scaleOrigin; a null matrix at scale 1 means no scaling is
		// undone.
		OPoint mapCenter = new OPoint(pixelX, pixelY);
		int width = this.getWidth();
		int height = this.getHeight();
		Matrix mInvert = null;
		if (1.0 != this.scale)
		{
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale, scaleOrigin.getX(),
					scaleOrigin.getY());
			mInvert = new Matrix();
			matrix.invert(mInvert);
		}
		return ProjConvert.screenPtToPixelsPt(scrPt, mapCenter, mInvert, width,
				height);
	}

	/**
	 * 将像素坐标转换为屏幕坐标 以MapView左上角为原点 @param pixelPt :像素坐标 @return :返回预览窗口下的屏幕坐标
	 */
	public OPoint toScreenPoint(OPoint pixelPt)
	{
		// Applies scale about scaleOrigin; at scale 1 the matrix stays null.
		OPoint mapCenter = new OPoint(pixelX, pixelY);
		int width = this.getWidth();
		int height = this.getHeight();
		Matrix matrix = null;
		if (1.0 != this.scale)
		{
			matrix = new Matrix();
			matrix.postScale(scale, scale, scaleOrigin.getX(),
					scaleOrigin.getY());
		}
		return ProjConvert.pixlesPtToScreenPt(pixelPt, mapCenter, matrix,
				width, height);
	}

	/**
	 * 将窗口指定的屏幕坐标转换为地图地理坐标
	 * 
	 * @param scrPt
	 * @return
	 */
	public OPoint screenToProjPoint(OPoint scrPt)
	{
		// Returns null without a spatial reference, or for an ID other than LOCAL_OCN and
		// LOCAL_DB_09__MERCATOR.
		if (spatialRef == null)
		{
			return null;
		}
		OPoint pixelsPt = screenToPixelsPoint(scrPt);
		OPoint projPt = null;
		switch (spatialRef.getID())
		{
			case SpatialReference.LOCAL_OCN :// OCN坐标系
				// The OCN conversion takes spatialRef.getLevels() minus the current level.
				projPt = ProjConvert.pixlesPtToOcnPt(pixelsPt, spatialRef.getLevels()-
						level);
				break;
			case SpatialReference.LOCAL_DB_09__MERCATOR :
				// 瓦片图形
				TiledLayer.TileInfo info = spatialRef.getTileInfo();
				projPt = ProjConvert.fromPixlesPt(pixelsPt,
						(float) info.resolutions[level], info.Origin, null);
				// The Y sign flip matches projPointToPixelsPoint, so the two conversions are
				// inverses.
				projPt.setY(-projPt.getY());
				break;
		}
		return projPt;
	}

	/**
	 * 将地图坐标转换为窗口的屏幕坐标
	 * 
	 * @param projPt
	 * @return
	 */
	public OPoint projPointToScreen(OPoint projPt)
	{
		// Requires spatialRef. The LOCAL_OCN and LOCAL_DB_09__MERCATOR references are converted,
		// as in projPointToPixelsPoint; for other IDs pixelsPt stays null.
		OPoint pixelsPt = null;
		switch (spatialRef.getID())
		{
			case SpatialReference.LOCAL_OCN :// OCN坐标系
				pixelsPt = ProjConvert.ocnPtToPixelsPt(projPt,spatialRef.getLevels()-level);
				break;
			case SpatialReference.LOCAL_DB_09__MERCATOR :// 瓦片坐标系
				pixelsPt = projPointToPixelsPoint(projPt);
				break;
		}
		return toScreenPoint(pixelsPt);
	}

	/**
	 * 将地图坐标转换为窗口的像素坐标
	 * 
	 * @param projPt
	 * @return
	 */
	public OPoint projPointToPixelsPoint(OPoint projPt)
	{
		// Returns null for IDs other than the two handled. The mercator case uses the tileInfo
		// stored from the last TiledLayer, not spatialRef's.
		OPoint pixelsPt = null;
		switch (spatialRef.getID())
		{
			case SpatialReference.LOCAL_OCN :// OCN坐标系
				pixelsPt = ProjConvert.ocnPtToPixelsPt(projPt,
						spatialRef.getLevels() - level);
				break;
			case SpatialReference.LOCAL_DB_09__MERCATOR :// 瓦片坐标系
				pixelsPt = ProjConvert.toPixlesPt(projPt,
						(float) tileInfo.resolutions[level], tileInfo.Origin,
						null);
				pixelsPt.setY(-pixelsPt.getY());
				break;
		}
		return pixelsPt;
	}

	/**
	 * The last added layer with a spatial reference sets spatialRef. Each TiledLayer resets level,
	 * limits, tileInfo and center to its own values. The index is the layer's place in the list;
	 * removeLayer renumbers the layers after it.
	 */
	public int addLayer(Layer layer)
	{
		layers.add(layer);
		layer.setMap(this);
		// The index equals the list position, kept in step by renumberLayers.
		layer.setIndex(layers.size() - 1);
		if (layer.getSpatialReference() != null)
		{
			spatialRef = layer.getSpatialReference();
		}
		if (layer instanceof TiledLayer)
		{
			TiledLayer tiledLayer = (TiledLayer) layer;
			level = tiledLayer.getCurrentLevel();
			maxLevel = tiledLayer.getMaxLevel();
			minLevel = tiledLayer.getMinLevel();
			OPoint point = tiledLayer.getPixelCenter();
			tileInfo = tiledLayer.getTileInfo();
			pixelX = (int) point.getX();
			pixelY = (int) point.getY();
		}
		if (layer.isVisible())// 可见图层才启动
		{
			layer.start();
			// refresh posts nothing until ready is set.
			refresh();
		}
		return layers.size() - 1;
	}

	/**
	 * 销毁所有图层
	 */
	public void removeAll()
	{
		// Destroys and clears every layer; spatialRef, tileInfo and level keep their last values.
		int len = layers.size();
		for (int i = 0; i < len; i++)
		{
			layers.get(i).destroy();
		}
		layers.clear();
	}

	/**
	 * 启动所有图层
	 */
	public void startAll()
	{
		int len = layers.size();
		for (int i = 0; i < len; i++)
		{
			layers.get(i).start();
		}
		// paused is cleared only after every layer has started.
		paused=false;
	}

	/**
	 * 暂停所有图层
	 */
	public void pauseAll()
	{
		// Set before the layers pause, so moveTo already ignores moves while they pause.
		paused=true;
		int len = layers.size();
		for (int i = 0; i < len; i++)
		{
			layers.get(i).pause();
		}
	}

	/**
	 * 移除指定图层
	 * 
	 * @param index
	 */
	public void removeLayer(int index)
	{
		// A bad index throws from ArrayList.remove. The layer is paused, not destroyed, unlike in
		// removeAll.
		Layer layer = layers.remove(index);
		layer.setMap(null);
		layer.pause();
		renumberLayers();
	}

	/**
	 * 移除指定图层
	 * 
	 * @param layer
	 */
	public void removeLayer(Layer layer)
	{
		if (layer == null)
		{
			return;
		}
		// A layer not in the list is still detached and paused.
		layers.remove(layer);
		layer.setMap(null);
		layer.pause();
		renumberLayers();
	}

	/**
	 * Gives each layer its place in the list as index, which the drawer uses to find it.
	 */
	private void renumberLayers()
	{
		for (int i = 0; i < layers.size(); i++)
		{
			layers.get(i).setIndex(i);
		}
	}

	/**
	 * Builds the snapshot under lock so center, level, matrices and state match. Codes used in
	 * this document: -99999 for a plain refresh, -999 for pans, -9999 and -9998 around a zoom
	 * commit, -9997 when a zoom animation starts, and -99 for tile requests. Severity is 100000 by
	 * default and 100002 around zoom steps.
	 */
	public void refresh(int mode, int severity)
	{
		if (this.ready)
		{
			synchronized (lock) {
				DrawArgs drawArgs = new DrawArgs(severity, this.getPixelsCenter(),
						this.level, getMapTransformation(), scaleMatrix,
						this.mapState, AnimationUtils.currentAnimationTimeMillis());
				Message msg = new Message();
				Bundle drawData = new Bundle();
				drawData.putSerializable("Data", drawArgs);
				msg.setData(drawData);
				msg.what = mode;
				// After a committed zoom, queued plain and pan redraws are dropped, so they are
				// not drawn after it.
				if (mode == -9998)
				{
					Handler handler = drawer.handler;
					handler.removeMessages(-99999);
					handler.removeMessages(-999);
				}
				drawer.handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 重绘图像
	 */
	public void refresh()
	{
		refresh(-99999, 100000);
	}

	public void refresh(int mode)
	{
		refresh(mode, 100000);
	}

	/**
	 * Posts a -99 tile request whether or not ready is set; panBy and moveTo remove pending ones.
	 */
	void requestTile(Layer layer, int level, int col, int row)
	{
		DrawArgs drawArgs = new DrawArgs(layer, level, col, row,
				AnimationUtils.currentAnimationTimeMillis());
		Bundle data = new Bundle();
		data.putSerializable("Data", drawArgs);
		Message msg = new Message();
		msg.what = -99;
		msg.setData(data);
		drawer.handler.sendMessage(msg);
	}

	void cancelPendingRedraws()
	{
		// 取消所有等待中的绘制消息
		Handler handler = drawer.handler;
		// Removes four codes; queued -9999 and -9997 messages stay.
		handler.removeMessages(-99);
		handler.removeMessages(-9998);
		handler.removeMessages(-999);
		handler.removeMessages(-99999);
	}

	/**
	 * 初始化所有图层
	 */
	void initAllLayers()
	{
		for (int i = 0; i < layers.size(); i++)
		{
			layers.get(i).initLayer();
		}
		// ready is set only after every layer is initialized.
		ready = true;
	}

	public SpatialReference getSpatialReference()
	{
		return this.spatialRef;
	}

	public Layer[] getLayers()
	{
		// Returns a new array, so changing it does not change the layer list.
		return this.layers.toArray(new Layer[this.layers.size()]);
	}

	@Override
	public void onChildViewAdded(View parent, View child)
	{
		// bringChildToFront moves the child to the end of the child list, so it draws over earlier
		// children.
		this.bringChildToFront(child);
	}

	@Override
	public void removeAllViewsInLayout()
	{
		int count = this.getChildCount();
		// Removes children from the end down to index 1; the child at index 0 stays.
		for (int i = count - 1; i > 0; i--)
		{// 切忌清除当前图层
			super.removeViewAt(i);
		}
	}

	@Override
	public void onChildViewRemoved(View parent, View child)
	{
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Places each visible child at its alignment edge inside the padding, then adds the
		// offsets; e.g. CENTER with width 400, child width 100, no padding and OffsetX 10 gives
		// left 150 + 10 = 160.
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			final LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childHeight = child.getMeasuredHeight();
			int childWidth = child.getMeasuredWidth();

			int childLeft = 0;
			int childTop = 0;
			switch (lp.Alignment)
			{
				case LayoutParams.NONE :// 根据指定屏幕坐标放置
					childLeft = getPaddingLeft() + (int) lp.ScreenPoint.getX();
					childTop = getPaddingTop() + (int) lp.ScreenPoint.getY();
					break;

				case LayoutParams.TOP_LEFT :// 顶左
					childLeft = getPaddingLeft();
					childTop = getPaddingTop();
					break;

				case LayoutParams.TOP_CENTER :// 顶中
					childLeft = (getWidth() - childWidth) / 2 + getPaddingLeft();
					childTop = getPaddingTop();
					break;

				case LayoutParams.TOP_RIGHT :// 顶右
					childLeft = getWidth() - childWidth - getPaddingRight();
					childTop = getPaddingTop();
					break;

				case LayoutParams.CENTER_LEFT :// 中左
					childLeft = getPaddingLeft();
					childTop = (getHeight() - childHeight) / 2 + getPaddingTop();
					break;

				case LayoutParams.CENTER :// 居中
					childLeft = (getWidth() - childWidth) / 2 + getPaddingLeft();
					childTop = (getHeight() - childHeight) / 2 + getPaddingTop();
					break;

				case LayoutParams.CENTER_RIGHT :// 中右
					childLeft = getWidth() - childWidth - getPaddingRight();
					childTop = (getHeight() - childHeight) / 2 + getPaddingTop();
					break;

				case LayoutParams.BOTTOM_LEFT :// 底左
					childLeft = getPaddingLeft();
					childTop = getHeight() - childHeight - getPaddingBottom();
					break;

				case LayoutParams.BOTTOM_CENTER :// 底中
					childLeft = (getWidth() - childWidth) / 2 + getPaddingLeft();
					childTop = getHeight() - childHeight - getPaddingBottom();
					break;

				case LayoutParams.BOTTOM_RIGHT :// 底右
					childLeft = getWidth() - childWidth - getPaddingRight();
					childTop = getHeight() - childHeight - getPaddingBottom();
					break;
			}
			childLeft += lp.OffsetX;
			childTop += lp.OffsetY;
			child.layout(childLeft, childTop, childLeft + childWidth, childTop
					+ childHeight);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, null, LayoutParams.NONE, 0, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(
			ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measures children, then takes the largest right and bottom extent over visible children
		// by alignment, adds padding, applies the minimum size and resolves against the specs.
		// Centered and right or bottom cases use getWidth and getHeight, which hold the last
		// layout size (0 before the first layout).
		int count = getChildCount();

		int maxHeight = 0;
		int maxWidth = 0;

		measureChildren(widthMeasureSpec, heightMeasureSpec);// measure所有子项
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
			{
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int childHeight = child.getMeasuredHeight();
				int childWidth = child.getMeasuredWidth();
				int childRight = 0;
				int childBottom = 0;
				switch (lp.Alignment)
				{
					case LayoutParams.NONE :// 根据指定屏幕坐标放置
						childRight = childWidth + (int) lp.ScreenPoint.getX();
						childBottom = childHeight + (int) lp.ScreenPoint.getY();
						break;
					case LayoutParams.TOP_LEFT :// 顶左
						childRight = childWidth;
						childBottom = childHeight;
						break;

					case LayoutParams.TOP_CENTER :// 顶中
						childRight = (getWidth() + childWidth) / 2;
						childBottom = childHeight;
						break;

					case LayoutParams.TOP_RIGHT :// 顶右
						childRight = getWidth();
						childBottom = childHeight;
						break;

					case LayoutParams.CENTER_LEFT :// 中左
						childRight = childWidth;
						childBottom = (getHeight() + childHeight) / 2;
						break;

					case LayoutParams.CENTER :// 居中
						childRight = (getWidth() + childWidth) / 2;
						childBottom = (getHeight() + childHeight) / 2;
						break;

					case LayoutParams.CENTER_RIGHT :// 中右
						childRight = getWidth();
						childBottom = (getHeight() + childHeight) / 2;
						break;

					case LayoutParams.BOTTOM_LEFT :// 底左
						childRight = childWidth;
						childBottom = getHeight();
						break;

					case LayoutParams.BOTTOM_CENTER :// 底中
						childRight = (getWidth() + childWidth) / 2;
						childBottom = getHeight();
						break;

					case LayoutParams.BOTTOM_RIGHT :// 底右
						childRight = getWidth();
						childBottom = getHeight();
						break;
				}
				childRight += lp.OffsetX;
				childBottom += lp.OffsetY;
				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}

		}

		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
				resolveSize(maxHeight, heightMeasureSpec));
	}

	/**
	 * ScreenPoint is used only with NONE; Alignment takes the constants 0 to 9, and the offsets
	 * are added after alignment.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams
	{

		public OPoint ScreenPoint;
		public int Alignment;
		public int OffsetX;
		public int OffsetY;

		public static final int NONE = 0;
		public static final int TOP_LEFT = 1;
		public static final int TOP_CENTER = 2;
		public static final int TOP_RIGHT = 3;
		public static final int CENTER_LEFT = 4;
		public static final int CENTER = 5;
		public static final int CENTER_RIGHT = 6;
		public static final int BOTTOM_LEFT = 7;
		public static final int BOTTOM_CENTER = 8;
		public static final int BOTTOM_RIGHT = 9;

		public LayoutParams(int width, int height, OPoint scrPt, int alignment,
				int offsetX, int offsetY)
		{
			super(width, height);
			// A null point is replaced with (0,0), so NONE layout always has a point to read.
			if (scrPt != null)
			{
				ScreenPoint = scrPt;
			}
			else
			{
				ScreenPoint = new OPoint(0, 0);
			}
			Alignment = alignment;
			OffsetX = offsetX;
			OffsetY = offsetY;
		}

		public LayoutParams(Context c, AttributeSet attrs)
		{
			super(c, attrs);
			// Inflated children are placed at the origin with alignment NONE and no offset.
			ScreenPoint = new OPoint(0, 0);
			Alignment = NONE;
		}

		/**
		 * Alignment and offsets default to 0, which is NONE, placed at the origin.
		 */
		public LayoutParams(ViewGroup.LayoutParams source)
		{
			super(source);
			ScreenPoint = new OPoint(0, 0);
		}
	}
}
