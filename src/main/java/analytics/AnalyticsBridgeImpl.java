/*
 * Bridges app-level callers to a measurement API through one process-wide instance that is created
 * lazily from the app instance and the context. getInstance creates the measurement API once and
 * passes it an options bundle. For the default app instance, that bundle carries the
 * data-collection default flag; later calls return the same object. Listener registration, user
 * properties and event logging each first pass the origin (and the name or bundle) through static
 * checks in b_2, then forward to the MeasurementApi. Listener wrappers are kept per origin in a
 * concurrent map, and an origin already present is refused.
 */
package analytics;

import events.EventSubscriber;

import common.Checks;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import appcore.AppInstance;
import appcore.DataCollectionEvent;

import com.google.android.gms.internal.measurement.X0_2;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;

import measurement.MeasurementApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AnalyticsBridgeImpl implements AnalyticsBridge {

    final MeasurementApi measurementApi;
    final Map<String, Object> listeners;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AnalyticsBridge instance;

    AnalyticsBridgeImpl(@NonNull MeasurementApi measurementApi) {
        Checks.checkNotNull(measurementApi);
        this.measurementApi = measurementApi;
        this.listeners = new ConcurrentHashMap<>();
    }

    @NonNull
    public static AnalyticsBridge getInstance(@NonNull AppInstance app, @NonNull Context context, @NonNull EventSubscriber subscriber) {
        Checks.checkNotNull(app);
        Checks.checkNotNull(context);
        Checks.checkNotNull(subscriber);
        // The application context must also be non-null, not only the context passed in.
        Checks.checkNotNull(context.getApplicationContext());

        if (instance == null) {
            synchronized (AnalyticsBridgeImpl.class) {
                // Checked again inside the class lock so two threads that both passed the first
                // check still create only one instance.
                if (instance == null) {
                    // Sized for the single option added below; it stays empty for non-default app
                    // instances.
                    Bundle bundle = new Bundle(1);
                    if (app.isDefaultInstance()) {
                        subscriber.subscribe(DataCollectionEvent.class, Runnable::run, event -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", app.isDataCollectionDefaultEnabled());
                    }
                    // Built once; later calls skip this block and return the stored instance.
                    instance = new AnalyticsBridgeImpl(X0_2.r(context, null, null, null, bundle).o());
                }
            }
        }
        return instance;
    }

    private final boolean isRegistered(@NonNull String origin) {
        // True only when the origin is non-empty and already maps to a non-null wrapper, so the
        // empty string never counts as registered.
        return (!origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null);
    }

    @Override
    public AnalyticsBridge.Registration registerListener(@NonNull String origin, @NonNull AnalyticsBridge.EventListener listener) {
        Object wrapper;
        Checks.checkNotNull(listener);
        // Returns null and registers nothing when b_2.f rejects the origin or the origin already
        // has a listener.
        if (!b_2.f(origin) || isRegistered(origin)) {
            return null;
        }
        // Only "fiam", "crash" and "clx" get a wrapper: "fiam" uses d_2, and the other two use
        // f_2, each built around the measurement API and the listener. Any other origin that
        // passes b_2.f still ends with null below.
        if ("fiam".equals(origin)) {
            wrapper = new d_2(this.measurementApi, listener);
        } else if ("crash".equals(origin) || "clx".equals(origin)) {
            wrapper = new f_2(this.measurementApi, listener);
        } else {
            wrapper = null;
        }
        if (wrapper == null) {
            return null;
        }
        // Stored under the origin so a second registerListener call for it returns null.
        this.listeners.put(origin, wrapper);
        return new AnalyticsBridge.Registration(){
        };
    }

    @Override
    public void setUserProperty(@NonNull String origin, @NonNull String name, @Nullable Object value) {
        // Forwarded only when b_2.f accepts the origin and b_2.g accepts the origin and name;
        // otherwise the call is dropped without error.
        if (b_2.f(origin)) {
            if (!b_2.g(origin, name)) {
                return;
            }
            this.measurementApi.setUserProperty(origin, name, value);
        }
    }

    @Override
    public void logEvent(@NonNull String origin, @NonNull String name, @Nullable Bundle bundle) {
        // A null bundle is replaced with an empty one so the checks and the measurement API are
        // never passed null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Three gates in order: the origin, then the name with the bundle, then all three
        // together. Any failure drops the event silently, and b_2.b is called with all three just
        // before logging.
        if (!b_2.f(origin)) {
            return;
        }
        if (!b_2.d(name, bundle)) {
            return;
        }
        if (!b_2.c(origin, name, bundle)) {
            return;
        }
        b_2.b(origin, name, bundle);
        this.measurementApi.logEvent(origin, name, bundle);
    }
}
