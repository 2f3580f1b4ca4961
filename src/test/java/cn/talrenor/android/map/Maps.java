package cn.talrenor.android.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Test helper: a MapView set up behind its key check, as the drawing surface would set it up. */
final class Maps {

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Lays the map out to w x h, initialises its layers as surfaceChanged does and hands touches to
	 * a MapOnTouchListener.
	 */
	static MapView layOut(MapView map, int w, int h) throws Exception {
		((Activity) map.getContext()).setContentView(map, new ViewGroup.LayoutParams(w, h));
		shadowOf(Looper.getMainLooper()).idle();
		Field f = MapView.class.getDeclaredField("drawer");
		f.setAccessible(true);
		final DrawSurfaceView drawer = (DrawSurfaceView) f.get(map);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return drawer.handler != null;
			}
		});
		map.initAllLayers();
		map.setOnTouchListener(new MapOnTouchListener(map.getContext(), map));
		return map;
	}

	/** Draws every layer on a bitmap with the arguments DrawSurfaceView.drawLayers passes for type. */
	static Bitmap draw(MapView map, int type) {
		return draw(map, type, Color.rgb(0xA0, 0xA0, 0xA0), map.getLayers());
	}

	/** Draws the given layers the same way, on a background of the given colour. */
	static Bitmap draw(MapView map, int type, int background, Layer... layers) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(background);
		for (Layer layer : layers)
			layer.drawLayer(type, canvas, map.getMapState(), map.getPixelsCenter(), map.getLevel(),
					map.getMapTransformation(), null);
		return bitmap;
	}

	/** One finger's event, down at downTime, happening eventTime later. */
	static void touch(MapView map, long downTime, long eventTime, int action, float x, float y) {
		map.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + eventTime, action, x, y, 0));
	}

	static void tap(MapView map, float x, float y) {
		long now = SystemClock.uptimeMillis();
		touch(map, now, 0, MotionEvent.ACTION_DOWN, x, y);
		touch(map, now, 50, MotionEvent.ACTION_UP, x, y);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static boolean near(int expectedRgb, int pixel, int tolerance) {
		return Math.abs(Color.red(pixel) - (expectedRgb >> 16 & 0xFF)) <= tolerance
				&& Math.abs(Color.green(pixel) - (expectedRgb >> 8 & 0xFF)) <= tolerance
				&& Math.abs(Color.blue(pixel) - (expectedRgb & 0xFF)) <= tolerance;
	}
}
