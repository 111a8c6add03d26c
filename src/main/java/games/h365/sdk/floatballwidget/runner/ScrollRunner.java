/*
 * Drives an animated move by stepping an Android Scroller with a linear interpolator and reporting
 * each step to the carrier. A start call sets up the scroll, removes any earlier posting of this
 * runnable and posts it again. Each run reads the next position, passes the previous and current
 * coordinates to onMove, and posts itself again until the scroll ends. It then calls onDone.
 */
package games.h365.sdk.floatballwidget.runner;

import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

/**
 * 支持动画的移动
 */
public class ScrollRunner implements Runnable {

    private int lastX, lastY;
    /**
     * Default duration in milliseconds; the five-argument start overwrites it, so later calls
     * without a duration reuse the last one given.
     */
    private int mDuration = 250;

    private Scroller mScroller;
    private ICarrier mCarrier;

    public ScrollRunner(ICarrier carrier) {
        mCarrier = carrier;
        mScroller = new Scroller(mCarrier.getContext(), new LinearInterpolator());
    }

    public void start(int dx, int dy) {
        start(dx, dy, mDuration);
    }

    public void start(int dx, int dy, int duration) {
        start(0, 0, dx, dy, duration);
    }

    public void start(int startX, int startY, int dx, int dy) {
        start(startX, startY, dx, dy, mDuration);
    }

    public void start(int startX, int startY, int dx, int dy, int duration) {
        mDuration = duration;

        mScroller.startScroll(startX, startY, dx, dy, duration);

        mCarrier.removeCallbacks(this);
        mCarrier.post(this);

        lastX = startX;
        lastY = startY;
    }

    public boolean isRunning() {

        return !mScroller.isFinished();
    }

    @Override
    public void run() {
        if (mScroller.computeScrollOffset()) {
            int currX = mScroller.getCurrX();
            int currY = mScroller.getCurrY();

            mCarrier.onMove(lastX, lastY, currX, currY);
            mCarrier.post(this);

            lastX = currX;
            lastY = currY;
        } else {
            mCarrier.removeCallbacks(this);
            mCarrier.onDone();
        }
    }
}
