/*
 * Turns raw touches on a MapView into panning, flinging and pinch zooming, after first handing
 * each event to the listeners of every visible layer. TouchDispatcher does this work: it fans each
 * event out to copies of the layers' listener lists, updates the map state, and then feeds the
 * event to a GestureDetector that calls back into its own gesture methods. The outer class's
 * gesture and touch methods are hooks run after layer dispatch; by default they return false, and
 * onTouch forwards to touchListener when one is set. Pinch state persists between events in the
 * outer fields.
 */
package cn.talrenor.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.talrenor.android.map.Interface.ILayerEventListener;
import cn.o.android.map.geometry.OPoint;

import java.util.ArrayList;

/**
 * 地图触屏操作事件监听器
 * @see View.OnTouchListener
 * @see GestureDetector.OnGestureListener
 */
public class MapOnTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
	
	/**
	 * 手势支持
	 */
	private GestureDetector gestureDetector;

	/**
	 * 当前地图
	 */
	private MapView mapView;
	
	/**
	 * Finger spacing when the pinch began; stays -1 until a second pointer lands.
	 */
	private float lastPinchDistance = -1;
	
	/**
	 * Last scale passed to touchZoomTo; reset to 1 once the zoom is committed.
	 */
	private float pinchScale = 1;
	
	private OPoint pinchCenter;
	
	/**
	 * 委托操作事件
	 */
	View.OnTouchListener touchListener;
	
	/**
	 * 构造函数
	 * @param context	{@link View#getContext()}
	 * @param map 地图
	 */
	public MapOnTouchListener(Context context, MapView map) {
		// innerTouchListener is already set here because field initializers run before the
		// constructor body.
		gestureDetector = new GestureDetector(context, (GestureDetector.OnGestureListener) innerTouchListener);
		mapView = map;
	}

	/**
	 * 内部使用触屏监听器
	 */
	View.OnTouchListener innerTouchListener = new TouchDispatcher();
	
	/**
	 * 触屏分派
	 * @see View.OnTouchListener
	 * @see GestureDetector.OnGestureListener
	 */
	class TouchDispatcher implements GestureDetector.OnGestureListener, View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean refresh = false;
			for (Layer layer : mapView.getLayers()) {
				if (!layer.isVisible())
					continue;
				
				// Iterating a copy lets a listener add or remove listeners during dispatch.
				ArrayList<ILayerEventListener> listeners = layer.copyEventListeners();
				if (listeners != null) {
					for (ILayerEventListener listener : listeners) {
						refresh |= listener.onTouch(layer, event);
					}
				}
			}
			
			// 当前手势
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mapView.stopMoveAnimation();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				lastPinchDistance = pinchDistance(event);
				// A pinch that starts with the fingers 20 px apart or less does not enter zoom
				// mode.
				if (lastPinchDistance > 20f) {
					pinchCenter = pinchMidpoint(event);
					mapView.refresh(-9997, 100002);
					mapView.setMapState(MapOpConstant.ZOOM);
				}
				break;
			case MotionEvent.ACTION_UP:
				mapView.setMapState(MapOpConstant.NONE);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Commits the accumulated scale with a single zoomToFactor call, then leaves zoom
				// mode.
				if (mapView.getMapState() == MapOpConstant.ZOOM) {
					if (pinchScale != 1) {
						mapView.zoomToFactor(pinchCenter, pinchScale);
						pinchScale = 1;
					}
					mapView.setMapState(MapOpConstant.NONE);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mapView.getMapState() == MapOpConstant.ZOOM) {
					// 双指缩放功能
					float dis = pinchDistance(event);
					// Example: a 200 px start and 250 px now is a 50 px change, which passes. The
					// ratio 1.25 differs from the last scale 1 by 0.25, so touchZoomTo receives
					// 1.25.
					if (Math.abs(dis - lastPinchDistance) > 20f) {
						dis = dis / lastPinchDistance;
						
						// 忽略10%以下变化
						if (Math.abs(pinchScale - dis) > 0.1) {
							pinchScale = dis;
							
							// 多点触屏缩放中
							mapView.touchZoomTo(pinchCenter, dis);
						}
					}
				} else {
					mapView.setMapState(MapOpConstant.PAN);
				}
				break;
			}
			
			MapOpConstant state = mapView.getMapState();
			// While zooming, neither the hook nor a refresh runs; otherwise the map refreshes when
			// any layer listener or the hook returns true.
			if (state != MapOpConstant.ZOOM) {
				if (refresh || MapOnTouchListener.this.onTouch(v, event)) {
					mapView.refresh();
				}
			}
			
			// The detector then calls this dispatcher's onDown, onScroll, onFling and the other
			// gesture methods.
			return gestureDetector.onTouchEvent(event);
		}
		
		private float pinchDistance(MotionEvent e) {
			// If a pointer lookup throws, the error is printed and 0 is returned, which stays
			// below the 20 px zoom threshold.
			try {
				// 勾股定理
				return (float)Math.sqrt(Math.pow(e.getX(0) - e.getX(1), 2) + Math.pow(e.getY(0) - e.getY(1), 2));
			} catch (Exception e2) {
				e2.printStackTrace();
				return 0;
			}
	    }
		
		private OPoint pinchMidpoint(MotionEvent e) {
			// Returns null if a pointer lookup throws.
			try {
				// 中点公式
				float x = (e.getX(0) + e.getX(1)) / 2;
				float y = (e.getY(0) + e.getY(1)) / 2;
		        return new OPoint(x, y);
			} catch (Exception e2) {
				e2.printStackTrace();
				return null;
			}
	    }

		@Override
		public boolean onDown(MotionEvent event) {
			boolean refresh = false;
			for (Layer layer : mapView.getLayers()) {
				if (!layer.isVisible())
					continue;
				
				ArrayList<ILayerEventListener> listeners = layer.copyEventListeners();
				if (listeners != null) {
					for (ILayerEventListener listener : listeners) {
						refresh |= listener.onDown(layer, event);
					}
				}
			}
			
			if (refresh || MapOnTouchListener.this.onDown(event)) {
				mapView.refresh();
			}
			
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			for (Layer layer : mapView.getLayers()) {
				if (!layer.isVisible())
					continue;
				
				ArrayList<ILayerEventListener> listeners = layer.copyEventListeners();
				if (listeners != null) {
					for (ILayerEventListener listener : listeners) {
						listener.onFling(layer, e1, e2, velocityX, velocityY);
					}
				}
			}
			
			MapOnTouchListener.this.onFling(e1, e2, velocityX, velocityY);
			// Layer listeners cannot stop a fling: after them and the hook, startFling always runs
			// with negated velocities.
			mapView.startFling(-velocityX, -velocityY);
			
			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			for (Layer layer : mapView.getLayers()) {
				if (!layer.isVisible())
					continue;
				
				ArrayList<ILayerEventListener> listeners = layer.copyEventListeners();
				if (listeners != null) {
					for (ILayerEventListener listener : listeners) {
						listener.onLongPress(layer, event);
					}
				}
			}
			
			MapOnTouchListener.this.onLongPress(event);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Multi-finger scrolls are skipped here and left to the pinch handling in onTouch.
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
			
			for (Layer layer : mapView.getLayers()) {
				if (!layer.isVisible())
					continue;
				
				ArrayList<ILayerEventListener> listeners = layer.copyEventListeners();
				if (listeners != null) {
					for (ILayerEventListener listener : listeners) {
						listener.onScroll(layer, e1, e2, distanceX, distanceY);
					}
				}
			}

			int dX = (int)(distanceX);
			int dY = (int)(distanceY);
			// Distances are truncated to int, so a 0.7 px move becomes 0 and is dropped without
			// panning.
			if (dX == 0 && dY == 0) return false;
			
			mapView.setMapState(MapOpConstant.PAN);
			
			MapOnTouchListener.this.onScroll(e1, e2, distanceX, distanceY);
			mapView.panBy(dX, dY);
			
			return false;
		}

		@Override
		public void onShowPress(MotionEvent event) {
			boolean refresh = false;
			for (Layer layer : mapView.getLayers()) {
				if (!layer.isVisible())
					continue;
				
				ArrayList<ILayerEventListener> listeners = layer.copyEventListeners();
				if (listeners != null) {
					for (ILayerEventListener listener : listeners) {
						refresh |= listener.onShowPress(layer, event);
					}
				}
			}
			
			MapOnTouchListener.this.onShowPress(event);
			
			// Only layer listeners can request a refresh here, since the hook returns nothing.
			if (refresh) {
				mapView.refresh();
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			boolean refresh = false;
			for (Layer layer : mapView.getLayers()) {
				if (!layer.isVisible())
					continue;
				
				ArrayList<ILayerEventListener> listeners = layer.copyEventListeners();
				if (listeners != null) {
					for (ILayerEventListener listener : listeners) {
						refresh |= listener.onSingleTapUp(layer, event);
					}
				}
			}
			
			if (refresh || MapOnTouchListener.this.onSingleTapUp(event)) {
				mapView.refresh();
			}
			
			return false;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns false, so the delegate's result never triggers a refresh in the
		// dispatcher.
		if (touchListener != null) {
			touchListener.onTouch(v, event);
		}
		
		return false;
	}
}
