/*
 * Immutable record of one product's specifications, compared by value as a data class; only
 * curveRange may be omitted or null.
 */
package com.lorlanix.ui.products

data class ProductSpecInfo(
    val name: String,
    val manufacturer: String,
    val pxW: Int,
    val pxH: Int,
    val mmW: Double,
    val mmH: Double,
    val weightLbs: Double,
    val watts: Double,
    val nits: Int,
    val curveRange: String? = null,
)
