/*
 * Uploads profile images in one POST, naming them file1, file2 and so on in list order;
 * addImageParam sends URLs as text and local paths as JPEG files.
 */
package com.alvira.datingapp.network.request

import android.content.Context
import com.alvira.datingapp.network.response.handler.UserImageResponseHandler

class SaveImagesReq(context: Context, images: ArrayList<String>) :
    BaseRequest<List<String>>(context, "POST", "/user/saveProfileImage", UserImageResponseHandler()) {

    init {
        for (i in 0 until images.size) {
            // Empty entries are skipped but still use their number, e.g. ["a", "", "b"] gives
            // file1 and file3.
            addImageParam("file" + (i + 1), images[i])
        }
    }

}
