// Stand-in for the measurement SDK's API object (not on Maven Central): keeps the events and
// user properties it is given, in the order given, and sends nothing.
package measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeasurementApi {

    public final List<String> loggedEvents = new ArrayList<>();
    public final Map<String, Object> userProperties = new LinkedHashMap<>();

    public void logEvent(String origin, String name, Bundle params) {
        loggedEvents.add(origin + ":" + name + new ArrayList<>(params.keySet()));
    }

    public void setUserProperty(String origin, String name, Object value) {
        userProperties.put(origin + ":" + name, value);
    }
}
