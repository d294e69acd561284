// Stand-in for the analytics connector's minified listener wrapper d_2 (not on Maven Central):
// holds the measurement API and the listener it was made for.
package com.google.firebase.analytics.connector.internal;

import analytics.AnalyticsBridge;

import measurement.MeasurementApi;

public final class d_2 {

    final MeasurementApi api;
    final AnalyticsBridge.EventListener listener;

    public d_2(MeasurementApi api, AnalyticsBridge.EventListener listener) {
        this.api = api;
        this.listener = listener;
    }
}
