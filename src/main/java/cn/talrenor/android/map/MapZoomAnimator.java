/*
 * Animates a zoom by running a MapAnimator with a single float from the starting scale to the
 * target factor. Each update passes the value to MapView.touchZoomTo as a preview. On end,
 * zoomToFactor commits level and center. On start, a -9997 redraw is posted and the map state
 * becomes ZOOM.
 */
package cn.talrenor.android.map;

import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import cn.o.android.animation.MapAnimator;
import cn.o.android.map.geometry.OPoint;

final public class MapZoomAnimator implements MapAnimator.AnimatorUpdateListener
{
	private MapView map;
	private MapAnimator animator;
	private float targetFactor;
	private OPoint zoomCenter;

	public void setInterpolator(Interpolator value)
	{
		animator.setInterpolator(value);
	}

	public MapZoomAnimator(MapView view)
	{
		map = view;
		animator = new MapAnimator();
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(this);
		animator.addListener(new MapAnimator.AnimatorListener()
		{
			@Override
			public void onAnimationEnd(MapAnimator animation)
			{
				map.zoomToFactor(zoomCenter, targetFactor);
			}

			@Override
			public void onAnimationStart(MapAnimator animation)
			{
				map.refresh(-9997, 100002);
				map.setMapState(MapOpConstant.ZOOM);
			}

			@Override
			public void onAnimationCancel(MapAnimator animation)
			{
			}
			@Override
			public void onAnimationRepeat(MapAnimator animation)
			{
			}
		});
	}

	@Override
	public void onAnimationUpdate(MapAnimator animation)
	{
		float[] factor = animation.getAnimatedValues();
		map.touchZoomTo(zoomCenter, factor[0]);
	}

	/**
	 * Commits a running zoom, so the caller reads the level and scale it ends at.
	 */
	void endZoom()
	{
		if (animator.isRunning())
		{
			animator.end();
		}
	}

	public void startZoom(OPoint scrPt, float fromFactor, float toFactor,
			long duration)
	{
		// Ending a running zoom first lets it use its own center and factor before these fields
		// are replaced.
		endZoom();
		targetFactor = toFactor;
		zoomCenter = scrPt;
		animator.setDuration(duration);
		animator.setFloatValues(new float[]{fromFactor}, new float[]{toFactor});
		try
		{
			// A start failure is printed and swallowed, so no zoom runs.
			animator.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
