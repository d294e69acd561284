package analytics;

/**
 * The events the app tracks; the name is what goes out.
 */
public enum AnalyticsEvent {
    APP_START,
    REGISTRATION,
    LIKE,
    PERFORM_FILTER,
    DELETE_CHAT,
    OPEN_FOREIGN_PROFILE,
    OPEN_PUSH,
    OPEN_URL,
    CLICK_TICKER,
    VIEW_HOTSPOT
}
