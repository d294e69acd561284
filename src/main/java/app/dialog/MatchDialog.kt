/*
 * Shows a match dialog for two users. onCreate picks one of two layouts from the inherited
 * viewSettings.round, binds both users' images and the congratulation text into that layout's
 * views, and wires its button to a listener. The listener dismisses the dialog and opens a chat
 * with foreignUser. The lazy view properties come in two groups, one per layout, and only the
 * group matching the inflated layout is read.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import app.resids.Ids
import app.resids.Layouts
import app.resids.Strings
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.views.ChatActivity
import com.alvira.datingapp.widgets.NetworkImage
import com.google.android.material.button.MaterialButton

class MatchDialog(context: Context, private val myUser: User, private val foreignUser: User) : ViewSettingsDialog(context) {
    /**
     * Each lookup runs on first access, so these must be read only after setContentView in
     * onCreate. Only the group for the chosen layout should be touched.
     */
    private val btnContinueChat by lazy { findViewById<MaterialButton>(Ids.btn_continue_chat) }
    private val ivUserMine by lazy { findViewById<NetworkImage>(Ids.iv_user_mine) }
    private val ivUserForeign by lazy { findViewById<NetworkImage>(Ids.iv_user_foreign) }
    private val tvCongratulations by lazy { findViewById<TextView>(Ids.tv_congratulations) }
    private val btnSayHiLegacy by lazy { findViewById<Button>(Ids.btn_say_hi_legacy) }
    private val ivUserMineLegacy by lazy { findViewById<NetworkImage>(Ids.iv_user_mine_legacy) }
    private val ivUserForeignLegacy by lazy { findViewById<NetworkImage>(Ids.iv_user_foreign_legacy) }
    private val tvCongratulationsLegacy by lazy { findViewById<TextView>(Ids.tv_congratulations_legacy) }

    /**
     * Dismisses first, then starts ChatActivity with the dialog's own context and the matched
     * user.
     */
    private val onContinue: View.OnClickListener = object: View.OnClickListener {
        override fun onClick(v: View?) {
            dismiss()
            ChatActivity.start(this@MatchDialog.context, foreignUser)
        }
    }

    private val onSayHi: View.OnClickListener = object: View.OnClickListener {
        override fun onClick(v: View?) {
            dismiss()
            ChatActivity.start(this@MatchDialog.context, foreignUser)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A round value of 2 or more selects dialog_match and its views. A value of 1, 0 or a
        // negative one falls through to dialog_match_legacy.
        if (viewSettings.round > 1) {
            setContentView(Layouts.dialog_match)
            ivUserForeign.bindUser(foreignUser)
            ivUserMine.bindUser(myUser)
            // Insert the matched user's name into the template text
            tvCongratulations.text = context.getString(Strings.match_congratulations).replace(context.getString(Strings.username_placeholder), foreignUser.username)
            btnContinueChat.setOnClickListener(onContinue)
        } else {
            setContentView(Layouts.dialog_match_legacy)
            ivUserForeignLegacy.bindUser(foreignUser)
            ivUserMineLegacy.bindUser(myUser)
            // Same substitution as the other branch. String.replace swaps every occurrence of the
            // placeholder text in the template for foreignUser.username.
            tvCongratulationsLegacy.text = context.getString(Strings.match_congratulations).replace(context.getString(Strings.username_placeholder), foreignUser.username)
            btnSayHiLegacy.setOnClickListener(onSayHi)
        }
    }
}
