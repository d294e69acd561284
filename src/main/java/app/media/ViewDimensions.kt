/*
 * Holds a view's size, position in its window and the window's size, each possibly null.
 */
package app.media

data class ViewDimensions(
    val width: Int?,
    val height: Int?,
    val locationInWindowX: Int?,
    val locationInWindowY: Int?,
    val windowSizeWidth: Int?,
    val windowSizeHeight: Int?
) {

    companion object
}
