package app.giphy

/**
 * What a rendition step does once its rendition is loaded: go on to the next step or stop.
 */
enum class RenditionAction {
    NEXT,
    TERMINATE
}
