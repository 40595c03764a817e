/*
 * Serializable canvas override with optional width and height, and offsets defaulting to zero.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class SavedCanvasOverride(
    val width: Int? = null,
    val height: Int? = null,
    val offsetX: Int = 0,
    val offsetY: Int = 0,
)
