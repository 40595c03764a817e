/*
 * Names the four framing modes that placePreview switches on, each carrying a display label and a
 * one-line description.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized by the lowercase SerialName strings rather than by the constant names.
 */
@Serializable
enum class PreviewFitMode(val label: String, val blurb: String) {
    @SerialName("center") CENTER("Centered 1:1", "One image pixel per raster pixel, centered, no scaling."),
    @SerialName("fit") FIT("Fit", "Scaled to fit entirely inside the raster, aspect kept (black bars)."),
    @SerialName("crop") CROP("Crop", "Scaled to fill the raster, aspect kept, the overflow is cropped."),
    @SerialName("stretch") STRETCH("Stretch", "Stretched to fill the raster exactly, aspect is distorted."),
}
