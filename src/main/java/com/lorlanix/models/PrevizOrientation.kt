/*
 * Lists the previz orientations; serialization uses the @SerialName strings, while rawValue keeps
 * a separate text form for each constant.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrevizOrientation(val rawValue: String) {
    @SerialName("Upright") UPRIGHT("Upright"),
    /**
     * The serialized name "AngledLeft" has no space, but rawValue "Angled Left" does, so the two
     * strings are not interchangeable when parsing.
     */
    @SerialName("AngledLeft") ANGLED_LEFT("Angled Left"),
    @SerialName("AngledRight") ANGLED_RIGHT("Angled Right"),
    @SerialName("Floor") FLOOR("Floor"),
    @SerialName("Ceiling") CEILING("Ceiling"),
}
