package app.dialogs

import java.security.MessageDigest

abstract class Md5Utils {
    companion object {
        /**
         * The MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. "" gives
         * "d41d8cd98f00b204e9800998ecf8427e".
         */
        fun encryptMd5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        fun hash(text: String) = encryptMd5(text)
    }
}
