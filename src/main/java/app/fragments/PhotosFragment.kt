/*
 * Shows a user's photos as tiles plus an add button and, when editing, lets a tile or the button
 * pick an image for that slot. bindUser creates one UserImageHelper, gives it the crop launcher
 * and the user, then rebuilds the tiles. Picker, permission and crop results are forwarded to that
 * helper. A changed slot triggers a rebind followed by saving the whole image list.
 */
package app.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.cards.UserImageHelper
import app.repo.UserRepository
import app.repo.ResultCallback
import app.dialogs.DialogUtils
import app.picker.PickerHelper
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.widgets.NetworkImage
import com.canhub.cropper.CropImageContract

class PhotosFragment : BaseUserFragment() {
    /**
     * Built on the first bindUser that has an activity; until then every forwarding call is a
     * no-op.
     */
    private var imageHelper: UserImageHelper? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(app.resids.AppResources.LayoutIds.fragmentPhotos, container, false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        imageHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private val mainImage get() = requireView().findViewById<ImageView>(app.resids.AppResources.ViewIds.addPhotoButton)
    private val photoContainer get() = requireView().findViewById<LinearLayout>(app.resids.AppResources.ViewIds.photoContainer)

    /**
     * A cancelled or failed crop leaves the helper's image unchanged.
     */
    private val cropLauncher = registerForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            imageHelper?.setImageUri(result.uriContent)
        }
    }

    override fun bindUser(editable: Boolean, user: User) {
        activity?.let { activityContext ->
            if (imageHelper == null) {
                // Created once; later binds reuse it and only update its user.
                imageHelper = UserImageHelper(activityContext, object : UserImageHelper.ImageChangeListener {
                    override fun onImageChanged(index: Int) {
                        bindUser(editable, user)
                        saveImages()
                    }
                }).apply {
                    setCropLauncher(cropLauncher)
                }
            }
            imageHelper?.setUser(user)

            // Adding is capped at five photos: with 3 images the button shows and targets slot 3,
            // appending a new photo; with 5 images it is hidden.
            if (editable && user.images.size < 5) {
                mainImage.visibility = View.VISIBLE
                mainImage.setOnClickListener {
                    imageHelper?.selectImageSlot(user.images.size)
                }
            } else {
                mainImage.visibility = View.GONE
            }

            // Counts down so indices stay valid while removing, and keeps only the first child so
            // rebinding does not duplicate tiles.
            for (i in photoContainer.childCount - 1 downTo 1) {
                photoContainer.removeView(photoContainer.getChildAt(i))
            }

            user.images.forEachIndexed { index, img ->
                addPhoto(index, img, editable)
            }
        }
    }

    private fun addPhoto(index: Int, url: String, editable: Boolean) {
        val itemView = LayoutInflater
            .from(context)
            .inflate(app.resids.AppResources.LayoutIds.itemPhoto, null, false)
        itemView.findViewById<NetworkImage>(app.resids.AppResources.ViewIds.photoImage)
            .setImageUrl(url)

        if (editable) {
            itemView.setOnClickListener {
                imageHelper?.selectImageSlot(index)
            }
        }

        photoContainer.addView(itemView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only camera and gallery request codes go to the helper; any other code falls through to
        // the default handling.
        if (requestCode == PickerHelper.CAMERA_REQUEST || requestCode == PickerHelper.GALLERY_REQUEST) {
            imageHelper?.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Sends the full image list of the user property, not just the changed slot; it is skipped
     * when detached or when no user is set.
     */
    private fun saveImages() {
        val activityContext = context
        if (activityContext != null) {
            user?.let { user ->
                UserRepository(activityContext).saveImages(user.images, ImageSaveCallback(activityContext))
            }
        }
    }

    /**
     * Success is ignored; error codes show a generic alert and exceptions show a request-error
     * dialog, on the context captured at save time.
     */
    class ImageSaveCallback(private val context: Context) : ResultCallback<List<String>>() {
        override fun onReceive(receivedValue: List<String>) {
            // NOOP
        }

        override fun onErrors(errors: List<Int>) {
            DialogUtils.DialogFactory.showAlertDialog(context)
        }

        override fun onException(exception: Exception?) {
            DialogUtils.DialogFactory.showRequestError(context, exception)
        }
    }
}
