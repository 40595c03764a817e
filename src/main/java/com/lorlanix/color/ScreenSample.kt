package com.lorlanix.color

import kotlinx.serialization.Serializable

/**
 * One measured screen: CIE xyY readings for its red, green, blue and white.
 */
@Serializable
data class ScreenSample(
    val screenId: String,
    val screenName: String,
    val processorKey: String,
    val red: XyYData,
    val green: XyYData,
    val blue: XyYData,
    val white: XyYData,
    val declaredBatch: String? = null,
)
