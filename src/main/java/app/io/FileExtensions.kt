/*
 * Deletes a file tree children first and keeps going after failures.
 */
package app.io

import java.io.File

fun File.deleteRecursively(): Boolean {
    var allDeleted = true
    for (f in walkBottomUp()) {
        // delete() runs before allDeleted is read, so one failure does not stop later entries. The
        // result is true only if each entry was deleted or is already gone.
        allDeleted = (f.delete() || !f.exists()) && allDeleted
    }

    return allDeleted
}
