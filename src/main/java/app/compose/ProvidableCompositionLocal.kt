/*
 * Adds the infix provides, so `local provides v` pairs a value with this local as an overridable
 * ProvidedValue.
 */
package app.compose

abstract class ProvidableCompositionLocal<T> internal constructor(defaultFactory: () -> T) :
		CompositionLocal<T>(defaultFactory) {

	infix fun provides(value: T): ProvidedValue<T> =
			ProvidedValue(compositionLocal = this, value = value, canOverride = true)
}
