/*
 * Holds ready-made RenditionStep rule lists for Giphy renditions. The fixed lists are single
 * shared instances, while rulesFor builds a fresh two-step list on each call.
 */
package app.giphy

import com.giphy.sdk.core.models.enums.RenditionType

object RenditionPresets {

    private val FIXED_WIDTH_TERMINATE = arrayListOf(
        RenditionStep(RenditionType.fixedWidth, false, RenditionAction.TERMINATE),
    )

    private val FIXED_HEIGHT_TERMINATE = arrayListOf(
        RenditionStep(RenditionType.fixedHeight, false, RenditionAction.TERMINATE),
    )

    private val FIXED_WIDTH_NEXT_ORIGINAL = arrayListOf(
        RenditionStep(RenditionType.fixedWidth, false, RenditionAction.NEXT),
        RenditionStep(RenditionType.original, false, RenditionAction.TERMINATE),
    )

    private val SMALL_WIDTH_TERMINATE = arrayListOf(
        RenditionStep(RenditionType.fixedWidthSmall, false, RenditionAction.TERMINATE),
    )

    /**
     * Returns the shared list itself rather than a copy, so changes made by any caller are seen by
     * every later caller.
     */
    fun getFixedWidthRules(): ArrayList<RenditionStep> = FIXED_WIDTH_TERMINATE

    fun getSmallWidthRules(): ArrayList<RenditionStep> = SMALL_WIDTH_TERMINATE

    /**
     * For example, rulesFor(RenditionType.original) yields the same steps as
     * FIXED_WIDTH_NEXT_ORIGINAL, but as a new list.
     */
    fun rulesFor(targetRendition: RenditionType): List<RenditionStep> = arrayListOf(
        RenditionStep(RenditionType.fixedWidth, false, RenditionAction.NEXT),
        RenditionStep(targetRendition, false, RenditionAction.TERMINATE),
    )
}
