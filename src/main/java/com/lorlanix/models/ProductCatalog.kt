/*
 * Builds spoken-style text answers about display panel products by resolving a free-text query to
 * one product and formatting its specs. Lookups go through the private find, which checks the
 * builtin list (excluding PROJECTOR) before the library list from ProductLibrary.load(). find
 * copies either source into the common Found record, so the three public describers and spec work
 * from one shape. Each public describer returns null when the query matches nothing.
 */
package com.lorlanix.models

/**
 * Text-response helpers describing builtin and library (user-defined) products.
 */
object ProductCatalog {

    /** Builtins minus PROJECTOR. */
    private val builtins: List<ProductType>
        get() = ProductType.builtinCases.filter { it != ProductType.PROJECTOR }

    /**
     * Builtin names come first, followed by library names, and duplicate names are not removed.
     */
    fun allProductNames(): List<String> =
        builtins.map { it.displayName } + ProductLibrary.load().map { it.displayName }

    private data class Found(
        val name: String, val manufacturer: String,
        val pxW: Int, val pxH: Int,
        val mmW: Double, val mmH: Double,
        val lbs: Double, val watts: Double, val nits: Int,
    )

    /**
     * Builtins match when their display name contains the query or the query contains
     * their product name; library products match when their display name contains the query.
     */
    private fun find(query: String): Found? {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        /**
         * Builtins are searched first, so a builtin wins over a library product with a matching
         * name.
         */
        builtins.firstOrNull {
            val dn = it.displayName.lowercase()
            // The reverse check matches longer queries: "show me the X500 specs" contains a
            // product name "X500" even though no display name contains the whole query.
            dn.contains(q) || q.contains(it.productName.lowercase())
        }?.let { p ->
            return Found(
                p.displayName, p.manufacturer, p.pixelsWide, p.pixelsTall,
                p.panelWidthMM, p.panelHeightMM, p.weightPerFullTile,
                p.wattsPerPanel, p.maxNits,
            )
        }
        ProductLibrary.load().firstOrNull {
            it.displayName.lowercase().contains(q)
        }?.let { c ->
            return Found(
                c.displayName, c.manufacturer, c.pixelsWide, c.pixelsTall,
                c.panelWidthMM, c.panelHeightMM, c.weightLbs, c.wattsPerPanel, c.maxNits,
            )
        }
        return null
    }

    fun specDescription(query: String): String? {
        val p = find(query) ?: return null
        return spec(p.name, p.manufacturer, p.pxW, p.pxH, p.mmW, p.mmH, p.lbs, p.watts, p.nits)
    }

    fun dimensionsDescription(query: String): String? {
        val p = find(query) ?: return null
        // Pitch is panel width over pixel count, for example 500 mm / 192 px ≈ 2.6 mm. A zero
        // pixel width gives 0.0, which drops the pitch clause.
        val pitch = if (p.pxW > 0) p.mmW / p.pxW else 0.0
        return "Each ${p.name} panel is ${p.pxW} by ${p.pxH} pixels, and " +
            "${(p.mmW / 1000).toFixed(2)} meters wide by ${(p.mmH / 1000).toFixed(2)} meters tall" +
            (if (pitch > 0) ", with a ${pitch.rounded1} millimeter pixel pitch." else ".")
    }

    fun screenResolutionDescription(
        productQuery: String, widthPanels: Int, heightPanels: Int,
    ): String? {
        // Panel counts outside 1 to 1000 return null before any lookup is done.
        if (widthPanels !in 1..1000 || heightPanels !in 1..1000) return null
        val p = find(productQuery) ?: return null
        // For example, a 4 by 3 screen of 192 by 192 pixel, 500 by 500 mm panels gives 768 by 576
        // pixels and 2.0 by 1.5 meters.
        return "An $widthPanels by $heightPanels screen of ${p.name} would be " +
            "${p.pxW * widthPanels} pixels wide by ${p.pxH * heightPanels} pixels tall, " +
            "about ${((p.mmW * widthPanels) / 1000).toFixed(1)} meters wide by " +
            "${((p.mmH * heightPanels) / 1000).toFixed(1)} meters tall."
    }

    private fun spec(
        name: String, manufacturer: String, pxW: Int, pxH: Int,
        mmW: Double, mmH: Double, lbs: Double, watts: Double, nits: Int,
    ): String {
        val pitch = if (pxW > 0) mmW / pxW else 0.0
        val parts = mutableListOf(
            "$name by $manufacturer:",
            "$pxW by $pxH pixels per panel,",
            "${mmW.rounded1} by ${mmH.rounded1} millimeters,",
        )
        // Each optional clause is added only when its value is positive, so unknown zero values
        // are left out of the text.
        if (pitch > 0) parts.add("roughly ${pitch.rounded1} millimeter pixel pitch,")
        if (lbs > 0) parts.add("${lbs.rounded1} pounds per panel,")
        if (watts > 0) parts.add("${watts.rounded1} watts per panel,")
        if (nits > 0) parts.add("and a max brightness of $nits nits.")
        val joined = parts.joinToString(" ")
        // If nits is zero or less, the last part ends in a comma. That comma is trimmed and a
        // period is added; otherwise the text already ends with "nits.".
        return joined.trimEnd(',') + if (nits <= 0) "." else ""
    }
}
