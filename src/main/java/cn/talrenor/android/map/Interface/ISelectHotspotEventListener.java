/*
 * Receives the layer, the chosen HotspotData and the MotionEvent that chose it.
 */
package cn.talrenor.android.map.Interface;

import android.view.MotionEvent;

import cn.talrenor.android.map.HotspotData;
import cn.talrenor.android.map.Layer;

/**
 * 热点选择事件监听器
 */
public interface ISelectHotspotEventListener {

	public void onSelected(Layer layer, HotspotData hotspot, MotionEvent e);
}
