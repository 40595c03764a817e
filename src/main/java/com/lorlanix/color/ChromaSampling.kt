/*
 * Lists chroma sampling schemes with display labels and flags which of them keep full chroma.
 */
package com.lorlanix.color

import kotlinx.serialization.Serializable

/** How the chroma was sampled. */
@Serializable
enum class ChromaSampling(val label: String) {
    RGB_444("RGB 4:4:4"),
    YCBCR_444("YCbCr 4:4:4"),
    YCBCR_422("YCbCr 4:2:2"),
    YCBCR_420("YCbCr 4:2:0"),
    UNKNOWN("Not recorded");

    /**
     * Only the two 4:4:4 schemes count as full chroma, so UNKNOWN returns false.
     */
    val isFullChroma get() = this == RGB_444 || this == YCBCR_444
}
