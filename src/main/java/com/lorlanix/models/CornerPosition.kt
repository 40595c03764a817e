/*
 * Four corners, each serialized as its lowercase raw value, with derived top and left flags, an
 * uppercase label and the fixture name of the matching corner tile.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CornerPosition(val rawValue: String) {
    @SerialName("tl") TL("tl"),
    @SerialName("tr") TR("tr"),
    @SerialName("bl") BL("bl"),
    @SerialName("br") BR("br");

    /**
     * Only TL and TR are top, and only TL and BL are left, so BR is neither.
     */
    val isTop: Boolean get() = this == TL || this == TR
    val isLeft: Boolean get() = this == TL || this == BL

    val label: String get() = when (this) {
        TL -> "TL"; TR -> "TR"; BL -> "BL"; BR -> "BR"
    }

    val fixtureName: String get() = when (this) {
        TL -> "ROE GP 2.6mm LED Round Corner Tile (TL)"
        TR -> "ROE GP 2.6mm LED Round Corner Tile (TR)"
        BL -> "ROE GP 2.6mm LED Round Corner Tile (BL)"
        BR -> "ROE GP 2.6mm LED Round Corner Tile (BR)"
    }
}
