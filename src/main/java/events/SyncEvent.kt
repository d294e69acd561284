package events

/** Posted when the stored counters change, so the badges are drawn again. */
class SyncEvent
