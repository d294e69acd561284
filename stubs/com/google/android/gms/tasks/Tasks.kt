// Stand-in for Play services Tasks (com.google.android.gms.tasks): a task that is already
// complete when made; listeners added to it run at once.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (exception == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }
}

object Tasks {
    @JvmStatic fun <T> forResult(result: T): Task<T> = Task(result, null)
    @JvmStatic fun <T> forException(e: Exception): Task<T> = Task(null, e)
}

class CancellationToken internal constructor() {
    var isCancellationRequested = false
        internal set
}

class CancellationTokenSource {
    val token = CancellationToken()
    fun cancel() { token.isCancellationRequested = true }
}
