/*
 * A read-only State whose value the producer computes on first read; later reads reuse it through
 * Kotlin's default synchronized lazy.
 */
package app.compose

import androidx.compose.runtime.State

class StateValue<T>(valueProducer: () -> T): State<T> {

	private val lazyValue: Lazy<T> = lazy(valueProducer)

	private fun readValue(): T {
		return lazyValue.value
	}

	override val value: T
		get() = readValue()
}
