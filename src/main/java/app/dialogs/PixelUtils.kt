package app.dialogs

import android.content.Context

abstract class PixelUtils {
    companion object {
        /**
         * Display pixels per density-independent pixel, e.g. 2.0 on an xhdpi screen.
         */
        fun getPixelDensity(context: Context): Float = context.resources.displayMetrics.density
    }
}
