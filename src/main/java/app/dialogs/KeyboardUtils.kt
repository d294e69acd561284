package app.dialogs

import android.content.Context
import android.view.Window
import android.view.inputmethod.InputMethodManager

abstract class KeyboardUtils {
    companion object {
        fun hideKeyboard(context: Context, window: Window) {
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        }
    }
}
