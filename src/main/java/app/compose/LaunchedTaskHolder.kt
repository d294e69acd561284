package app.compose

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class LaunchedTaskHolder(parentCoroutineContext: CoroutineContext, private val task: suspend CoroutineScope.() -> Unit) {

	/**
	 * CoroutineScope() adds a Job only when the parent context has none.
	 */
	private val scope = CoroutineScope(parentCoroutineContext)
}
