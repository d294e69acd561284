/*
 * Builds a profile card with one row per AboutMeType, each row holding an icon, a title and a
 * value. Construction fills every row with a placeholder value and, when clickable, attaches a tap
 * handler; bind() stores the user and fills the values from that user's profile. Tapping a row
 * opens AboutMeSelectDialog preloaded with the row's current keys. The chosen keys are written
 * back into the profile, the row is redrawn and the listener is told. Taps made before bind() do
 * nothing because user is still null.
 */
package app.cards

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.fragments.AboutMeSelectDialog
import app.fragments.InputDialogListener
import app.resids.StringIds2
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.AboutMeType
import com.alvira.datingapp.views.ChatActivity
import com.google.android.material.button.MaterialButton

/**
 * clickable is read only during init, so changing it afterwards neither adds nor removes row click
 * handlers.
 */
class AboutMeSection (private val context:Context, private val rootView: View, private var clickable:Boolean, val listener: ProfileUpdateListener?) {

  /**
   * Null until bind(). Both onItemClick and refreshItem skip their work while it is null.
   */
  private var user:User? = null

  init {
    for (item in AboutMeType.values()) {
      bindItem(item)
    }
  }

  private fun findItemView (item:AboutMeType):View {
    // The when has no else branch and covers every enum constant, so a new AboutMeType will not
    // compile until it gets a view id here.
    val viewId = when (item) {
      AboutMeType.GENDER -> ViewIds.aboutMeGender
      AboutMeType.INTERESTS -> ViewIds.aboutMeInterests
      AboutMeType.HEIGHT -> ViewIds.aboutMeHeight
      AboutMeType.FIGURE -> ViewIds.aboutMeFigure
      AboutMeType.CHILDREN -> ViewIds.aboutMeChildren
      AboutMeType.SMOKING -> ViewIds.aboutMeSmoking
      AboutMeType.ALCOHOL -> ViewIds.aboutMeAlcohol
      AboutMeType.QUALIFICATION -> ViewIds.aboutMeQualification
      AboutMeType.OCCUPATION -> ViewIds.aboutMeOccupation
      AboutMeType.LANGUAGES -> ViewIds.aboutMeLanguages
    }
    return rootView.findViewById(viewId)
  }

  private fun bindItem (item:AboutMeType) {
    val view = findItemView(item)
    val imageView = view.findViewById<ImageView>(ViewIds.aboutMeItemIcon)
    val titleView = view.findViewById<TextView>(ViewIds.aboutMeItemTitle)
    val valueView = view.findViewById<TextView>(ViewIds.aboutMeItemValue)
    imageView.setImageResource(item.iconResId)
    titleView.text = item.getTitle(context)
    // Placeholder text that stays until bind() calls refreshItem for this row.
    valueView.text = context.getString(StringIds2.aboutMeNoValue)
    if (clickable) {
      view.setOnClickListener { onItemClick(item ,it) }
    } else {
      // Rows that are not clickable get no listener, and their edit icon is hidden.
      view.findViewById<ImageView>(ViewIds.aboutMeItemEditIcon).visibility = View.GONE
    }
  }

  private fun onItemClick (item:AboutMeType , view: View) {
    user?.profile?.let {
      val dialog = AboutMeSelectDialog(context, item, item.getKeysFromProfile(it), object : InputDialogListener {
        override fun onTypeSelected(type:AboutMeType, selectedKeys: ArrayList<String>) {
          // Writes the keys into the same profile object held by user, so the refreshItem call
          // that follows reads the new values, and the listener receives that modified profile.
          type.setToProfile(it,selectedKeys)
          refreshItem(type)
          listener?.onProfileUpdated(it)
        }
        override fun onInputSubmitted(firstInput: String , secondInput: String) {}
      })
      dialog.show()
    }

  }

  private fun refreshItem (item:AboutMeType) {
    user?.profile?.let {
      val view = findItemView(item)
      // Values are joined with ", ", so ["A","B"] shows as "A, B". An empty list joins to "",
      // which is blank and brings back the placeholder.
      val values = item.getValuesFromProfile(context,it).joinToString(", ")
      val valueView = view.findViewById<TextView>(ViewIds.aboutMeItemValue)
      valueView.text = if (values.isBlank()) context.getString(StringIds2.aboutMeNoValue) else values
    }
  }

  private fun onChatClick (user: User, view: View) {
    ChatActivity.start(context,user)
  }

  /**
   * allowEdit true hides the chat button; false shows it and points it at this user.
   */
  fun bind (user: User,allowEdit:Boolean) {
    this.user=user
    for (item in AboutMeType.values()) {
      refreshItem(item)
    }
    if (!allowEdit) {
      val button = rootView.findViewById<MaterialButton>(ViewIds.aboutMeChatButton)
      // The listener captures the user passed to this call, so each rebind replaces it with the
      // newest user.
      button.setOnClickListener { onChatClick(user , it) }
    }
    rootView.findViewById<View>(ViewIds.aboutMeChatButton).visibility = if (allowEdit) View.GONE else View.VISIBLE
  }
}
