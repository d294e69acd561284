// Stand-in for the Giphy SDK's RenditionType (com.giphy.sdk.core.models.enums): the renditions
// the app names.
package com.giphy.sdk.core.models.enums

enum class RenditionType { original, fixedWidth, fixedHeight, fixedWidthSmall }
