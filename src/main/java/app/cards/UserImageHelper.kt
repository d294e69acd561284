/*
 * Keeps a user's list of image paths in sync with the slots the user taps. selectImageSlot stores
 * the slot in selectedIndex. For a slot that already has an image it opens an options dialog; for
 * an empty slot it starts the camera permission flow. A picked image then passes through
 * onActivityResult, launchCrop and the crop launcher, and setImageUri writes the cropped path into
 * the chosen slot. Every step reads selectedIndex and the user, so setUser and selectImageSlot
 * must come first. The listener is told after each add, replace, swap or removal.
 */
package app.cards

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.dialogs.DialogUtils
import app.permissions.Permission
import app.permissions.PermissionHelper
import app.picker.PickerCallback
import app.picker.PickerHelper
import app.resids.ColorResources
import app.resids.StringIds2
import androidx.activity.result.ActivityResultLauncher
import com.alvira.datingapp.storage.model.User
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import java.io.File

/**
 * Handles picking, cropping, reordering and removing the images of the user set via [setUser].
 * Every change is reported to the listener with the selected index.
 *
 * [setCropLauncher] has to be called from the Activity's onCreate.
 */
class UserImageHelper(val activity: Activity,
                      private val listener: ImageChangeListener) {

    /**
     * Receives the slot index that was changed.
     */
    interface ImageChangeListener {
        fun onImageChanged(selectedIndex: Int)
    }

    /**
     * Permission results reach this helper only through onRequestPermissionsResult, which the
     * activity must forward.
     */
    private var permissionHelper: PermissionHelper = PermissionHelper(activity)
    /**
     * Stays null until setCropLauncher is called. While it is null, launchCrop logs an error and
     * does nothing.
     */
    private var cropLauncher: ActivityResultLauncher<CropImageContractOptions>? = null
    /**
     * Any method that reads user before setUser throws UninitializedPropertyAccessException.
     */
    private lateinit var user: User
    /**
     * Holds -1 until a slot is chosen. Later steps reuse it as the target slot.
     */
    private var selectedIndex: Int = -1

    /**
     * With 3 images, index 2 opens the options dialog, and index 3 or higher goes straight to the
     * camera permission request.
     */
    fun selectImageSlot(index: Int) {
        selectedIndex = index
        if (user.images.size > index) {
            showImageSourceDialog()
        } else {
            requestCameraPermission()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are dropped before PickerHelper sees them.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        PickerHelper.handleResult(
            requestCode,
            resultCode,
            data,
            activity,
            object : PickerCallback {
                override fun onImageFile(imageFile: File?, source: PickerHelper.Source?, requestCode: Int) {
                    if (imageFile != null) {
                        launchCrop(Uri.fromFile(imageFile))
                    }
                }

                override fun onError(error: Exception?, source: PickerHelper.Source?, requestCode: Int) {
                    if (!activity.isFinishing) {
                        // The isFinishing check stops a dialog from opening on an activity that is
                        // closing.
                        DialogUtils.DialogFactory.showAlertDialog(activity)
                    }
                }
            })
    }

    fun setImageUri(imageUri: Uri?) {
        imageUri ?: return
        // Only the URI's path is kept and "file:" is put in front of it. Any other scheme or query
        // is dropped.
        val path = "file:" + imageUri.path
        // For an index at or past the end, the path is appended, so it lands at position
        // images.size and not at selectedIndex.
        if (user.images.size <= selectedIndex) {
            user.images.add(path)
        } else {
            user.images[selectedIndex] = path
        }
        listener.onImageChanged(selectedIndex)
    }

    fun onRequestPermissionsResult(requestCode: Int,
                                   permissions: Array<String>,
                                   grantResults: IntArray) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setCropLauncher(launcher: ActivityResultLauncher<CropImageContractOptions>?) {
        cropLauncher = launcher
    }

    fun setUser(user: User) {
        this.user = user
    }

    private fun makePrimary() {
        // Index 0 is already primary and is left alone. Otherwise the two entries swap: [a, b, c]
        // with index 2 becomes [c, b, a].
        if (selectedIndex > 0) {
            val selected = user.images[0]
            user.images[0] = user.images[selectedIndex]
            user.images[selectedIndex] = selected
            listener.onImageChanged(selectedIndex)
        }
    }

    private fun removeImage() {
        // Later images shift down one place. This is reached only from the options dialog, which
        // opens only for an index inside the list.
        user.images.removeAt(selectedIndex)
        listener.onImageChanged(selectedIndex)
    }

    private fun launchCrop(uri: Uri) {
        // The local copy lets the null check smart-cast the mutable property.
        val launcher = cropLauncher
        if (launcher == null) {
            Log.e("UserImageHelper", "cropLauncher not set — call setCropLauncher() from your Activity's onCreate")
            return
        }
        val title = activity.getString(StringIds2.cropImageTitle)
        val toolbarColor = activity.resources.getColor(ColorResources.cropBackground)
        val backButtonColor = activity.resources.getColor(ColorResources.cropForeground)
        val tintColor = activity.resources.getColor(ColorResources.cropForeground)
        val backgroundColor = activity.resources.getColor(ColorResources.cropBackground)
        val menuIconColor = activity.resources.getColor(ColorResources.cropMenuIcon)
        // Forces a square crop and resizes the output to fit inside 1024x1024, written to a file of
        // its own in the cache (setImageUri stores its path).
        val options = CropImageOptions(
            customOutputUri = Uri.fromFile(File.createTempFile("cropped", ".jpg", activity.cacheDir)),
            fixAspectRatio = true,
            aspectRatioX = 1,
            aspectRatioY = 1,
            activityTitle = title,
            activityMenuIconColor = menuIconColor,
            outputRequestWidth = 1024,
            outputRequestHeight = 1024,
            outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE,
            activityBackgroundColor = backgroundColor,
            toolbarColor = toolbarColor,
            toolbarBackButtonColor = backButtonColor,
            toolbarTintColor = tintColor
        )
        // The cropped result goes to whatever callback was registered with the launcher. That
        // callback is expected to end in setImageUri.
        launcher.launch(CropImageContractOptions(uri, options))
    }

    private fun requestCameraPermission() {
        permissionHelper.request(Permission.CAMERA, object : PermissionHelper.Callback {
            // The camera when it is allowed, else the gallery when that is.
            override fun onPermissionGranted(permission: Permission) {
                openPicker(fromCamera = true)
            }

            override fun onPermissionDenied(permission: Permission) {
                if (permissionHelper.hasPermission(Permission.GALLERY)) {
                    openPicker(fromCamera = false)
                }
            }
        })
    }

    private fun showImageSourceDialog() {
        val remove = activity.getString(StringIds2.deleteImage)
        val chooseNew = activity.getString(StringIds2.chooseNewImage)
        val makePrimary = activity.getString(StringIds2.makePrimaryImage)
        // Options are matched later by their text. "Make primary" is offered only for slots after
        // the first.
        val options = arrayListOf(remove, chooseNew)
        if (selectedIndex > 0) {
            options.add(makePrimary)
        }
        if (!activity.isFinishing) {
            DialogUtils.DialogFactory.showChoiceDialog(
                activity,
                activity.getString(StringIds2.chooseImage),
                options,
                object : DialogUtils.DialogFactory.ItemPickListener {
                    override fun onItemPicked(button: String) {
                        // Picking the choose-new option, or any text other than remove or make
                        // primary, falls to the else branch and restarts the camera permission
                        // flow.
                        when (button) {
                            remove -> removeImage()
                            // The qualified call is needed because the local string makePrimary
                            // shadows the method name.
                            makePrimary -> this@UserImageHelper.makePrimary()
                            else -> requestCameraPermission()
                        }
                    }
                })
        }
    }

    private fun openPicker(fromCamera: Boolean) {
        // Both pickers use request code 0. Any exception thrown while opening them is logged and
        // swallowed, so the user sees nothing happen.
        try {
            if (fromCamera) {
                PickerHelper.openCamera(activity, activity.getString(StringIds2.chooseImage), 0)
            } else {
                PickerHelper.openGallery(activity, 0)
            }
        } catch (e: Exception) {
            Log.e("UserImageHelper", "Cannot choose image: $e")
        }
    }
}
