/*
 * Encodes eight wiring layouts as pairs of a start corner and a column- or row-major order,
 * serialized under their rawValue strings. The three flags split a mode back into its parts.
 * horizontalMirror swaps only the left/right side, keeping the top/bottom side and the order.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Starting corner and column- or row-major order of the wiring.
 */
@Serializable
enum class WiringRoutingMode(val rawValue: String) {
    @SerialName("brColMajor") BR_COL_MAJOR("brColMajor"),
    @SerialName("blColMajor") BL_COL_MAJOR("blColMajor"),
    @SerialName("trColMajor") TR_COL_MAJOR("trColMajor"),
    @SerialName("tlColMajor") TL_COL_MAJOR("tlColMajor"),
    @SerialName("brRowMajor") BR_ROW_MAJOR("brRowMajor"),
    @SerialName("blRowMajor") BL_ROW_MAJOR("blRowMajor"),
    @SerialName("trRowMajor") TR_ROW_MAJOR("trRowMajor"),
    @SerialName("tlRowMajor") TL_ROW_MAJOR("tlRowMajor");

    val isColumnMajor: Boolean
        get() = when (this) {
            BR_COL_MAJOR, BL_COL_MAJOR, TR_COL_MAJOR, TL_COL_MAJOR -> true
            else -> false
        }

    val startLeft: Boolean
        get() = when (this) {
            BL_COL_MAJOR, TL_COL_MAJOR, BL_ROW_MAJOR, TL_ROW_MAJOR -> true
            else -> false
        }

    /**
     * Only the four TL and TR modes are true; every mode starting with B falls to else.
     */
    val startTop: Boolean
        get() = when (this) {
            TR_COL_MAJOR, TL_COL_MAJOR, TL_ROW_MAJOR, TR_ROW_MAJOR -> true
            else -> false
        }

    /** Left/right mirror of this mode. */
    val horizontalMirror: WiringRoutingMode
        get() = when (this) {
            // This when has no else branch, so it must name every constant; adding a mode stops
            // compilation until a mirror is given here, and applying the mirror twice returns the
            // starting mode.
            BR_COL_MAJOR -> BL_COL_MAJOR
            BL_COL_MAJOR -> BR_COL_MAJOR
            TR_COL_MAJOR -> TL_COL_MAJOR
            TL_COL_MAJOR -> TR_COL_MAJOR
            BL_ROW_MAJOR -> BR_ROW_MAJOR
            TL_ROW_MAJOR -> TR_ROW_MAJOR
            TR_ROW_MAJOR -> TL_ROW_MAJOR
            BR_ROW_MAJOR -> BL_ROW_MAJOR
        }
}
