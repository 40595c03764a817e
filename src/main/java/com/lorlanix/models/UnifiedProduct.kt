/*
 * Wraps either a built-in ProductType or a CatalogProduct in one common shape. The private
 * constructor forces creation through the two of factories. Each factory copies the naming and
 * pixel fields and sets exactly one of builtin or catalog, so callers can tell the source by which
 * field is non-null.
 */
package com.lorlanix.models

class UnifiedProduct private constructor (
    val manufacturer: String,
    val family: String,
    val rowName: String,
    val displayName: String,
    val pixelsWide: Int,
    val pixelsTall: Int,
    val builtin: ProductType?,    // non-null when sourced from the built-ins
    val catalog: CatalogProduct?  // non-null when sourced from the catalog
) {

        /** Pixel-dimension subtitle. */
        val subtitle: String
            get() = "${pixelsWide}×${pixelsTall}px/panel"

        companion object {
            fun of(p: ProductType) = UnifiedProduct(
                manufacturer = p.manufacturer,
                family = p.family,
                rowName = p.productName,
                displayName = p.displayName,
                pixelsWide = p.pixelsWide,
                pixelsTall = p.pixelsTall,
                builtin = p,
                catalog = null
            )

            /**
             * A blank catalog manufacturer, such as "" or "  ", becomes "Other". Family comes from
             * resolvedFamily.
             */
            fun of(c: CatalogProduct) = UnifiedProduct(
                manufacturer = c.manufacturer.ifBlank { "Other" },
                family = c.resolvedFamily,
                rowName = c.name,
                displayName = c.displayName,
                pixelsWide = c.pixelsWide,
                pixelsTall = c.pixelsTall,
                builtin = null,
                catalog = c
            )
        }
}
