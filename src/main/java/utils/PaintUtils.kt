package utils

import android.content.Context

abstract class PaintUtils {
    companion object {
        /**
         * The colour the context's theme sets for the attribute, or defaultColor where it sets none.
         */
        fun getColor(context: Context, attr: Int, defaultColor: Int): Int {
            val values = context.obtainStyledAttributes(intArrayOf(attr))
            val color = values.getColor(0, defaultColor)
            values.recycle()
            return color
        }
    }
}
