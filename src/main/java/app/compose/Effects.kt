package app.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.currentComposer
import kotlinx.coroutines.CoroutineScope

private val emptyHolder = CalculateValuesHolder()

@OptIn(InternalComposeApi::class)
@Composable
fun LaunchedEffect(
		key: Any?,
		block: suspend CoroutineScope.() -> Unit
) {
	val parentCoroutineContext = currentComposer.applyCoroutineContext
	// Store a new task holder when the key changed or nothing has been remembered yet
	val invalid = currentComposer.changed(key)
	// changed(key) was already evaluated above, so key tracking runs even when a value is
	// remembered.
	val remembered = currentComposer.rememberedValue()
	// Identity check against the Empty sentinel, so a remembered null or equal value still counts
	// as present.
	if (invalid || remembered === Composer.Empty) {
		currentComposer.updateRememberedValue(LaunchedTaskHolder(parentCoroutineContext, block))
	}
}
