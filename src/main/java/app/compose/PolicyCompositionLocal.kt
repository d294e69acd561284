/*
 * A providable local that also holds a MutationPolicy next to its default factory.
 */
package app.compose

class PolicyCompositionLocal<T>(private val policy: MutationPolicy, defaultFactory: () -> T) :
		ProvidableCompositionLocal<T>(defaultFactory)
