/*
 * Builds a three-level browse tree from built-in product types plus catalog entries: manufacturer,
 * then family, then product, with each level sorted case-insensitively for display.
 */
package com.lorlanix.models

object ProductCatalogIndex {
    private val knownManufacturers = listOf("ROE", "Lightking", "Absen")

    /** Group manufacturer → family → rows. Built-ins (except custom and projector) plus sane catalog-only products. */
    fun grouped(catalog: List<CatalogProduct>): List<Pair<String, List<Pair<String, List<UnifiedProduct>>>>> {
        // Covers every ProductType id, so a catalog entry that shares a built-in id is never
        // listed as an extra.
        val builtinIds = ProductType.entries.map { it.rawValue }.toSet()
        val builtins = ProductType.builtinCases
            .filter { it != ProductType.CUSTOM && it != ProductType.PROJECTOR }
            .map { UnifiedProduct.of(it) }
        val extras = catalog.asSequence().filter { it.id !in builtinIds && it.isSane() }.map { UnifiedProduct.of(it) }.toList()

        val all = (builtins + extras).groupBy { it.manufacturer.ifBlank { "Other" } }
        // Known manufacturers come first in list order, and others get Int.MAX_VALUE and tie-break
        // by lowercase name, so ROE, Zeta, Acme sorts as ROE, Acme, Zeta.
        return all.toList()
            .sortedWith(compareBy({ knownManufacturers.indexOf(it.first).let { i -> if (i < 0) Int.MAX_VALUE else i } },
                { it.first.lowercase() }))
            .map { (mfr, items) ->
                mfr to items.groupBy { it.family }.toList()
                    .sortedBy { it.first.lowercase() }
                    .map { (fam, list) -> fam to list.sortedBy { it.rowName.lowercase() } }
            }
    }
}
