/*
 * Serializable gear rule where only the name is required; category, quantity mode, rate, spare
 * count and notes take their defaults when omitted.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class CatalogGearRule(
    val name: String,
    val category: String = "Accessories",
    val quantityMode: String = "Per Product Panel",
    val rate: Double = 1.0,
    val spare: Int = 0,
    val notes: String = ""
)
