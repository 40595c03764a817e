/*
 * Serializable value pairing a wall ID string with integer x and y coordinates; its property names
 * become the serialized field names.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class ScreenPlacement(
    val wallID: String,
    val x:      Int,
    val y:      Int
)
