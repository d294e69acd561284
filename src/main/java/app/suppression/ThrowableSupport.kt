/*
 * Calls Throwable.addSuppressed through a method found by reflection and supplies a DefaultRandom.
 * Both are open, so subclasses can replace them. The reflective lookup runs once, when
 * SuppressionMethods is first used.
 */
package app.suppression

import app.random.DefaultRandom
import java.lang.reflect.Method
import kotlin.random.Random

// Throwable's suppression methods, looked up by reflection.
private object SuppressionMethods {
    val addSuppressedMethod: Method?
    val getSuppressedMethod: Method?

    init {
        val methods: Array<Method> = Throwable::class.java.methods
        // Matches by name and a single Throwable parameter. If no such method exists, the field
        // stays null.
        addSuppressedMethod = methods.firstOrNull { method ->
            method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
        }
        getSuppressedMethod = methods.firstOrNull { method ->
            method.name == "getSuppressed"
        }
    }
}

abstract class ThrowableSupport {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When the method was not found, the safe call makes this a no-op. Otherwise exception is
        // recorded as suppressed by cause.
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandom(): Random = DefaultRandom()
}
