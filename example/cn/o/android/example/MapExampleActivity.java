/*
 * Builds a MapView in code and adds three layers: the base map, a hotspot layer aimed at that base
 * layer, and a graphics layer holding one picture marker at a fixed OCN point. The activity then
 * shows the map as its whole content. It forwards resume, pause and destroy to the map view.
 */
package cn.o.android.example;

import android.app.Activity;
import android.os.Bundle;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.symbol.PictureMarkerSymbol;
import cn.talrenor.android.map.Graphic;
import cn.talrenor.android.map.GraphicsLayer;
import cn.talrenor.android.map.HotspotLayer;
import cn.talrenor.android.map.MapView;
import cn.talrenor.android.map.OcnMap2D5Layer;

/** An app's screen with a map: the base map, its hotspots and one marker at the default center. */
public class MapExampleActivity extends Activity {

	MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mapView = new MapView(this);
		OcnMap2D5Layer base = new OcnMap2D5Layer();
		HotspotLayer hotspots = new HotspotLayer();
		// The hotspot layer is given the same base instance that is added to the map below.
		hotspots.setTargetLayer(base);
		GraphicsLayer marks = new GraphicsLayer();
		marks.addGraphic(new Graphic(new OPoint(1012244, 1121560),
				new PictureMarkerSymbol(PictureMarkerSymbol.STYLE.MARK_A)));
		mapView.addLayer(base);
		mapView.addLayer(hotspots);
		mapView.addLayer(marks);
		setContentView(mapView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		// The map pauses before the activity's own pause runs, the reverse of the order used in
		// onResume.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
