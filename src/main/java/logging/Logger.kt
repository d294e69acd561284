package logging

import android.util.Log

/**
 * Logger.tag(tag).log(message) writes the message as a warning under the tag.
 */
class Logger private constructor(private val tag: String) {

    fun log(message: String) {
        Log.w(tag, message)
    }

    companion object {
        @JvmStatic
        fun tag(tag: String): Logger = Logger(tag)
    }
}
