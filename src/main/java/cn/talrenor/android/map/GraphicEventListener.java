/*
 * Both callbacks receive the layer, the graphic that was hit and the raw MotionEvent, and return a
 * boolean.
 */
package cn.talrenor.android.map;

import android.view.MotionEvent;

/**
 * 图形事件监听器, 由GraphicsLayer在按下和抬起时对命中的Graphic调用
 */
public interface GraphicEventListener {

	public boolean onDown(Layer layer, Graphic graphic, MotionEvent e);

	public boolean onUp(Layer layer, Graphic graphic, MotionEvent e);
}
