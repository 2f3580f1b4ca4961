/*
 * Layer-level touch callbacks shaped after Android's GestureDetector gestures, plus a raw onTouch.
 * Each callback gets the layer first. onFling and onScroll return nothing, so only the other five
 * callbacks can request a redraw.
 */
package cn.talrenor.android.map.Interface;

import android.view.MotionEvent;

import cn.talrenor.android.map.Layer;

/**
 * 图层事件监听器, 返回true时地图重绘
 */
public interface ILayerEventListener {

	public boolean onTouch(Layer layer, MotionEvent e);

	public boolean onDown(Layer layer, MotionEvent e);

	public boolean onLongPress(Layer layer, MotionEvent e);

	public boolean onShowPress(Layer layer, MotionEvent e);

	public boolean onSingleTapUp(Layer layer, MotionEvent e);

	public void onFling(Layer layer, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

	public void onScroll(Layer layer, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
