// Stand-in for Play services fused location (com.google.android.gms.location): the client hands
// on to android.location.LocationManager and answers with the newest fix its providers know.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CancellationException

object Priority {
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class CurrentLocationRequest private constructor(val priority: Int, val maxUpdateAgeMillis: Long) {
    class Builder {
        private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        private var maxUpdateAgeMillis = 60_000L
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }
        fun build() = CurrentLocationRequest(priority, maxUpdateAgeMillis)
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    /** The newest fix of any age, or null. */
    val lastLocation: Task<Location?>
        get() = newest(Long.MAX_VALUE)

    /** The newest fix no older than the request's max age, or null. */
    fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location?> =
        if (token?.isCancellationRequested == true) Tasks.forException(CancellationException())
        else newest(request.maxUpdateAgeMillis)

    private fun newest(maxAgeMillis: Long): Task<Location?> = try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val now = System.currentTimeMillis()
        Tasks.forResult(lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }
            .filter { now - it.time <= maxAgeMillis }.maxByOrNull { it.time })
    } catch (e: SecurityException) {
        Tasks.forException(e)
    }
}
