/*
 * ScrollRunner schedules its frames with post and cancels them with removeCallbacks. It reports
 * each step through onMove with the old and new positions, then calls onDone at the end.
 */
package games.h365.sdk.floatballwidget.runner;

import android.content.Context;

/**
 * What ScrollRunner moves: the caller posts its frames and receives each step.
 */
public interface ICarrier {
    Context getContext();

    void post(Runnable runnable);

    void removeCallbacks(Runnable runnable);

    void onMove(int lastX, int lastY, int curX, int curY);

    void onDone();
}
