/*
 * Converts catalog products to custom products and decides when a catalog entry should replace a
 * built-in product type.
 */
package com.lorlanix.models

import kotlin.math.abs

/**
 * A blank half-height id, or one absent from the catalog, yields null.
 */
fun CatalogProduct.toCustomProduct(catalog: List<CatalogProduct>): CustomProduct =
    toCustomProduct(halfHeightProductId.takeIf { it.isNotBlank() }?.let { hid -> catalog.firstOrNull { it.id == hid } })

fun resolveBuiltinOverride(pt: ProductType, catalog: List<CatalogProduct>): CustomProduct? {
    val cp = catalog.firstOrNull { it.id == pt.rawValue } ?: return null
    return if (catalogOverridesBuiltin(cp, pt)) cp.toCustomProduct(catalog) else null
}

/**
 * Numeric gaps within 1e-6 count as equal, and a maxNits of zero means unset.
 */
private fun catalogOverridesBuiltin(cp: CatalogProduct, pt: ProductType): Boolean =
    abs(cp.wattsPerPanel - pt.wattsPerPanel) > 1e-6 ||
        abs(cp.weightLbs - pt.weightPerFullTile.toDouble()) > 1e-6 ||
        (cp.maxNits > 0 && cp.maxNits != pt.maxNits) ||
        (cp.curveMode != CurveMode.NONE && cp.curveDetents.isNotEmpty()) ||
        cp.halfHeightProductId.isNotBlank()
