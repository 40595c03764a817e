/*
 * Holds four nullable values; each defaults to null when absent from serialized input.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class GearOverride(
    val calculated: Int? = null,
    val spare: Int? = null,
    val userNote: String? = null,
    val description: String? = null
)
