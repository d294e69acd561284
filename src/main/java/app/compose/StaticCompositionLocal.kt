/*
 * A providable local that adds nothing to its base class.
 */
package app.compose

class StaticCompositionLocal<T>(defaultFactory: () -> T) : ProvidableCompositionLocal<T>(defaultFactory)
