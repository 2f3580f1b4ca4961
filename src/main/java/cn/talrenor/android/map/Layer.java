package cn.talrenor.android.map;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import cn.talrenor.android.map.Interface.ILayerEventListener;
import cn.o.android.map.geometry.Envelope;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.geometry.SpatialReference;

import java.util.ArrayList;

/**
 * 图层抽象类
 */
public abstract class Layer {
	
	/**
	 * 图层ID值
	 */
	protected int _LayerIdx;
	
	/**
	 * 当前所在地图
	 */
	protected MapView _Map;
	
	/**
	 * 事件侦听器
	 */
	protected ArrayList<ILayerEventListener> _EventListeners;
	
	/**
	 * 地图空间参考
	 */
	private SpatialReference spatialReference;
	
	/**
	 * 图层可见性
	 */
	private boolean visible = true;
	
	/**
	 * 是否需要刷新图层
	 */
	protected volatile boolean _Dirty = true;
	
	/**
	 * 缩放因子
	 */
	protected float _ScaleFactor = 1f;
	
	/**
	 * 缩放中心点
	 */
	protected OPoint _ScaleCenter = null;
	
	/**
	 * 图层最大范围
	 */
	private Envelope fullExtent;
	
	/**
	 * 绑定图层
	 * @param map 地图
	 */
	void setMap(MapView map) {
		_Map = map;
		
		// When the map is not ready yet, initLayer is not called here.
		if (map != null && map.ready) {
			initLayer();
		}
	}
	
	/**
	 * 设置图层最大范围
	 * @param fullExtent 图层最大范围
	 */
	public void setFullExtent(Envelope fullExtent){
		this.fullExtent = fullExtent;
	}
	
	/**
	 * 获取图层最大范围
	 */
	public Envelope getFullExtent(){
		return fullExtent;
	}
	
	/**
	 * 获取图层索引编号
	 */
	public int getIndex() {
		return _LayerIdx;
	}
	
	/**
	 * 设置地图图层索引编号
	 * @param idx 图层编号
	 */
	void setIndex(int idx) {
		_LayerIdx = idx;
	}
	
	/**
	 * 添加事件侦听器（加在末尾）
	 * @param listener 事件侦听器
	 */
	public void addEventListener(ILayerEventListener listener) {
		if (_EventListeners == null) {
			_EventListeners = new ArrayList<ILayerEventListener>();
		}
		
		// Appends at the end. Subclasses use the indexed overload to put their own listener first,
		// as HotspotLayer does with index 0.
		this.addEventListener(_EventListeners.size(), listener);
	}
	
	/**
	 * 添加事件侦听器（对应顺位）
	 * @param idx 顺位
	 * @param listener 事件侦听器
	 */
	protected void addEventListener(int idx, ILayerEventListener listener) {
		if (_EventListeners == null) {
			_EventListeners = new ArrayList<ILayerEventListener>();
		}
		
		// idx must lie between 0 and the current size, or ArrayList throws.
		_EventListeners.add(idx, listener);
	}
	
	/**
	 * 复制事件侦听器
	 * @return ArrayList<ILayerEventListener>
	 */
	@SuppressWarnings("unchecked")
	ArrayList<ILayerEventListener> copyEventListeners() {
		// Null means no listener was ever added. An emptied list returns an empty copy instead.
		if (_EventListeners == null) return null;
		// Dispatch iterates this shallow copy, so listeners may add or remove listeners during an
		// event.
		return (ArrayList<ILayerEventListener>) _EventListeners.clone();
	}
	
	/**
	 * 移除事件侦听器
	 * @param listener 事件侦听器
	 */
	public void removeEventListener(ILayerEventListener listener) {
		// Nothing to remove before the first listener is added.
		if (_EventListeners == null) {
			return;
		}
		
		_EventListeners.remove(listener);
	}
	
	/**
	 * 获取组件地图
	 */
	public MapView getMap() {
		return _Map;
	}
	
	/**
	 * 开始/恢复工作
	 */
	abstract void start();
	
	/**
	 * 暂停工作
	 */
	abstract void pause();
	
	/**
	 * 绘制图层
	 * @param flag 绘制标记
	 * @param canvas {@link Canvas}
	 * @param state 地图最新用户操作
	 * @param center 地图中心点
	 * @param level 地图层级
	 * @param matrix 图层位移矩阵
	 * @param curMatrix 当前用户操作位移矩阵
	 */
	abstract void drawLayer(int flag, Canvas canvas, MapOpConstant state, OPoint center, int level, Matrix matrix, Matrix curMatrix);

	/**
	 * 按附加参数绘制图层
	 */
	abstract void drawWithArgs(Canvas canvas, OPoint center,
			Rect displayBounds, Matrix transformMatrix, Object... args);
	
	abstract void initLayer();
	
	/**
	 * 缩放图层
	 * @param scaleFactor 缩放因子
	 * @param center 缩放屏幕中点
	 * @param clipCenter 缩放裁剪中点
	 */
	abstract void scale(float scaleFactor, OPoint center, OPoint clipCenter);
	
	/**
	 * 释放图层
	 */
	abstract void destroy();
	
	/**
	 * 获取图层可见性
	 * @return true、false
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * 设置图层可见性
	 * @param visible true(启动工作)、false(暂停工作)
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		// Without a map only the flag changes. start/pause and the refresh happen only while
		// attached.
		if (_Map != null) {
			if (this.visible)
				this.start();
			else
				this.pause();
			
			_Map.refresh();
		}
	}
	
	/**
	 * 获取地图空间参考
	 * @return {@link SpatialReference}
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
	
	/**
	 * 设置地图空间参考
	 * @param defaultSpatialReference {@link SpatialReference}
	 */
	protected void setDefaultSpatialReference(
			SpatialReference defaultSpatialReference) {
		this.spatialReference = defaultSpatialReference;
	}
	
	/**
	 * 设置重绘
	 * @param dirty true、false
	 */
	public void setDirty(boolean dirty) {
		// _Dirty is volatile, so a write here is visible to other threads reading it.
		_Dirty = dirty;
	}
}
