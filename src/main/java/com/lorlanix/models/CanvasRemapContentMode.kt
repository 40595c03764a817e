/*
 * Two canvas content modes, each serialized by its camelCase raw string, and each giving a long
 * and a short display label.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CanvasRemapContentMode(val rawValue: String) {
    @SerialName("physicalLayout") PHYSICAL_LAYOUT("physicalLayout"),
    @SerialName("remappedCanvas") REMAPPED_CANVAS("remappedCanvas");

    /**
     * The long label adds in parentheses which side does the mapping; shortLabel leaves that out.
     */
    val label: String get() = when (this) {
        PHYSICAL_LAYOUT -> "Physical Layout (Media Server Remaps)"
        REMAPPED_CANVAS -> "Remapped Canvas (Design to Output)"
    }

    val shortLabel: String get() = when (this) {
        PHYSICAL_LAYOUT -> "Physical Layout"
        REMAPPED_CANVAS -> "Remapped Canvas"
    }
}
