/*
 * Defines the two fiber media types, each serialized as its raw label. Every derived string below
 * uses the single-mode text only for SINGLE_MODE.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fiber-optic cable media type, with its suffix, toggle label and cable name.
 */
@Serializable
enum class MXFiberType(val rawValue: String) {
    @SerialName("-S (Single Mode)") SINGLE_MODE("-S (Single Mode)"),
    @SerialName("-M (Multimode)")   MULTI_MODE("-M (Multimode)");

    /**
     * Any constant other than SINGLE_MODE gets the multimode text, here and in the two properties
     * below.
     */
    val suffix: String get() = if (this == SINGLE_MODE) "-S" else "-M"

    val toggleLabel: String get() = if (this == SINGLE_MODE) "-S Single" else "-M Multi"

    val cableName: String
        get() = if (this == SINGLE_MODE) "Dual LC Single Mode Fiber Cable"
        else "Dual LC Multimode Fiber Cable"
}
