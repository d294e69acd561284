/*
 * Receives what PickerHelper.handleResult produced: the cached image file, or the exception.
 */
package app.picker

import java.io.File

interface PickerCallback {
    fun onImageFile(imageFile: File?, source: PickerHelper.Source?, requestCode: Int)
    fun onError(error: Exception?, source: PickerHelper.Source?, requestCode: Int)
}
