/*
 * Shows a given fragment inside a themed, title-less dialog. onCreate applies the dialog theme,
 * onCreateDialog removes the title bar, and onCreateView inflates the container layout.
 * onViewCreated then adds the host fragment into that layout through the child fragment manager,
 * so the hosted fragment's lifecycle follows this dialog.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import app.resids.LayoutIds
import app.resids.StyleResources
import app.resids.ViewIds

class ContainerDialogFragment(
    private val hostFragment: Fragment? = null
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, StyleResources.dialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.containerDialog, container)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested here, before the dialog's content view is set;
        // requesting it after content is installed throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Recreated by the system, without a host, the child manager restores the hosted fragment.
        if (hostFragment == null) {
            return
        }
        val transaction = childFragmentManager.beginTransaction()
        // The container id is read from the inflated view, so the layout must hold a view with
        // ViewIds.hostContainer or findViewById fails before the add.
        transaction.add(view.findViewById<View>(ViewIds.hostContainer).id, hostFragment)
        transaction.commit()
    }
}
