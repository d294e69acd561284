/*
 * Holds one rendition rule: a RenditionType, a boolean flag, and the action exposed through
 * getAction.
 */
package app.giphy

import com.giphy.sdk.core.models.enums.RenditionType

class RenditionStep(private val type: RenditionType, private val flag: Boolean, private val actionIfLoaded: RenditionAction) {
    fun getType(): RenditionType = type

    fun getAction(): RenditionAction = actionIfLoaded
}
