// Stand-in for the Giphy UI SDK's picker dialog (com.giphy.sdk.ui.views): no Giphy search; the
// user enters a GIF id and the listener gets a Media with it; cancelling reports a dismiss.
package com.giphy.sdk.ui.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.giphy.sdk.core.models.Media
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.giphy.sdk.ui.GPHContentType

class GiphyDialogFragment : DialogFragment() {
    interface GifSelectionListener {
        fun onGifSelected(media: Media, searchTerm: String?, selectedContentType: GPHContentType)
        fun onDismissed(selectedContentType: GPHContentType)
    }

    var gifSelectionListener: GifSelectionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext()).apply { hint = "GIF id"; id = android.R.id.edit }
        return AlertDialog.Builder(requireContext()).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val media = Gson().fromJson(JsonObject().apply { addProperty("id", input.text.toString().trim()) }, Media::class.java)
                gifSelectionListener?.onGifSelected(media, null, GPHContentType.gif)
            }.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        gifSelectionListener?.onDismissed(GPHContentType.gif)
    }

    companion object {
        @JvmStatic fun newInstance() = GiphyDialogFragment()
    }
}
