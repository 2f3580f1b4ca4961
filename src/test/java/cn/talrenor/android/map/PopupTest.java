/*
 * Places a text popup on a 512 by 512 map at a projected point with a pixel offset, checks its
 * screen position, recentres the map and repositions the popup through move, then hides it and
 * removes it from the map's children.
 */
package cn.talrenor.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.o.android.map.geometry.OPoint;
import cn.o.android.map.popup.IPopupable;
import cn.o.android.map.popup.Popup;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	@Test
	public void aPopupStandsAtItsPointFollowsTheMapHidesAndLeaves() throws Exception {
		MapView map = new MapView(Maps.activity());
		map.addLayer(new OcnMap2D5Layer());
		Maps.layOut(map, 512, 512);
		TextView content = new TextView(map.getContext());
		content.setText("店");
		IPopupable popup = Popup.create(map.getContext(), map, content);
		View view = (View) popup;
		// The projected point under screen pixel (200, 150); with offset (10, -30) the popup's
		// left and top become 200 + 10 = 210 and 150 - 30 = 120.
		OPoint shop = map.screenToProjPoint(new OPoint(200, 150));

		popup.show(shop, 10, -30);
		// Runs queued main-looper work so the popup's placement has been applied before its left
		// and top are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(map, view.getParent());
		assertSame(content, popup.getView());
		assertEquals(210, view.getLeft());
		assertEquals(120, view.getTop());

		map.centerAt(map.screenToProjPoint(new OPoint(296, 276)), false); // 40 right, 20 down
		// The view centre (256, 256) now shows what was at (296, 276), so the popup shifts 40 left
		// and 20 up: 210 - 40 = 170 and 120 - 20 = 100.
		popup.move(map.getPixelsCenter(), map.getMapTransformation());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(170, view.getLeft());
		assertEquals(100, view.getTop());

		popup.hide();
		assertEquals(View.GONE, view.getVisibility());
		popup.remove();
		assertNull(view.getParent());
		assertEquals(1, map.getChildCount());
	}
}
