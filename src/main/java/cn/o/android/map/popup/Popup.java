package cn.o.android.map.popup;

import android.content.Context;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.talrenor.android.map.MapView;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.utils.ProjConvert;

import org.xmlpull.v1.XmlPullParser;

/**
 * Popup class
 */
public class Popup extends RelativeLayout implements IPopupable {
	private MapView mapView;
	private OPoint anchorPoint;
	private int offsetX = 0;
	private int offsetY = 0;
	
	/**
	 * Instances come only from the create methods, which always set mapView.
	 */
	private Popup(Context context) {
		super(context);
	}
	
	/**
	 * Creates a view of the popup
	 * @param context Application context object 
	 * @param mapView 
	 * @param layoutResId Popup external layout.xml
	 * @return
	 */
	public static IPopupable create(Context context, MapView mapView, int layoutResId) {
		Popup popup = new Popup(context);
		LayoutInflater.from(context).inflate(layoutResId, popup, true);
		popup.mapView = mapView;
		return popup;
	}

	/**
	 * Creates a view of the popup
	 * @param context Application context object 
	 * @param mapView
	 * @param parser Popup external layout.xml Parser
	 * @return
	 */
	public static IPopupable create(Context context, MapView mapView, XmlPullParser parser) {
		Popup popup = new Popup(context);
		LayoutInflater.from(context).inflate(parser, popup, true);
		popup.mapView = mapView;
		return popup;
	}
	
	/**
	 * Creates a view of the popup
	 * @param context Application context object 
	 * @param mapView
	 * @param view Popup outer View
	 * @return
	 */
	public static IPopupable create(Context context, MapView mapView, View view) {
		Popup popup = new Popup(context);
		popup.addView(view);
		popup.mapView = mapView;
		return popup;
	}

	/**
	 * Displays the popup at the specified geographical location of the map
	 * @param point Geolocation at which the popup wants to be displayed
	 * @param offsetX Popup offset in the X direction
	 * @param offsetY Popup offset in the Y direction
	 */
	@Override
	public void show(OPoint point, int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.anchorPoint = point;
		OPoint scrPt = mapView.projPointToScreen(point);
		// Calling show again while attached only replaces the layout params, so the popup is never
		// added to the map twice. After remove, getParent is null and show adds it back.
		if (getParent() != null) {
			MapView.LayoutParams lp = new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				scrPt, MapView.LayoutParams.NONE, offsetX, offsetY);
			this.setLayoutParams(lp);
		} else {
			MapView.LayoutParams lp = new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				scrPt, MapView.LayoutParams.NONE, offsetX, offsetY);
			mapView.addView(this, lp);
		}

		setVisibility(RelativeLayout.VISIBLE);
	}

	/**
	 * Hide the pop-up window
	 */
	@Override
	public void hide() {
		this.setVisibility(RelativeLayout.GONE);
	}

	/**
	 * Destroy the pop-up window
	 */
	@Override
	public void remove() {
		// The popup leaves the map, but show can attach it again.
		mapView.removeView(this);
	}
	
	/**
	 * Popup inner View
	 * @return
	 */
	@Override
	public View getView() {
		// Returns the first child, which is the inflated content or the view passed to create.
		if (getChildCount() > 0) {
			return getChildAt(0);
		}else{
			return null;
		}
	}

	@Override
	public void move(OPoint pixelsCenter, Matrix matrix) {
		// Hidden popups do not follow the map; show places them again from their anchor.
		if(getVisibility() == View.GONE){
			return;
		}
		// Needs show to have run first, so that anchorPoint is set. The position is computed now,
		// but the params are applied later through mapView.post, and offsetX and offsetY are read
		// when the posted task runs.
		final OPoint pixelPt = mapView.projPointToPixelsPoint(anchorPoint);
		final OPoint scrPt = ProjConvert.pixlesPtToScreenPt(pixelPt, pixelsCenter, matrix, mapView.getWidth(), mapView.getHeight());
		mapView.post(new Runnable() {
			@Override
			public void run() {
				MapView.LayoutParams lp = new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT, 
					scrPt, MapView.LayoutParams.NONE, offsetX, offsetY);
				Popup.this.setLayoutParams(lp);
			}

		});
	}
}
