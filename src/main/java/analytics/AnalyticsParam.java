package analytics;

/**
 * One key and value sent along with a tracked event.
 */
public record AnalyticsParam(String key, String value) {
}
