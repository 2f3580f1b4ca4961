/*
 * Carries one draw request from the map to the draw thread, which reads it back from a message
 * Bundle as a Serializable. The tile constructor sets layer, level, col and row. The frame
 * constructor copies both matrices, so later changes to the caller's matrices leave the request
 * unchanged.
 */
package cn.talrenor.android.map;

import android.graphics.Matrix;

import cn.o.android.map.geometry.OPoint;

import java.io.Serializable;

/** 绘制参数 */
final class DrawArgs implements Serializable{
	
	private static final long serialVersionUID = 777L;
	
	public Layer layer;
	public int level;
	public OPoint pixelsCenter;
	public Matrix fromMatrix;
	public Matrix byMatrix;
	public MapOpConstant state;
	public long time;
	public int col;
	public int row;
	/**
	 * The first two constructors leave this at 100000. DrawSurfaceView.handleMessage skips its
	 * one-second age check only when the type is 100002.
	 */
	public int type=100000;
	
	public DrawArgs() {}
	
	public DrawArgs(Layer layer, int level, int col, int row, long time) {
		
		this.layer = layer;
		this.level = level;
		this.col = col;
		this.row = row;
		this.time = time;
	}
	public DrawArgs(int type,OPoint pixelsCenter, int level,
			Matrix fromMatrix, Matrix byMatrix, MapOpConstant state, long time) {

		this.type=type;
		this.pixelsCenter = pixelsCenter;
		this.level = level;
		this.fromMatrix = new Matrix(fromMatrix);
		this.byMatrix = new Matrix(byMatrix);
		this.state = state;
		this.time = time;
	}
	
	
}
