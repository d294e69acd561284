// Stand-in for the analytics connector's minified name checks (not on Maven Central): origins,
// event names, user property names and parameter keys must be non-empty.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class b_2 {

    private b_2() {
    }

    public static boolean f(String origin) {
        return origin != null && !origin.isEmpty();
    }

    public static boolean g(String origin, String name) {
        return name != null && !name.isEmpty();
    }

    public static boolean d(String name, Bundle params) {
        return name != null && !name.isEmpty();
    }

    public static boolean c(String origin, String name, Bundle params) {
        for (String key : params.keySet()) {
            if (key == null || key.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // Readies the parameters for logging: the stand-in API takes them as they are.
    public static void b(String origin, String name, Bundle params) {
    }
}
