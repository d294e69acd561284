/*
 * Builds ProvidableCompositionLocal instances from a default factory, either as a
 * PolicyCompositionLocal that also holds a MutationPolicy or as a StaticCompositionLocal without
 * one.
 */
package app.compose

import androidx.compose.runtime.Composable

@Composable
fun CompositionLocalProvider(vararg values: ProvidedValue<*>, content: @Composable () -> Unit) {
	throw NullPointerException()
}

/**
 * The policy variant keeps the MutationPolicy; the static variant takes none.
 */
fun <T> createPolicyCompositionLocal(policy: MutationPolicy, defaultFactory: () -> T): ProvidableCompositionLocal<T> {
	return PolicyCompositionLocal(policy, defaultFactory)
}

fun <T> createStaticCompositionLocal(defaultFactory: () -> T): ProvidableCompositionLocal<T> {
	return StaticCompositionLocal(defaultFactory)
}
