// Stand-in for the app-core SDK's app instance (not on Maven Central): whether it is the default
// instance and whether data collection is on by default.
package appcore;

public class AppInstance {

    private final boolean defaultInstance;
    private final boolean dataCollectionDefaultEnabled;

    public AppInstance(boolean defaultInstance, boolean dataCollectionDefaultEnabled) {
        this.defaultInstance = defaultInstance;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean isDefaultInstance() {
        return defaultInstance;
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }
}
