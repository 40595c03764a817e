/*
 * Lists the selectable bit depths, each serialized as its display string, and derives from each
 * constant its bit count and whether it is a ULL variant.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class BitDepth(val rawValue: String) {
    @SerialName("8 bit") BIT8("8 bit"),
    @SerialName("10 bit (default)") BIT10("10 bit (default)"),
    @SerialName("12 bit") BIT12("12 bit"),
    @SerialName("8 bpc ULL") BIT8_ULL("8 bpc ULL"),
    @SerialName("10 bpc ULL") BIT10_ULL("10 bpc ULL"),
    @SerialName("12 bpc ULL") BIT12_ULL("12 bpc ULL");

    /**
     * Each ULL constant gives the same count as its plain twin, so BIT10_ULL and BIT10 both give
     * 10.
     */
    val bits: Int get() = when (this) {
        BIT8, BIT8_ULL -> 8
        BIT10, BIT10_ULL -> 10
        BIT12, BIT12_ULL -> 12
    }

    val isULL: Boolean get() = when (this) {
        BIT8_ULL, BIT10_ULL, BIT12_ULL -> true
        else -> false
    }
}
