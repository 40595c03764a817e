package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Position of a ROE GP 2.6mm LED BIG Triangle Tile.
 */
@Serializable
enum class BigTrianglePosition(val rawValue: String) {
    /**
     * The SerialName and the rawValue carry the same string, so the serialized form and rawValue
     * always agree; change both together.
     */
    @SerialName("tl") TL("tl"),
    @SerialName("tr") TR("tr"),
    @SerialName("bl") BL("bl"),
    @SerialName("br") BR("br");

    /** True for the top positions (TL, TR). */
    val isTop: Boolean get() = this == TL || this == TR

    /** True for the left positions (TL, BL). */
    val isLeft: Boolean get() = this == TL || this == BL

    /** Short display label. */
    val label: String get() = when (this) {
        TL -> "TL"; TR -> "TR"; BL -> "BL"; BR -> "BR"
    }

    /** Full fixture name for this position. */
    val fixtureName: String get() = when (this) {
        // Each name is the base fixture name with the short label in parentheses.
        TL -> "ROE GP 2.6mm LED BIG Triangle Tile (TL)"
        TR -> "ROE GP 2.6mm LED BIG Triangle Tile (TR)"
        BL -> "ROE GP 2.6mm LED BIG Triangle Tile (BL)"
        BR -> "ROE GP 2.6mm LED BIG Triangle Tile (BR)"
    }
}
