/*
 * Checks coordinate lookups against a local MapServer that is started once for the class. Each
 * ProjConvert gps or baidu conversion must return the same x and y that MapServer.lookup gives for
 * that longitude and latitude. Results arrive on another thread, so each test passes a
 * BlockingQueue's add as the callback and polls it with a 10 second limit.
 */
package cn.o.android.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.o.android.cloud.searchcondition.OcnXYSearchInfo;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.utils.ProjConvert;
import server.MapServer;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {

	@BeforeClass
	public static void server() throws Exception {
		MapServer.start();
	}

	static void assertAnswer(OPoint lngLat, OPoint got) throws Exception {
		// lookup receives each coordinate as Java's String.valueOf of the float. Its JSON x and y
		// are read as ints and compared exactly.
		JSONObject expected = new JSONObject(MapServer.lookup(String.valueOf(lngLat.getX()), String.valueOf(lngLat.getY())));
		assertEquals(expected.getInt("x"), got.getX(), 0);
		assertEquals(expected.getInt("y"), got.getY(), 0);
	}

	@Test
	public void gpsAndBaiduPointsAreLookedUpOnTheServer() throws Exception {
		// A capacity of 4 exceeds the number of results any test queues, so add never throws for
		// lack of room.
		BlockingQueue<OPoint> results = new ArrayBlockingQueue<OPoint>(4);
		OPoint shenzhen = new OPoint(113.98f, 22.54f), nearby = new OPoint(114.05f, 22.6f);
		ProjConvert.gpsToOcn(shenzhen, results::add);
		assertAnswer(shenzhen, results.poll(10, TimeUnit.SECONDS));
		ProjConvert.baiduToOcn(nearby, results::add);
		assertAnswer(nearby, results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aPointOffTheMapGivesNoResultAndLaterLookupsStillAnswer() throws Exception {
		BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(4);
		// String.valueOf turns a null point into the text "null", which the queue can hold; add
		// with a null element would throw.
		ProjConvert.gpsToOcn(new OPoint(0f, 0f), p -> results.add(String.valueOf(p))); // "none": no point
		assertEquals("null", results.poll(10, TimeUnit.SECONDS));
		ProjConvert.baiduToOcn(new OPoint(0f, 0f), p -> results.add(String.valueOf(p)));
		assertEquals("null", results.poll(10, TimeUnit.SECONDS));
		OcnSearchManager.getInstance().searchOcnXY(new OcnXYSearchInfo("north", "east"), results::add); // "Error"
		ServerResponse error = (ServerResponse) results.poll(10, TimeUnit.SECONDS);
		assertFalse(error.isSuccess());
		// A failed search still reaches the listener, as a ServerResponse whose isSuccess is
		// false.
		assertEquals(22, error.getErrorMsgId());
		OPoint shenzhen = new OPoint(113.98f, 22.54f);
		ProjConvert.baiduToOcn(shenzhen, results::add);
		assertAnswer(shenzhen, (OPoint) results.poll(10, TimeUnit.SECONDS));
		// Nothing extra was queued: each lookup called back exactly once, and the failures did not
		// stop the later baidu lookup from answering.
		assertTrue(results.isEmpty());
	}

	@Test
	public void imagesLoadFromAUrl() {
		// The URL's image must decode to a 256 by 256 bitmap.
		Bitmap tile = OcnSearchManager.loadImageFromUrl("http://q3.tiles.example/resource/mappic/14/3/lv3/988,1095.jpg?v=m");
		assertEquals(256, tile.getWidth());
		assertEquals(256, tile.getHeight());
	}
}
