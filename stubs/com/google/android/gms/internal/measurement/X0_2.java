// Stand-in for the measurement SDK's minified client class (not on Maven Central): r(...) gives the
// process's one client, o() its MeasurementApi.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import measurement.MeasurementApi;

public class X0_2 {

    private static X0_2 instance;

    private final MeasurementApi api = new MeasurementApi();

    public static synchronized X0_2 r(Context context, String origin, String name, String id, Bundle options) {
        if (instance == null) {
            instance = new X0_2();
        }
        return instance;
    }

    public MeasurementApi o() {
        return api;
    }
}
