package app.picker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException

/**
 * Starts the camera or the gallery for an image and hands the picked image back as a file in the
 * cache. The camera writes through the app's FileProvider ("<package>.fileprovider", cache path
 * "picker/"). The type is the caller's own tag for the pick.
 */
abstract class PickerHelper {
    enum class Source { CAMERA, GALLERY }

    companion object {
        const val CAMERA_REQUEST = 7457
        const val GALLERY_REQUEST = 7460

        private fun pickerFile(context: Context, name: String): File {
            val dir = File(context.cacheDir, "picker")
            dir.mkdirs()
            return File(dir, name)
        }

        fun openCamera(activity: Activity, title: String, type: Int) {
            val file = pickerFile(activity, "camera.jpg")
            // An earlier photo must not pass for this one if the camera writes nothing.
            file.delete()
            val output = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            activity.startActivityForResult(Intent.createChooser(intent, title), CAMERA_REQUEST)
        }

        fun openGallery(activity: Activity, type: Int) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            activity.startActivityForResult(intent, GALLERY_REQUEST)
        }

        /**
         * A gallery image is copied into the cache first; a missing image reaches onError.
         */
        fun handleResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, callback: PickerCallback) {
            val source = if (requestCode == CAMERA_REQUEST) Source.CAMERA else if (requestCode == GALLERY_REQUEST) Source.GALLERY else return
            try {
                val file: File
                if (source == Source.CAMERA) {
                    file = pickerFile(activity, "camera.jpg")
                } else {
                    val uri = data?.data ?: throw FileNotFoundException("No image picked")
                    file = pickerFile(activity, "gallery.jpg")
                    val input = activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
                    input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
                }
                if (!file.exists()) {
                    throw FileNotFoundException(file.path)
                }
                callback.onImageFile(file, source, requestCode)
            } catch (e: Exception) {
                callback.onError(e, source, requestCode)
            }
        }
    }
}
