package app.notifications

/** What a pushed notification is about. */
enum class ItemType {
    MATCH,
    GET_VISIT,
    GET_LIKE,
    TICKER,
    MESSAGE
}
