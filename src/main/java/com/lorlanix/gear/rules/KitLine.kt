package com.lorlanix.gear.rules

import kotlinx.serialization.Serializable

/**
 * One kit line: take [name], [qty] times.
 */
@Serializable
data class KitLine(
    val name: String,
    val qty: Int = 1,
)
