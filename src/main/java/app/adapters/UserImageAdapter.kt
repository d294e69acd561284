/*
 * Shows a user's photos as pages, with the first page bound from the user object itself and later
 * pages bound from image URLs. There is always at least one page, so a user without images, or no
 * user at all, still shows a single page. setUser redraws only when the user or the image list has
 * changed.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage
import kotlin.math.max
import app.resids.LayoutIds
import app.resids.ViewIds

class UserImageAdapter(private val context: Context) :
    RecyclerView.Adapter<UserImageAdapter.ImageViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    private var user: User? = null

    // Skips the update while the same user keeps the same images.
    fun setUser(user: User) {
        // Redraws when no user has been set yet, the stored user has no images, the id differs or
        // the image list differs.
        if (this.user?.images != null &&
            this.user!!.id == user.id &&
            this.user!!.images == user.images
        ) {
            return
        }
        this.user = user
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = inflater.inflate(LayoutIds.itemUserImage, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // Position 0, and any position past the images list, binds from the user instead of a URL.
        // For a user with 3 images, position 0 binds the user and positions 1 and 2 bind images[1]
        // and images[2].
        if (position > 0 &&
            user != null &&
            position < user!!.images.size) {
            holder.bindUrl(user!!.images[position])
        } else {
            holder.bindUser(user)
        }
    }

    override fun getItemCount(): Int {
        // Counts the user's images, or 1 when there is no user or no images list, and never less
        // than 1. For a user with an empty list, the count is 1.
        return max(if (user != null && user!!.images != null) user!!.images!!.size else 1, 1)
    }

    class ImageViewHolder(private val root: View) : RecyclerView.ViewHolder(
        root
    ) {

        private val imageView: NetworkImage = itemView.findViewById(ViewIds.userImage)

        fun bindUrl(url: String) {
            imageView.setImageUrl(url)
        }

        fun bindUser(user: User?) {
            imageView.bindUser(user)
        }
    }
}
