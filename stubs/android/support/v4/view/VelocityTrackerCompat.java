// Stand-in for the old Android support library that SlidingUpPanelLayout 3.4.0 was built against (not served
// without resources that clash with androidx): only the members its bytecode calls, each handed on to the platform.
package android.support.v4.view;

import android.view.VelocityTracker;

public final class VelocityTrackerCompat {

    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
