/*
 * Copies a Reader into a Writer through a reusable buffer, and reads a whole Reader into a String.
 * Neither function closes the streams.
 */
package app.io

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copyTo(out: Writer, bufferSize: Int = 8192): Long {
    val buffer = CharArray(bufferSize)
    var bytesCopied: Long = 0

    var bytes = read(buffer)
    // read returns -1 at end of stream, which ends the loop; the sum of the chunk lengths is
    // returned.
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

fun Reader.readText(): String =
    StringWriter().apply { copyTo(this) }.toString()
