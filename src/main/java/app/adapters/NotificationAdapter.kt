/*
 * Lists notifications, each with an image, a title, text and a time, and navigates to the
 * notification's target when a row is tapped. New pages are appended with addItems, which redraws
 * the whole list, while prependItem puts a single item on top with an insert animation. The holder
 * is a nested class, so it gets the context it needs for date formatting through bind.
 */
package app.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.storage.model.Notification
import com.alvira.datingapp.widgets.NetworkImage
import app.dialogs.DateFormatType
import app.dialogs.DateFormatter
import navigation.Navigator
import app.resids.LayoutIds
import app.resids.ViewIds

class NotificationAdapter(private val context: Context) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private val items = ArrayList<Notification>()

    fun addItems(items: List<Notification>) {
        // Appends to the existing items instead of replacing them, so calling it twice with the
        // same page shows those rows twice.
        this.items += items
        notifyDataSetChanged()
    }

    fun prependItem(item: Notification) {
        items.add(0, item)
        // Only position 0 is announced; rows already shown are treated as shifted down by one.
        notifyItemInserted(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = inflater.inflate(LayoutIds.itemNotification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // Passes the adapter's context because the nested holder has no link to the adapter.
        holder.bind(context, items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class NotificationViewHolder(v: View) : RecyclerView.ViewHolder(
        v
    ) {

        private val imageView: NetworkImage = itemView.findViewById(ViewIds.notificationImage)
        private val titleView: TextView = itemView.findViewById(ViewIds.notificationTitle)
        private val textView: TextView = itemView.findViewById(ViewIds.notificationText)
        private val timeView: TextView = itemView.findViewById(ViewIds.notificationTime)
        private var notification: Notification? = null

        init {
            itemView.setOnClickListener { openNotification(this, it) }
        }

        /**
         * The view parameter is unused; the target comes from the holder's stored notification.
         */
        private fun openNotification(
            holder: NotificationViewHolder,
            view: View?
        ) {
            if (holder.notification != null) {
                // Navigates to the notification's view, falling back to an empty string when
                // viewParam is null.
                Navigator.navigate(
                    holder.notification!!.view,
                    if (holder.notification!!.viewParam != null) holder.notification!!.viewParam else ""
                )
            }
        }

        /**
         * The noDate parameter defaults to false, and this adapter never passes it, so the time is
         * shown on every row.
         */
        fun bind(context: Context, notification: Notification, noDate: Boolean = false) {
            this.notification = notification
            // Picks FRONTEND_DATE_SHORT_WITH_TODAY when the timestamp is today and FRONTEND_TIME
            // otherwise.
            timeView.text = DateFormatter.format(
                context,
                notification.timestamp,
                if (DateFormatter.isToday(notification.timestamp)) DateFormatType.FRONTEND_DATE_SHORT_WITH_TODAY else DateFormatType.FRONTEND_TIME
            )
            timeView.visibility = if (noDate) View.GONE else View.VISIBLE
            imageView.setImageUrl(notification.image)
            titleView.text = notification.title
            // Hides the title when the notification has no title text, so the row is not left with
            // an empty line.
            titleView.visibility =
                if (TextUtils.isEmpty(titleView.text)) View.GONE else View.VISIBLE
            textView.text = notification.text
        }
    }
}
