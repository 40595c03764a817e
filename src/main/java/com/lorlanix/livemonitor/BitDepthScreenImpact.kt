package com.lorlanix.livemonitor

/**
 * Per-screen processor count now versus at a new bit depth; [fits] tells whether the
 * new depth still needs no more processors than are in use now.
 */
data class BitDepthScreenImpact(
    val screenName: String,
    val processorsNow: Int,
    val processorsAtNewDepth: Int,
) {
    /**
     * Equal counts still fit, so 3 processors now and 3 at the new depth gives true.
     */
    val fits: Boolean get() = processorsAtNewDepth <= processorsNow
}
