/*
 * Base class for composition locals: keeps its default in a StateValue, so the factory runs only
 * when the value is first read.
 */
package app.compose

sealed class CompositionLocal<T> protected constructor(defaultFactory: () -> T) {

    private val state = StateValue(defaultFactory)
}
