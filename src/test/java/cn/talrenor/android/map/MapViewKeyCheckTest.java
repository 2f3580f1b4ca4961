/*
 * Robolectric tests of the map key check. Without an API key in the application metadata,
 * `MapView` shows only a `TextView` with `R.string.mes`. With a key whose check request cannot
 * reach its server, the map starts empty and the same message appears later on the main looper.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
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
		// Pins the text of the message resource itself.
		assertEquals("地图密钥验证失败，无法显示地图", activity.getString(R.string.mes));
	}

	@Test
	public void aKeyWhoseCheckRequestFailsShowsTheMessage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle meta = new Bundle();
		// Puts the key into the application metadata, where `MapView` reads it on construction.
		meta.putString("cn.o.API_KEY", "MYKEY-123");
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = meta;
		final MapView mapView = new MapView(activity);
		// No message yet: it appears only after the failed check request.
		assertEquals(0, mapView.getChildCount()); // the check server can't be reached here
		Maps.await(() -> {
			// The result is posted to the main looper, so it must be idled on each poll.
			shadowOf(Looper.getMainLooper()).idle();
			return mapView.getChildCount() > 0;
		});
		assertEquals(1, mapView.getChildCount());
		assertEquals(activity.getString(R.string.mes),
				((TextView) mapView.getChildAt(0)).getText().toString());
	}
}
