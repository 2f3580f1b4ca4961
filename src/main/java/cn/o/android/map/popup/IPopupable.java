/*
 * Popup contract: show anchors the view at a map point plus a pixel offset, and move repositions
 * it from a new pixel center and matrix.
 */
package cn.o.android.map.popup;

import android.graphics.Matrix;
import android.view.View;

import cn.o.android.map.geometry.OPoint;

/**
 * 地图上的气泡, 随地图移动
 */
public interface IPopupable {

	public void show(OPoint point, int offsetX, int offsetY);

	public void hide();

	public void remove();

	public View getView();

	public void move(OPoint pixelsCenter, Matrix matrix);
}
