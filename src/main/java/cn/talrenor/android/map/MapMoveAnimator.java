/*
 * Slides the map from one screen point to another with a MapAnimator that calls MapView.moveTo on
 * each frame, and converts a fling velocity into a decelerating slide. A fling faster than 3000 on
 * either axis stops tile requests for the duration. When the animation ends, the map state returns
 * to NONE and tile requests resume.
 */
package cn.talrenor.android.map;

import android.view.animation.Interpolator;

import cn.o.android.animation.MapAnimator;

/**
 * 地图动画效果
 */
public final class MapMoveAnimator implements MapAnimator.AnimatorUpdateListener {
	
	/**
	 * 动画
	 */
	private MapAnimator animator;
	/**
	 * 组件地图
	 */
	private MapView mapView;

	/**
	 * 加速度
	 */
	private float acceleration = 1800;
	/**
	 * 初速度因子
	 */
	private float startSpeed = 0.2f;
	/**
	 * 设置加速度因子
	 * <p>
	 * 默认1800px/s2
	 * </p>
	 * @param factor 加速度因子
	 */
	public void setAcceleration(float factor){
		// Scales the 1800 base rather than the current value, so repeated calls do not compound;
		// setStartSpeed works the same way on 0.2.
		acceleration = 1800 *factor;
	}
	/**
	 * 设置初速度因子
	 * @param factor 初速度因子
	 */
	public void setStartSpeed(float factor){
		startSpeed = 0.2f *factor;
	}

	/**
	 * 设置动画过程加速器
	 * @param value {@link Interpolator}
	 */
	public void setInterpolator(Interpolator value) {
		animator.setInterpolator(value);
	}
	
	/**
	 * 快速滑动时动画期间暂停请求瓦片
	 */
	private boolean pauseRequestsWhileAnimating = false;
	
	/**
	 * 构造函数
	 * @param map 组件地图
	 */
	public MapMoveAnimator(MapView map) {
		mapView = map;
		
		animator = new MapAnimator();
		animator.addUpdateListener(this);
		animator.addListener(new MapAnimator.AnimatorListener() {
			@Override
			public void onAnimationStart(MapAnimator animation) {
				if (pauseRequestsWhileAnimating)
					mapView.stopRequestTiles();
			}
			
			@Override
			public void onAnimationEnd(MapAnimator animation) {
				mapView.setMapState(MapOpConstant.NONE);
				pauseRequestsWhileAnimating = false;
				// Requests are restarted at every end, whether or not this fling stopped them.
				mapView.startRequestTiles();
			}
			
			@Override
			public void onAnimationCancel(MapAnimator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(MapAnimator animation) {
				
			}
		});
	}
	
	@Override
	public void onAnimationUpdate(MapAnimator animation) {
		float[] floats = animation.getAnimatedValues();
		
		// Animated values are truncated to whole pixels before moving.
		mapView.moveTo((int) floats[0], (int) floats[1], -9);
	}
	
	/**
	 * 停止动画移动
	 */
	public void stop() {
		animator.cancel();
	}
	
	/**
	 * 移动到指定屏幕坐标点
	 * @param oldX 起点X
	 * @param oldY 起点Y
	 * @param newX 终点X
	 * @param newY 终点Y
	 * @param duration 持续时长
	 */
	void animateTo(float oldX, float oldY, float newX, float newY, long duration) {
		animator.cancel();
		animator.setDuration(duration);
		animator.setFloatValues(new float[]{oldX, oldY}, new float[]{newX, newY});
		try {
			// Exceptions from start are printed and not rethrown.
			animator.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 手指抬起时地图滑动效果
	 * @param startX 起始屏幕坐标X
	 * @param startY 起始屏幕坐标Y
	 * @param velocityX X轴向速度
	 * @param velocityY Y轴向速度
	 */
	void fling(float startX, float startY, float velocityX, float velocityY) {
		// The threshold is checked on the raw velocity, before startSpeed scaling.
		if (Math.abs(velocityX) > 3000 || Math.abs(velocityY) > 3000)
			pauseRequestsWhileAnimating = true;
		
		velocityX = velocityX * startSpeed;
		velocityY = velocityY * startSpeed;
		
		mapView.setMapState(MapOpConstant.PAN);
		// 初速度
		double sqrtV = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
		// 滑行时间
		double times = Math.abs(sqrtV / acceleration);
		// 滑行距离
		double distance = sqrtV * times - 0.5 * acceleration * times * times;
		
		// Uniform deceleration: time is v/a and distance is v·t − a·t²/2, which equals v²/2a. For
		// example, velocity (2000, 0) scaled by 0.2 gives 400, a time of 0.222 s, a distance of
		// about 44 px and a duration of 222 ms. The angle uses absolute values, and the signs are
		// restored below.
		double arc = Math.atan(Math.abs(velocityY / velocityX));
		
		float disX = (float)(distance * Math.cos(arc));
		float disY = (float)(distance * Math.sin(arc));
		
		if (velocityX < 0)
			disX = -disX;
		
		if (velocityY < 0)
			disY = -disY;
		
		animateTo(startX, startY, startX + disX, startY + disY, (long)(times * 1000));
	}
}
