package app.compose

import androidx.compose.runtime.RememberObserver
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LaunchedTaskHolder(parentCoroutineContext: CoroutineContext, private val task: suspend CoroutineScope.() -> Unit) : RememberObserver {

	/**
	 * CoroutineScope() adds a Job only when the parent context has none.
	 */
	private val scope = CoroutineScope(parentCoroutineContext)

	private var job: Job? = null

	override fun onRemembered() {
		job = scope.launch(block = task)
	}

	// Only the task's own job is cancelled: the scope's Job may be the composition's.
	override fun onForgotten() {
		job?.cancel()
		job = null
	}

	override fun onAbandoned() = onForgotten()
}
