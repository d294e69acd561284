/*
 * Base dialog that removes the title bar and loads the app's ViewSettings during onCreate.
 * Subclasses may read viewSettings only after calling super.onCreate.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import app.core.App
import com.alvira.datingapp.storage.model.ViewSettings

abstract class ViewSettingsDialog(context: Context) : Dialog(context) {

    protected lateinit var viewSettings: ViewSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        viewSettings = App.getInstance(context).getViewSettings()
    }
}
