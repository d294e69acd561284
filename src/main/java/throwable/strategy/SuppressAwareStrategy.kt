/*
 * Adds a suppressed exception to a cause through Throwable.addSuppressed on SDK 19 or newer, or
 * when not on Android, and otherwise defers to the ThrowableSupport implementation.
 */
package throwable.strategy

import app.suppression.ThrowableSupport

abstract class SuppressAwareStrategy : ThrowableSupport() {

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (SdkVersion.sdkInt == null || SdkVersion.sdkInt >= 19) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    // Reads the Android SDK level reflectively; stays null when not running on Android.
    private object SdkVersion {
        @JvmField
        val sdkInt: Int? = try {
            val buildClass = Class.forName("android.os.Build\$VERSION")
            val field = buildClass.getField("SDK_INT")
            (field.get(null) as? Int)?.takeIf { it > 0 }
        } catch (t: Throwable) {
            null
        }
    }
}
