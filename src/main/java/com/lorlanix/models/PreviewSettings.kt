package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Preview state: whether the preview is on, which image it shows, how it is
 * fitted, the source size, spanning and pan.
 *
 * Every field has a default, so decoding a document that lacks some of them
 * yields preview off, SMPTE bars and center fit.
 */
@Serializable
data class PreviewSettings(
    val on: Boolean = false,
    val imageId: String = DEFAULT_PREVIEW_IMAGE_ID,
    val mode: PreviewFitMode = PreviewFitMode.CENTER,
    val srcW: Int = 0,
    val srcH: Int = 0,
    val spanAll: Boolean = false,
    /** Pan offsets of the preview image. */
    val panX: Double = 0.0,
    val panY: Double = 0.0
) {
    /** True when every field equals its default value. */
    fun isDefault(): Boolean = this == DEFAULT

    /**
     * DEFAULT is a fresh PreviewSettings() built from the same constructor defaults, so isDefault
     * stays correct when a field or default changes, and a decoded document missing every field
     * compares equal to it.
     */
    companion object {
        val DEFAULT: PreviewSettings = PreviewSettings()
    }
}
