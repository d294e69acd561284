package analytics;

import android.os.Bundle;

/**
 * Hands analytics events and user properties on to the measurement API, and lets a named origin
 * register one listener.
 */
public interface AnalyticsBridge {

    Registration registerListener(String origin, EventListener listener);

    void setUserProperty(String origin, String name, Object value);

    void logEvent(String origin, String name, Bundle params);

    /** What registerListener hands back for a listener it took. */
    interface Registration {
    }

    /** A listener an origin registers. */
    interface EventListener {
    }
}
