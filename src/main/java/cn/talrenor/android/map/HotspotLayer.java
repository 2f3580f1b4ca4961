/*
 * Overlays clickable hotspot shapes on an OcnMap2D5Layer, fetching hotspot index blocks at level 5
 * through a HotspotDiskCache and drawing only the currently selected hotspot. When the target
 * layer's bitmap cache requests a tile at level 4 or below, the listener installed by initLayer
 * maps it to its level-5 block and prefetches that block. HotspotTapListener turns a tap into
 * target-layer tile indices, searches the surrounding 3x3 blocks, stores the hit in
 * selectedHotspot and notifies the registered listeners. setTargetLayer must be called before the
 * layer is bound to a ready map, because initLayer, tileIsInvalid, drawing and tap handling all
 * read targetLayer.
 */
package cn.talrenor.android.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import cn.talrenor.android.map.Interface.ILayerEventListener;
import cn.talrenor.android.map.Interface.ISelectHotspotEventListener;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;
import cn.o.android.symbol.FillSymbol;
import cn.o.android.symbol.SimpleFillSymbol;
import cn.o.android.symbol.SimpleLineSymbol;

import java.util.ArrayList;

/**
 * 热点图层
 */
public final class HotspotLayer extends GraphicsLayer implements TileSource {
	
	/**
	 * Holds the hotspot blocks; it is built with this layer, which implements TileSource and
	 * supplies block URLs through getTileUrl.
	 */
	private HotspotDiskCache tileManager;
	private OcnMap2D5Layer targetLayer;

	/**
	 * Only this hotspot is drawn; each successful tap replaces it, and nothing in this class sets
	 * it back to null.
	 */
	private HotspotData selectedHotspot = null;
	private FillSymbol hotspotSymbol;
	private ArrayList<ISelectHotspotEventListener> hotspotListeners = null;
	private String urlFormat;
	
	/**
	 * 构造函数
	 * @param mapId 地图ID
	 * @param urlTemplate 下载链接的域名
	 */
	private HotspotLayer(int mapId, String urlTemplate) {
		super(SpatialReference.create(SpatialReference.LOCAL_OCN));
		// The cache directory is keyed by map id; ChangeMap switches it using the same prefix.
		tileManager = new HotspotDiskCache(this, "OCNJS/" + mapId);
		urlFormat = urlTemplate + "/3/5/%1$s/%2$s,%3$s.js";
		
		// 热点事件监听器
		addEventListener(0, new HotspotTapListener());
		
		// 热点样式
		SimpleLineSymbol borderSymbol = new SimpleLineSymbol(Color.YELLOW);
		borderSymbol.setWidth(2f);
		// Default style is a yellow 2 px outline around a translucent white fill; setHotspotSymbol
		// can replace it.
		SimpleFillSymbol symbol = new SimpleFillSymbol(Color.WHITE, borderSymbol);
		symbol.setAlpha(100);
		setHotspotSymbol(symbol);
	}
	
	/**
	 * 构造函数
	 */
	public HotspotLayer() {
		this(14, "http://map-js.example/resource/js/14/mapex");
	}
	
	/**
	 * 设置热点样式
	 * @param symbol {@link FillSymbol} 样式
	 */
	public void setHotspotSymbol(FillSymbol symbol) {
		this.hotspotSymbol = symbol;
	}
	
	/**
	 * 获取热点样式
	 */
	public FillSymbol getHotspotSymbol() {
		return hotspotSymbol;
	}
	
	/**
	 * 目标图层
	 * @param layer {@link OcnMap2D5Layer}
	 */
	public void setTargetLayer(OcnMap2D5Layer layer) {
		targetLayer = layer;
		// Copies the target's tile info into this layer's spatial reference so both layers share
		// one tile grid.
		this.getSpatialReference().setTileInfo(layer.getTileInfo());
	}
	
	/**
	 * 添加热点选择事件监听器
	 * @param listener 热点选择事件监听器
	 */
	public void addHotspotListener(ISelectHotspotEventListener listener) {
		if (this.hotspotListeners == null) {
			hotspotListeners = new ArrayList<ISelectHotspotEventListener>();
		}
		
		this.hotspotListeners.add(listener);
	}
	
	/**
	 * 移除热点选择事件监听器
	 * @param listener 热点选择事件监听器
	 */
	public void removeHotspotListener(ISelectHotspotEventListener listener) {
		if (this.hotspotListeners != null) {
			this.hotspotListeners.remove(listener);
		}
	}
	
	/**
	 * 切换地图
	 * @param mapId 地图ID
	 * @param urlTemplate 下载链接的域名
	 */
	public void ChangeMap(int mapId, String urlTemplate) {
		// Only the cache directory and URL template change; the target layer and the current
		// selection are kept.
		tileManager.changeCacheDir("OCNJS/" + mapId);
		urlFormat = urlTemplate + "/3/5/%1$s/%2$s,%3$s.js";
	}
	
	/**
	 * Reads targetLayer, so setTargetLayer must run first; Layer.setMap calls this once the map is
	 * ready.
	 */
	@Override
	void initLayer() {
		// The hotspot cache gets a third of the bitmap cache's capacity by integer division, e.g.
		// 100 gives 33.
		BitmapTileCache cache = targetLayer.getCacheManager();
		// 设置请求队列大小
		tileManager.setCapacity(cache.getCapacity() / 3);
		cache.setListener(new TileRequestListener() {
			@Override
			public void onTileRequested(int oLv, int oClm, int oRow, long time) {
				// 只处理4级及以下
				if (oLv > 4)	return;
				
				// 过期放弃
				if (AnimationUtils.currentAnimationTimeMillis() - time > 50) {
					// Requests more than 50 ms old on the animation clock are dropped, so tiles
					// passed over during fast movement start no block loads.
					return;
				}
				
				// 转换等级和行列
				int[] index = convertTileIndex(5, oLv, oClm, oRow);
				
				// Example: level 3, column 13, row 6 shifts right by 2 to block (3, 1); getTile is
				// only called for blocks not yet held, and its result is ignored here.
				if (tileManager.hasTile(5, index[0], index[1])) {
					return;
				}
				tileManager.getTile(5, index[0], index[1]);
			}
		});
		super.initLayer();
	}
	
	public boolean isInFullExtent(int oLevel, int oColumn, int oRow) {
		return true;
	}
	
	@Override
	public boolean tileIsInvalid(int oLevel, int oColumn, int oRow) {
		// Every tile is invalid while the target is above level 4. Otherwise the tile is shifted
		// to the target level, and the square of target tiles it covers is checked. For example,
		// oLevel 5, target level 3 and column 2 give start column 8 and a 4x4 square, columns 8 to
		// 11.
		int targetOLv = targetLayer.getOLevel();
		if (targetOLv > 4) return true;
		
		int[] targetOIndex = convertTileIndex(targetOLv, oLevel, oColumn, oRow);
		int targetOClm = targetOIndex[0];
		int targetORow = targetOIndex[1];

		// 等级差
		int levelClips = oLevel - targetOLv;
		// 瓦片分割数
		int tileClips = 1 << levelClips;
		
		// 任一分割图块有效则该瓦片有效
		for (int i = 0; i < tileClips; i++) {
			for (int j = 0; j < tileClips; j++) {
				if (!targetLayer.tileIsInvalid(targetOLv, targetOClm + i, targetORow + j))
					return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean isInScreen(int oLevel, int oColumn, int oRow) {
		return false;
	}
	
	@Override
	public int[] toPixelsLvClRw(int oLevel, int oColumn, int oRow) {
		return null;
	}
	
	@Override
	public String getTileUrl(int oLevel, int oColumn, int oRow) {
		// Example: column 123, row 45 fills the template with 12, 123 and 45, so every ten columns
		// share one path segment.
		return String.format(urlFormat, oColumn / 10, oColumn, oRow);
	}
	
	/**
	 * 换算瓦片行列号到目标层级
	 * @param blockLevel 目标层级
	 * @param oLevel 当前层级
	 * @param oColumn x索引
	 * @param oRow y索引
	 */
	private int[] convertTileIndex(int blockLevel, int oLevel, int oColumn, int oRow) {
		// A positive difference shifts right, folding several indices into one; a negative one
		// shifts left to the first index of the covered square.
		int levelClips = blockLevel - oLevel;
		
		int col, row;
		if (levelClips > 0) {
			col = oColumn >> levelClips;
			row = oRow >> levelClips;
		} else {
			col = oColumn << -levelClips;
			row = oRow << -levelClips;
		}
		
		return new int[] {col, row};
	}

	@Override
	void drawLayer(int flag, Canvas canvas, MapOpConstant state, OPoint center,
			int level, Matrix matrix, Matrix curMatrix) {
		if (!this.isVisible())
			return;
		SpatialReference sr = this.getSpatialReference();
		// Nothing is drawn when this layer's spatial reference id differs from the map's.
		if (sr != null && sr.getID() != _Map.getSpatialReference().getID())
			return;

		super.drawLayer(flag, canvas, state, center, level, matrix, curMatrix);
		// The copy keeps the caller's matrix unchanged; during a zoom gesture the live gesture
		// matrix is appended so the hotspot follows the pinch.
		Matrix mx = new Matrix(matrix);
		if (state == MapOpConstant.ZOOM)
			mx.postConcat(curMatrix);
		drawHotspot(canvas, center, level, mx);
	}
	
	/**
	 * 绘制热点
	 * @param canvas
	 * @param center
	 * @param level
	 * @param matrix
	 */
	void drawHotspot(Canvas canvas, OPoint center, int level, Matrix matrix) {
		// Hotspots are hidden above level 4, the same cut-off used for taps and prefetching.
		if (targetLayer.getOLevel() > 4)
			return;

		if (selectedHotspot != null) {
			// The symbol is drawn only when the hotspot's extent is on screen.
			if (selectedHotspot.Data.getExtent().isInScreen(_Map, center,
					level, matrix))
				this.hotspotSymbol.draw(canvas, selectedHotspot.Data, _Map,
						center, level, matrix);
		}
	}
	
	@Override
	void drawWithArgs(Canvas canvas, OPoint center, Rect displayBounds, Matrix matrix, Object... args) {
		super.drawWithArgs(canvas, center, displayBounds, matrix, args);
		// args[0] must be an Integer level; a null curMatrix is fine because state NONE never
		// concatenates it.
		drawLayer(-99999, canvas, MapOpConstant.NONE, center, (Integer) args[0], matrix, null);
	}
	
	@Override
	public void start() {
		tileManager.startLoaders();
	}
	
	@Override
	public void pause() {
		tileManager.release();
	}

	@Override
	public void stopRequestTile() {
		tileManager.stopRequests();
	}

	@Override
	public void startRequestTile() {
		tileManager.startRequests();
	}

	@Override
	void destroy() {
		super.destroy();
		tileManager.shutdownLoaders();
		hotspotSymbol.destroy();
	}
	
	/**
	 * 热点点击监听器
	 */
	class HotspotTapListener implements ILayerEventListener {

		@Override
		public boolean onSingleTapUp(Layer layer, MotionEvent e) {
			if (targetLayer.getOLevel() > 4)
				return false;

			// 鼠标位置
			OPoint scrPt = new OPoint(e.getX(), e.getY());
			// Converts the screen point to map pixels and then to target-layer coordinates, so
			// dividing by tile size yields target tile indices.
			OPoint clickPt = _Map.screenToPixelsPoint(scrPt);
			clickPt = targetLayer.toOcnPoint(clickPt);
			// 瓦片尺寸
			float tileWidth = targetLayer.getTileInfo().TileWidth;
			float tileHeight = targetLayer.getTileInfo().TileHeight;
			
			// 目标行列号
			int targetClm = (int) Math.floor(clickPt.getX() / tileWidth);
			int targetRow = (int) Math.floor(clickPt.getY() / tileHeight);
			
			// 第5级行列号
			int clickOClm = targetClm >> 4;
			// Shifting by 4 groups 16x16 target tiles into one level-5 block; e.g. column 37 falls
			// in block 2.
			int clickORow = targetRow >> 4;
			
			// 依次检查中心及周围共3x3个数据块（偏移顺序0、-1、1）
			int rowOffset = 0;
			// The offset runs 0, -1, 1: j=0 adds 0, j=1 adds -1, j=2 adds 2, and reaching 1 ends
			// the loop. Columns follow the same sequence, so the tapped block is searched first.
			for (int j = 0; rowOffset < 1; j++) {
				rowOffset += j % 2 == 0 ? j : -j;
				
				int clmOffset = 0;
				for (int i = 0; clmOffset < 1; i++) {
					clmOffset += i % 2 == 0 ? i : -i;
					
					// Null blocks are skipped; the first hotspot found ends the search.
					HotspotIndex data = tileManager.getTile(5, clickOClm + clmOffset, clickORow + rowOffset);
					// 没有就下一个
					if (data == null)
						continue;
					
					HotspotData hotspotData = data.findHotspot(clickPt, tileWidth, tileHeight);
					if (hotspotData != null) {
						// The selection is stored before listeners run; returning true makes
						// MapOnTouchListener refresh the map so the selection gets drawn.
						selectedHotspot = hotspotData;
						
						if (hotspotListeners != null) {
							for (ISelectHotspotEventListener listener : hotspotListeners) {
								listener.onSelected(layer, hotspotData, e);
							}
							return true;
						}
						return true;
					}
				}
			}
			return false;
		}
		
		@Override
		public boolean onDown(Layer layer, MotionEvent e) {
			return false;
		}

		@Override
		public void onFling(Layer layer, MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
		}

		@Override
		public boolean onLongPress(Layer layer, MotionEvent e) {
			return false;
		}

		@Override
		public void onScroll(Layer layer, MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
		}

		@Override
		public boolean onShowPress(Layer layer, MotionEvent e) {
			return false;
		}

		@Override
		public boolean onTouch(Layer layer, MotionEvent e) {
			return false;
		}
	}
}
