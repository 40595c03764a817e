/*
 * Lists the four triangle corners, each serialized by its lowercase raw value. Each one gives its
 * top or left side, a short label and a fixture name.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TrianglePosition(val rawValue: String) {
    @SerialName("tl") TL("tl"),
    @SerialName("tr") TR("tr"),
    @SerialName("bl") BL("bl"),
    @SerialName("br") BR("br");

    /**
     * TileEdit passes isLeft and isTop to cornerOff; BL, for example, is left but not top.
     */
    val isTop: Boolean get() = this == TL || this == TR
    val isLeft: Boolean get() = this == TL || this == BL
    val label: String get() = when (this) {
        TL -> "TL"; TR -> "TR"; BL -> "BL"; BR -> "BR"
    }
    val fixtureName: String get() = when (this) {
        TL -> "ROE GP 2.6mm LED Triangle Tile (TL)"
        TR -> "ROE GP 2.6mm LED Triangle Tile (TR)"
        BL -> "ROE GP 2.6mm LED Triangle Tile (BL)"
        BR -> "ROE GP 2.6mm LED Triangle Tile (BR)"
    }
}
