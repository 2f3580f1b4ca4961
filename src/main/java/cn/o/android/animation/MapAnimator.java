package cn.o.android.animation;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;

/**
 * Animates a set of floats from start to end values. Frames come from one handler per thread, and
 * every list below is thread-local. An animator must therefore be started, cancelled and ended on
 * the same Looper thread.
 */
public class MapAnimator{
	ArrayList<AnimatorListener> listeners = null;
	/**
	 * Negative means no pending seek. setCurrentPlayTime stores a play time here, and the first
	 * frame in state 0 consumes it and resets it to -1.
	 */
	long seekTime =  -1;
	long startTime;

    /**
     * The animation handler
     */
    private static ThreadLocal<AnimationHandler> animationHandler = new ThreadLocal<AnimationHandler>();

    /**
     * List of the active animations. On every animation frame each active animation
     * is advanced based on the elapsed time since the start of the animation.
     */
    private static final ThreadLocal<ArrayList<MapAnimator>> animations =
            new ThreadLocal<ArrayList<MapAnimator>>() {
        @Override
        protected ArrayList<MapAnimator> initialValue() {
            return createList();
        }
    };

    /**
     * List of the animations that have been started but not yet handed to the
     * animation handler.
     */
    private static final ThreadLocal<ArrayList<MapAnimator>> pendingAnims =
            new ThreadLocal<ArrayList<MapAnimator>>() {
        @Override
        protected ArrayList<MapAnimator> initialValue() {
            return createList();
        }
    };

    /**
     * List of the animations that have a startDelay. These animations are held out and
     * only started when their startDelay time elapses.
     */
    private static final ThreadLocal<ArrayList<MapAnimator>> delayedAnims =
            new ThreadLocal<ArrayList<MapAnimator>>() {
        @Override
        protected ArrayList<MapAnimator> initialValue() {
            return createList();
        }
    };

    /**
     * List of the animations that have finished their run.
     * This list is used to iterate through the finished animations and remove them.
     */
    private static final ThreadLocal<ArrayList<MapAnimator>> endingAnims =
            new ThreadLocal<ArrayList<MapAnimator>>() {
        @Override
        protected ArrayList<MapAnimator> initialValue() {
            return createList();
        }
    };

    /**
     * List of the animations which can be started in this animation pulse.
     */
    private static final ThreadLocal<ArrayList<MapAnimator>> readyAnims =
            new ThreadLocal<ArrayList<MapAnimator>>() {
        @Override
        protected ArrayList<MapAnimator> initialValue() {
            return createList();
        }
    };

    /**
     * The static default Interpolator. This Interpolator is used if the client doesn't set a
     * specific Interpolator.
     */
    private static final Interpolator DEFAULT_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Flag indicating whether the animation is reversing.
     */
    private boolean playingBackwards = false;

    /**
     * Current iteration, counting from 0
     */
    private int currentIteration = 0;

    /**
     * The most recent interpolated fraction of the animation.
     */
    private float lastFraction = 0.0f;

    /**
     * Tracks whether a startDelay'd animation has begun playing through the startDelay.
     */
    private boolean hasStartTime = false;

    /**
     * Additional playing state to indicate whether an animator has been start()'d. There is
     * some lag between a call to start() and the first animation frame. We should still note
     * that the animation has been started, even if it's first animation frame has not yet
     * happened.
     */
    private boolean started = false;
    /**
     * Tracks the time at which the first frame of this animation takes place, for
     * delay processing purposes. This value is set based on the current animation
     * time, which is a time value in milliseconds that may not correspond to wall-clock
     * time.
     */
    private long firstFrameTime;

    /**
     * The current state of a running Animator: 0 before the first frame,
     * 1 while running, 2 after the play time has been set by the user.
     */
    int state = 0;

    /**
     * Whether the Animator has been started and not yet ended.
     */
    private boolean running = false;

    /**
     * The amount of time in ms to delay starting the animation after start() is called
     */
    private long startDelay = 0;

    /**
     * The number of milliseconds for each frame.
     */
    private static long frameDelay = 40;

    /**
     * The number of times the animation will repeat. The default is 0, which means the animation
     * will play only once and therefore repeat 0 times.
     */
    private int repeatLimit = 0;

    private int repeatMode = ValueAnimator.RESTART;

    private Interpolator interpolator = DEFAULT_INTERPOLATOR;

    /**
     * The set of listeners to be sent update events through the life of an animation.
     */
    private ArrayList<AnimatorUpdateListener> updateListeners = null;

    /**
     * Convenience function to create a list in a ThreadLocal construction. Used to
     * avoid rewriting the same assignment logic for each ThreadLocal variable.
     * @return an empty ArrayList of MapAnimators.
     */
    private static ArrayList<MapAnimator> createList() {
        return new ArrayList<MapAnimator>();
    }
    private float[] startValues;
    private float[] endValues;
    private float[] currentValues;
	private long duration = 500;

	/**
	 * The arrays are kept as passed, not copied. animateValue walks values.length, so targetValues
	 * must be at least that long. currentValues is reallocated here, so an array from an earlier
	 * getAnimatedValues stops being updated. Call this before start(), because the first frame
	 * reads startValues.
	 */
	public void setFloatValues(float[] values, float[] targetValues){
		startValues = values;
		endValues = targetValues;
		currentValues = new float[values.length];
	}
	
	/**
	 * Zero is allowed and makes the first frame jump straight to fraction 1.
	 */
	public MapAnimator setDuration(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Animators cannot have negative duration: " +
                    duration);
        }
        this.duration = duration;
        return this;
    }
    /**
     * When not running, the time is also remembered in seekTime so the first handler frame can
     * start from it. For example, playTime 200 with duration 500 gives fraction 0.4 on the frame
     * below.
     */
    public void setCurrentPlayTime(long playTime) {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        if (state != 1) {
            seekTime = playTime;
            state = 2;
        }
        // Shift the start time so that the animation is at playTime now
        startTime = currentTime - playTime;
        // This writes currentValues and notifies update listeners synchronously on the calling
        // thread.
        doAnimationFrame(currentTime);
    }
    public long getCurrentPlayTime() {
        // Before the first frame, startTime is stale, so the play time is reported as 0.
        if (state == 0) {
            return 0;
        }
        return AnimationUtils.currentAnimationTimeMillis() - startTime;
    }
	public float[] getAnimatedValues(){
		return currentValues;
	}

    /**
     * Adds a listener to the set of listeners that are sent update events through the life of
     * an animation.
     *
     * @param listener the listener to be added to the current set of listeners for this animation.
     */
    public void addUpdateListener(AnimatorUpdateListener listener) {
        if (updateListeners == null) {
            updateListeners = new ArrayList<AnimatorUpdateListener>();
        }
        updateListeners.add(listener);
    }

	/**
	 * Null selects a linear interpolator, not the decelerating default.
	 */
	public void setInterpolator(Interpolator value){
		if(value!=null){
			interpolator = value;
		} else {
			interpolator = new LinearInterpolator();
		}
	}
	
	/**
     * Start the animation playing. This version of start() takes a boolean flag that indicates
     * whether the animation should play in reverse.
     *
     * <p>The animation started by calling this method will be run on the thread that called
     * this method. This thread should have a Looper on it (an exception will be thrown if
     * this is not the case).</p>
     *
     * @param backwards Whether the animation should progress from the end of the animation
     * to the beginning.
     */
	private void startAnimation(boolean backwards) throws Exception {
        // The handler binds to the calling thread's Looper, and the animation lists are per
        // thread. Without a Looper no frame would ever arrive.
        if (Looper.myLooper() == null) {
            throw new Exception(
                    "MapAnimator may only be run on Looper threads");
        }

        playingBackwards = backwards;
        currentIteration = 0;
        state = 0;
        running = true;
        hasStartTime = false;
        // The handler later moves this animator to the active list or the delayed list, depending
        // on startDelay.
        pendingAnims.get().add(this);
        if (startDelay == 0) {
            // This sets the initial value of the animation, prior to actually starting it running
            setCurrentPlayTime(getCurrentPlayTime());
            // Back to 0 so the first handler frame takes the state 0 path and derives startTime
            // from seekTime.
            state = 0;
            started = true; // Set before notifying listeners in case they also want to end the animation
            if (listeners != null) {
                @SuppressWarnings("unchecked")
				ArrayList<AnimatorListener> tmpListeners =
                        (ArrayList<AnimatorListener>) listeners.clone();
                int numListeners = tmpListeners.size();
                for (int i = 0; i < numListeners; ++i) {
                    tmpListeners.get(i).onAnimationStart(this);
                }
            }
        }
        AnimationHandler animationHandler = MapAnimator.animationHandler.get();
        if (animationHandler == null) {
            animationHandler = new AnimationHandler();
            MapAnimator.animationHandler.set(animationHandler);
        }
        // Message 0 drains the pending list and then runs a frame right away.
        animationHandler.sendEmptyMessage(0);
    }

	public void start() throws Exception {
        startAnimation(false);
    }
	
	/**
     * Cancels the animation. Unlike {@link #end()}, <code>cancel()</code> causes the animation to
     * stop in its tracks, sending an
     * {@link AnimatorListener#onAnimationCancel(MapAnimator)} to
     * its listeners, followed by an
     * {@link AnimatorListener#onAnimationEnd(MapAnimator)} message.
     *
     * <p>This method must be called on the thread that is running the animation.</p>
     */
    public void cancel() {
        // This is a no-op, with no callbacks, for an animator that was never started or has
        // already ended.
        if (state != 0 || pendingAnims.get().contains(this) ||
                delayedAnims.get().contains(this)) {
            // Only notify listeners if the animator has actually started
            if (started && listeners != null) {
                @SuppressWarnings("unchecked")
                ArrayList<AnimatorListener> tmpListeners =
                        (ArrayList<AnimatorListener>) listeners.clone();
                for (AnimatorListener listener : tmpListeners) {
                    listener.onAnimationCancel(this);
                }
            }
            endAnimation();
        }
    }

    /**
     * Ends the animation. This causes the animation to assign the end value of the property being
     * animated, then calling the
     * {@link AnimatorListener#onAnimationEnd(MapAnimator)} method on
     * its listeners.
     *
     * <p>This method must be called on the thread that is running the animation.</p>
     */
    public void end() {
        // For an animator never started, it is put in the active list so that, with startDelay >
        // 0, start listeners still fire. endAnimation removes it again.
        if (!animations.get().contains(this) &&
                !pendingAnims.get().contains(this)) {
            // Special case if the animation has not yet started; get it ready for ending
            hasStartTime = false;
            addToAnimations();
        }
        // An odd repeatLimit finishes on fraction 0 and anything else on 1. For example,
        // repeatLimit 1 lands on 0 and repeatLimit 2 lands on 1. repeatMode is not consulted here,
        // and the fraction still passes through the interpolator.
        if (repeatLimit > 0 && (repeatLimit & 1) == 1) {
            animateValue(0);
        } else {
            animateValue(1);
        }
        endAnimation();
    }

    /**
     * Returns whether this Animator has been started and not yet ended.
     *
     * @return Whether the Animator is running.
     */
    public boolean isRunning() {
        return running;
    }
    /**
     * Removes the animator from all animation lists, resets its state and notifies
     * {@link AnimatorListener#onAnimationEnd(MapAnimator)} on
     * its listeners if it had been started.
     */
    private void endAnimation() {
        animations.get().remove(this);
        pendingAnims.get().remove(this);
        delayedAnims.get().remove(this);
        state = 0;
        // onAnimationEnd fires only if the animator had started. started is cleared afterwards, so
        // a second end or cancel notifies nobody.
        if (started && listeners != null) {
            @SuppressWarnings("unchecked")
            ArrayList<AnimatorListener> tmpListeners =
                    (ArrayList<AnimatorListener>) listeners.clone();
            int numListeners = tmpListeners.size();
            for (int i = 0; i < numListeners; ++i) {
                tmpListeners.get(i).onAnimationEnd(this);
            }
        }
        started = false;
        running = false;
    }

    /**
     * Adds this animation to the list of active animations.
     */
    private void addToAnimations() {
        animations.get().add(this);
        if (startDelay > 0 && listeners != null) {
            // Listeners were already notified in start() if startDelay is 0; this is
            // just for delayed animations
            @SuppressWarnings("unchecked")
            ArrayList<AnimatorListener> tmpListeners =
                    (ArrayList<AnimatorListener>) listeners.clone();
            int numListeners = tmpListeners.size();
            for (int i = 0; i < numListeners; ++i) {
                tmpListeners.get(i).onAnimationStart(this);
            }
        }
    }

    /**
     * Updates the startTime in the case of a delayed animation and returns true
     * if the delay has elapsed and the animation should now start. This function
     * is called by the static AnimationHandler when a frame is processed.
     * @param currentTime The current time, as tracked by the static timing handler
     * @return true if the delay has elapsed, false otherwise
     */
    private boolean updateStartDelay(long currentTime) {
        // The delay counts from the first frame that sees this animator, not from the start()
        // call, and it must be strictly exceeded. For example, with delay 100, a first frame at
        // 1000 and a frame at 1120, deltaTime is 120 and startTime is 1100. Setting state 1 skips
        // the seek handling of state 0.
        if (!hasStartTime) {
            firstFrameTime = currentTime;
            hasStartTime = true;
        } else {
            long deltaTime = currentTime - firstFrameTime;
            if (deltaTime > startDelay) {
                // startDelay ended - start the anim
                startTime = currentTime - (deltaTime - startDelay);
                state = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * This internal function processes a single animation frame for a given animation. The
     * currentTime parameter is the timing pulse sent by the handler, used to calculate the
     * elapsed fraction of the animation. The return value indicates whether the animation
     * should be ended (which happens when the elapsed time of the animation exceeds the
     * animation's duration, including the repeat limit).
     *
     * @param currentTime The current time, as tracked by the static timing handler
     * @return true if the animation's duration has elapsed, false otherwise
     */
    boolean doAnimationFrame(long currentTime) {
        // Case 0 falls through on purpose, so the first frame is also drawn.
        boolean done = false;
        switch (state) {
            case 0:
                state = 1;
                if (seekTime < 0) {
                    startTime = currentTime;
                } else {
                    startTime = currentTime - seekTime;
                    // Now that we're playing, reset the seek time
                    seekTime = -1;
                }
            case 1:
            case 2: {
                // A zero duration yields fraction 1 on the first frame.
                float fraction = duration > 0 ?
                        (float)(currentTime - startTime) / duration : 1f;
                if (fraction >= 1f) {
                    // ValueAnimator.INFINITE (-1) repeats without end.
                    if (currentIteration < repeatLimit ||
                            repeatLimit == ValueAnimator.INFINITE) {
                        // Time to repeat
                        if (listeners != null) {
                            int numListeners = listeners.size();
                            for (int i = 0; i < numListeners; ++i) {
                                listeners.get(i).onAnimationRepeat(this);
                            }
                        }
                        if (repeatMode == ValueAnimator.REVERSE) {
                            playingBackwards = !playingBackwards;
                        }
                        // Whole passes elapsed count as iterations, but startTime moves by only
                        // one duration. For example, startTime 0, duration 500 and a frame at 1150
                        // give fraction 2.3, so the iteration count rises by 2, the fraction
                        // becomes 0.3 and startTime becomes 500.
                        currentIteration += (int)fraction;
                        fraction = fraction % 1f;
                        startTime += duration;
                    } else {
                        done = true;
                        // The clamp makes the last frame land exactly on fraction 1 (0 when
                        // playing backwards).
                        fraction = Math.min(fraction, 1f);
                    }
                }
                if (playingBackwards) {
                    fraction = 1f - fraction;
                }
                animateValue(fraction);
                break;
            }
        }
        return done;
    }

    /**
     * Add a listener to this Animator. The listener will be used to notify interested objects
     * of animation events, such as end, cancellation, repetition, etc.
     *
     * @param listener The listener to be added to the current set of listeners for this animation.
     */
    public void addListener(AnimatorListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<AnimatorListener>();
        }
        listeners.add(listener);
    }
    void animateValue(float fraction) {
        // Some interpolators return values outside 0..1, and the blend below then extrapolates.
        // For example, start 10, end 20 and fraction 0.25 give 12.5.
        fraction = interpolator.getInterpolation(fraction);
        lastFraction = fraction;
        for(int i = 0; i<startValues.length; i++){
        	currentValues[i] = startValues[i] + fraction*(endValues[i]-startValues[i]);
        }
        if (updateListeners != null) {
            int numListeners = updateListeners.size();
            for (int i = 0; i < numListeners; ++i) {
                updateListeners.get(i).onAnimationUpdate(this);
            }
        }
    }

    // Drives all animations of its thread, one frame per message.
    private static class AnimationHandler extends Handler {

        /**
         * Message 0 moves pending animators into the active or delayed list and falls through.
         * Message 1 advances every animator by one frame and schedules the next.
         */
        @Override
        public void handleMessage(Message msg) {
            boolean callAgain = true;
            ArrayList<MapAnimator> animations = MapAnimator.animations.get();
            ArrayList<MapAnimator> delayedAnims = MapAnimator.delayedAnims.get();
            switch (msg.what) {
                case 0:{
                    ArrayList<MapAnimator> pendingAnims = MapAnimator.pendingAnims.get();
                    // If animators are already active or delayed, a frame chain is already
                    // scheduled. Clearing callAgain keeps a single chain per thread.
                    if (animations.size() > 0 || delayedAnims.size() > 0) {
                        callAgain = false;
                    }
                    // pendingAnims holds any animations that have requested to be started
                    // We're going to clear pendingAnims, but starting animation may
                    // cause more to be added to the pending list (for example, if one animation
                    // starting triggers another starting). So we loop until pendingAnims is
                    // empty.
                    while (pendingAnims.size() > 0) {
                    	@SuppressWarnings("unchecked")
						ArrayList<MapAnimator> pendingCopy =
                                (ArrayList<MapAnimator>)pendingAnims.clone();
                        // The list is cleared before iterating, so animators added by start
                        // callbacks are picked up on the next round of the loop.
                        pendingAnims.clear();
                        int count = pendingCopy.size();
                        for (int i = 0; i < count; ++i) {
                            MapAnimator anim = pendingCopy.get(i);
                            if (anim.startDelay == 0) {
                                anim.addToAnimations();
                            } else {
                                delayedAnims.add(anim);
                            }
                        }
                    }
                }
                    // fall through to process first frame of new animations
                case 1:
                    // pulse a frame
                    final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                    ArrayList<MapAnimator> readyAnims = MapAnimator.readyAnims.get();
                    ArrayList<MapAnimator> endingAnims = MapAnimator.endingAnims.get();
                    int numDelayedAnims = delayedAnims.size();
                    for (int i = 0; i < numDelayedAnims; ++i) {
                        MapAnimator anim = delayedAnims.get(i);
                        if (anim.updateStartDelay(currentTime)) {
                            readyAnims.add(anim);
                        }
                    }
                    int numReadyAnims = readyAnims.size();
                    if (numReadyAnims > 0) {
                        // The ready animators are removed from the delayed list only after the
                        // loop above has finished indexing it. addToAnimations fires their
                        // onAnimationStart, since startDelay > 0.
                        for (int i = 0; i < numReadyAnims; ++i) {
                            MapAnimator anim = readyAnims.get(i);
                            anim.addToAnimations();
                            anim.started = true;
                            delayedAnims.remove(anim);
                        }
                        readyAnims.clear();
                    }

                    int numAnims = animations.size();
                    for (int i = 0; i < numAnims; ++i) {
                        MapAnimator anim = animations.get(i);
                        // Listeners called from this frame may cancel or end animators, which
                        // shrinks this list.
                        if (anim.doAnimationFrame(currentTime)) {
                            endingAnims.add(anim);
                        }
                        if (animations.size() != numAnims) {
                            // An animation has been canceled or ended and the list has changed.
                            // Restart this loop at the same index, which is now pointing at the
                            // next animation to be processed
                            --i;
                            --numAnims;
                            endingAnims.remove(anim);
                        }
                    }
                    if (endingAnims.size() > 0) {
                        // onAnimationEnd runs only after every animator has been advanced for this
                        // pulse.
                        for (int i = 0; i < endingAnims.size(); ++i) {
                            endingAnims.get(i).endAnimation();
                        }
                        endingAnims.clear();
                    }

                    if (callAgain &&
                            (!animations.isEmpty() || !delayedAnims.isEmpty())) {
                        // The wait is reduced by the time this pulse took. For example, a 15 ms
                        // pulse gives a 25 ms wait, and a pulse over 40 ms gives 0.
                        sendEmptyMessageDelayed(1, Math.max(0,
                                frameDelay - (AnimationUtils.currentAnimationTimeMillis() - currentTime)));
                    }
                    break;
            }
        }
    }

    /**
     * <p>An animation listener receives notifications from an animation.
     * Notifications indicate animation related events, such as the end or the
     * repetition of the animation.</p>
     */
    public static interface AnimatorListener {
        /**
         * <p>Notifies the start of the animation.</p>
         *
         * @param animation The started animation.
         */
        void onAnimationStart(MapAnimator animation);

        /**
         * <p>Notifies the end of the animation.</p>
         *
         * @param animation The animation which reached its end.
         */
        void onAnimationEnd(MapAnimator animation);

        /**
         * <p>Notifies the cancellation of the animation.</p>
         *
         * @param animation The animation which was canceled.
         */
        void onAnimationCancel(MapAnimator animation);

        /**
         * <p>Notifies the repetition of the animation.</p>
         *
         * @param animation The animation which was repeated.
         */
        void onAnimationRepeat(MapAnimator animation);
    }

    public static interface AnimatorUpdateListener {
        /**
         * <p>Notifies the occurrence of another frame of the animation.</p>
         *
         * @param animation The animation which was updated.
         */
        void onAnimationUpdate(MapAnimator animation);
    }
}
