/*
 * Describes one projector or display output: resolution, horizontal and vertical edge-blend
 * overlap in pixels, and display type, serialized with kotlinx, the resolution through a custom
 * serializer.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable data class ProjectorSpec(
    @Serializable(with = ProjectorResolutionSerializer::class)
    val resolution: ProjectorResolution = ProjectorResolution.HD_1080P,
    val blendOverlapPx: Int = 600,
    val blendOverlapVerticalPx: Int = 600,
    val displayType: DisplayType = DisplayType.PROJECTOR
) {
    val isBlended get() = displayType.isBlended
    /** True for the 3840- and 4096-wide resolutions. */
    val isFourK get() = resolution == ProjectorResolution.FOUR_K || resolution == ProjectorResolution.DCI_4K
    /**
     * Configured overlap counts only for blended display types: blendOverlapPx 600 on a
     * non-blended type yields 0.
     */
    val effectiveBlendOverlapPx get() = if (isBlended) blendOverlapPx else 0
    val effectiveBlendOverlapVerticalPx get() = if (isBlended) blendOverlapVerticalPx else 0
}
