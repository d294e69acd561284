package app.compose

class StateValue<T>(valueProducer: () -> T): State<T> {

	/**
	 * The producer runs on the first read, at most once; if it throws, the next read calls it
	 * again.
	 */
	private val lazyValue: Lazy<T> = lazy(valueProducer)

	private fun readValue(): T {
		return lazyValue.value
	}

	override fun getValue(): T {
		return readValue()
	}
}
