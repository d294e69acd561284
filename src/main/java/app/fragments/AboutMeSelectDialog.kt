/*
 * Shows one dialog in one of two modes, chosen by which constructor built it: a list of selectable
 * entries for an AboutMeType, or one or two text fields with an optional message. onCreate sets
 * the shared input layout and checks whether aboutMeType is set to pick populateList or
 * populateText, which hide the views the other mode uses. On confirm, submit dismisses the dialog
 * and makes the same check to decide whether the listener gets the adapter's selected keys or the
 * text of both fields.
 */
package app.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SelectionAdapter
import app.resids.LayoutIds
import app.resids.StringIds2
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.enums.AboutMeType
import com.google.android.material.button.MaterialButton

class AboutMeSelectDialog : Dialog {
    /**
     * The views are looked up lazily with findViewById, so none may be touched before
     * setContentView runs in onCreate.
     */
    private val cancelButton by lazy { findViewById<MaterialButton>(ViewIds.dialogCancel) }
    private val messageView by lazy { findViewById<TextView>(ViewIds.dialogMessage) }
    private val primaryInput by lazy { findViewById<EditText>(ViewIds.dialogInputPrimary) }
    private val secondaryInput by lazy { findViewById<EditText>(ViewIds.dialogInputSecondary) }
    private val listView by lazy { findViewById<RecyclerView>(ViewIds.dialogList) }
    private val confirmButton by lazy { findViewById<MaterialButton>(ViewIds.dialogConfirm) }

    /**
     * This is assigned only in populateList; submit reads it only when aboutMeType is non-null,
     * which is the same case that calls populateList.
     */
    private lateinit var adapter: SelectionAdapter
    /**
     * A non-null value means list mode; both onCreate and submit branch on this.
     */
    private var aboutMeType: AboutMeType? = null
    private var selectedKeys: ArrayList<String>? = null
    private var listener: InputDialogListener? = null
    private var text: String? = null
    private var messageRes = 0
    private var primaryInputEnabled = false

    constructor(context: Context, type: AboutMeType, keys: ArrayList<String>, listener: InputDialogListener) : super(context) {
        this.aboutMeType = type
        this.selectedKeys = keys
        this.listener = listener
    }

    /**
     * A message of 0 or less hides the message view in populateText.
     */
    constructor(context: Context, text: String, message: Int, primaryEnabled: Boolean, listener: InputDialogListener) : super(context) {
        this.text = text
        this.messageRes = message
        this.primaryInputEnabled = primaryEnabled
        this.listener = listener
    }

    private fun onConfirmClicked(view: View) {
        submit()
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    /**
     * The dialog is dismissed before the listener is told. If aboutMeType is null, the elvis
     * branch reports the raw text of both fields instead.
     */
    private fun submit() {
        dismiss()
        aboutMeType?.let { type ->
            listener?.onTypeSelected(type, adapter.selectedKeys)
        } ?: listener?.onInputSubmitted(primaryInput.text.toString(), secondaryInput.text.toString())
    }

    private fun populateList() {
        messageView.visibility = View.GONE
        primaryInput.visibility = View.GONE
        secondaryInput.visibility = View.GONE

        val context = context ?: return
        // The non-null assertions here and on selectedKeys hold because onCreate only calls this
        // when aboutMeType is set, and the list constructor sets both fields.
        val type = aboutMeType!!
        val items = AboutMeType.getSelectionMap(context, type)
        listView.layoutManager = LinearLayoutManager(context)
        adapter = SelectionAdapter(context, items, selectedKeys!!, type.multiselect)
        listView?.let { it.adapter = adapter }
    }

    private fun populateText() {
        listView.visibility = View.GONE
        // With the primary field enabled, both fields are shown as password inputs with their own
        // hints. Otherwise only the secondary field stays visible.
        if (primaryInputEnabled) {
            primaryInput.setHint(StringIds2.primaryPasswordHint)
            secondaryInput.setHint(StringIds2.secondaryPasswordHint)
            // text password
            primaryInput.inputType = 129
            secondaryInput.inputType = 129
        } else {
            primaryInput.visibility = View.GONE
        }
        // The given text is always prefilled into the secondary field, in both layouts.
        secondaryInput.setText(text)
        if (messageRes > 0) {
            messageView.setText(messageRes)
        } else {
            messageView.visibility = View.GONE
        }
        (if (primaryInputEnabled) primaryInput else secondaryInput).requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires requestWindowFeature to be called before content is added, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(LayoutIds.dialogInput)
        // The dialog window is stretched to full width, and its height follows its content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (aboutMeType != null) {
            populateList()
        } else {
            populateText()
        }
        // Click handlers are attached only after the mode's views are set up.
        confirmButton.setOnClickListener { onConfirmClicked(it) }
        cancelButton.setOnClickListener { onCancelClicked(it) }
    }
}
