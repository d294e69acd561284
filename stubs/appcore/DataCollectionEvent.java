// Stand-in for the app-core SDK's event that data collection was switched (not on Maven Central).
package appcore;

public class DataCollectionEvent {
}
