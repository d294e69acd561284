/*
 * Pairs a composition local with a value and a flag saying whether the value can be overridden.
 */
package app.compose

class ProvidedValue<T>(private val compositionLocal: CompositionLocal<T>, private val value: T?,
					   private val canOverride: Boolean)
