/*
 * Three states: no gesture, panning the map, or zooming it.
 */
package cn.talrenor.android.map;

/** 地图当前的用户操作 */
public enum MapOpConstant {
	NONE, PAN, ZOOM
}
