package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.o.android.R;

@RunWith(RobolectricTestRunner.class)
public class MapViewKeyCheckTest {

	@Test
	public void withoutKeyTheMapShowsOnlyTheMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView mapView = new MapView(activity);
		activity.setContentView(mapView);

		assertEquals(1, mapView.getChildCount());
		assertTrue(mapView.getChildAt(0) instanceof TextView);
		assertEquals(activity.getString(R.string.mes),
				((TextView) mapView.getChildAt(0)).getText().toString());
		assertEquals("地图密钥验证失败，无法显示地图", activity.getString(R.string.mes));
	}
}
