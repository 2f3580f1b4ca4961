/*
 * Drives a MapAnimator on Robolectric's paused main looper by advancing its clock, and records
 * every callback as a string so the whole order is checked in one comparison. The helper animates
 * two floats linearly, 10 to 20 and 100 to 0, and asserts that each update arrives on the thread
 * that created the animator. The tests cover a full run, cancel against end, and refused inputs.
 */
package cn.o.android.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.animation.LinearInterpolator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapAnimatorTest {

	final List<String> calls = new ArrayList<String>();

	MapAnimator animator(long duration) {
		final MapAnimator animator = new MapAnimator();
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(duration);
		animator.setFloatValues(new float[] { 10, 100 }, new float[] { 20, 0 });
		final Thread caller = Thread.currentThread();
		animator.addUpdateListener(a -> {
			assertEquals(caller, Thread.currentThread());
			// The first value is rounded to one decimal and the second to a whole number, so small
			// float error cannot change the recorded text.
			calls.add("update " + Math.round(a.getAnimatedValues()[0] * 10) / 10f + " " + Math.round(a.getAnimatedValues()[1]));
		});
		animator.addListener(new MapAnimator.AnimatorListener() {
			public void onAnimationStart(MapAnimator a) { calls.add("start"); }
			public void onAnimationEnd(MapAnimator a) { calls.add("end"); }
			public void onAnimationCancel(MapAnimator a) { calls.add("cancel"); }
			public void onAnimationRepeat(MapAnimator a) { calls.add("repeat"); }
		});
		return animator;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void valuesRunFromStartToEndOnTheCallingLooper() throws Exception {
		MapAnimator animator = animator(200);
		animator.start();
		assertTrue(animator.isRunning());
		idle(300);
		assertFalse(animator.isRunning());
		// The first update comes before start. The six updates after it sit at fractions 0, 0.2
		// through 1.0; at 0.2 the values are 10 + 0.2 × 10 = 12 and 100 − 0.2 × 100 = 80.
		assertEquals("[update 10.0 100, start, update 10.0 100, update 12.0 80, update 14.0 60, update 16.0 40, "
				+ "update 18.0 20, update 20.0 0, end]", calls.toString());
		assertArrayEquals(new float[] { 20, 0 }, animator.getAnimatedValues(), 0);
	}

	@Test
	public void cancelStopsWhereItIsAndEndJumpsToTheEnd() throws Exception {
		MapAnimator animator = animator(200);
		animator.start();
		idle(80);
		calls.clear();
		animator.cancel();
		assertEquals("[cancel, end]", calls.toString());
		// 80 ms of 200 ms is fraction 0.4, so the second value is 100 − 40 = 60, with half a unit
		// of slack for frame timing.
		assertEquals(60, animator.getAnimatedValues()[1], 0.5); // 80 of 200 ms
		idle(300);
		// Idling after the cancel adds nothing, so the two calls from cancel remain the only ones.
		assertEquals(2, calls.size());
		animator.cancel(); // no longer running: nothing
		assertEquals(2, calls.size());

		animator.start();
		calls.clear();
		// end jumps straight to the final values, giving one update at 20 and 0, and then end,
		// with no cancel call.
		animator.end();
		assertEquals("[update 20.0 0, end]", calls.toString());
	}

	@Test
	public void aNegativeDurationAndAThreadWithoutLooperAreRefused() throws Exception {
		try {
			// A negative duration is refused at once, before any start.
			animator(200).setDuration(-1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A one-element array carries the exception out of the lambda, because a lambda can only
		// capture effectively final locals.
		final Exception[] thrown = new Exception[1];
		Thread noLooper = new Thread(() -> {
			try {
				animator(200).start();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		noLooper.start();
		// join makes the thread's write to thrown[0] visible here before it is read.
		noLooper.join();
		assertEquals("MapAnimator may only be run on Looper threads", thrown[0].getMessage());
	}
}
