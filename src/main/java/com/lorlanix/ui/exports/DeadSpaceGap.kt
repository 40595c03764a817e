package com.lorlanix.ui.exports

/**
 * Dead space between two modules in a product group.
 *
 * @param fromId / toId Ids of the modules on either side of the gap; fromId is "raster_top" for a gap above a module.
 * @param gapPx Width (horizontal) or height (vertical) of the gap in pixels.
 * @param pitchMM Panel pitch of the modules (mm/px).
 * @param isHorizontal true = gap between side-by-side modules; false = above/below.
 */
data class DeadSpaceGap(
    val fromId: String,
    val toId: String,
    val fromName: String,
    val toName: String,
    val gapPx: Int,
    val pitchMM: Double,
    val isHorizontal: Boolean
) {
    /**
     * Example: 12 px at 2.5 mm pitch gives 30 mm, about 1.18 in.
     */
    val physMM get() = gapPx * pitchMM
    /**
     * 25.4 mm per inch.
     */
    val physIn get() = physMM / 25.4
}
