package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** A user-defined LED fixture config.
 *
 * @property halfWattsPerPanel W/panel when running in half-height mode (0 = not supported).
 * @property halfWeightLbs lbs/panel when running in half-height mode (0 = not supported).
 */
@Serializable
data class CustomProduct(
    @Serializable(UuidSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val manufacturer: String = "",
    val shortName: String = "",
    val pixelsWide: Int = 192,
    val pixelsTall: Int = 192,
    val panelWidthMM: Double = 500.0,
    val panelHeightMM: Double = 500.0,
    val wattsPerPanel: Double = 0.0,
    val weightLbs: Double = 0.0,
    val maxNits: Int = 0,
    val addToInventory: Boolean = false,
    val targetInventoryID: String = "GENERIC",

    // ── Curvature ──────────────────────────────────────────────────────────
    val curveMode: CurveMode = CurveMode.NONE,
    val curveDetents: List<Double> = emptyList(),

    // ── Half-panel mode ────────────────────────────────────────────────────
    val halfHeightProductId: String = "",
    val halfWattsPerPanel: Double = 0.0,
    val halfWeightLbs: Double = 0.0,

    // ── Brick-frame geometry ───────────────────────────────────────────────
    val brickFrames: BrickFrameSystem? = null,

    // ── Column-cabinet mapping ─────────────────────────────────────────────
    val columnCabinetNames: List<String> = emptyList(),

    // ── Per-product gear rules ─────────────────────────────────────────────
    val gearRules: List<CatalogGearRule> = emptyList(),
) {
    /** True if this product has both half-height wattage and weight set. */
    val supportsHalfPanel: Boolean get() = halfWattsPerPanel > 0 && halfWeightLbs > 0

    /**
     * Falls back to 1.0 when either side is zero or negative, so callers never divide by zero or
     * get a negative ratio.
     */
    val panelAspect: Double       get() = if (panelHeightMM > 0 && panelWidthMM > 0) panelHeightMM / panelWidthMM else 1.0
    /**
     * 304.8 mm per foot; the default 500 mm panel is about 1.64 ft.
     */
    val panelWidthFt: Double      get() = panelWidthMM / 304.8
    val panelHeightFt: Double     get() = panelHeightMM / 304.8
    val panelWidthM: Double       get() = panelWidthMM / 1000.0
    val panelHeightM: Double      get() = panelHeightMM / 1000.0
    val displayName: String       get() = if (manufacturer.isEmpty()) name else "$manufacturer $name"
    /** Short label. Uses shortName when set, then name, then "Custom". */
    val shortDisplayName: String  get() = shortName.ifBlank { name }.ifBlank { "Custom" }
    val pixelDescription: String  get() = "${pixelsWide}×${pixelsTall}px/panel"

    /**
     * 25.4 mm per inch, so 500 mm shows as about 19.7".
     */
    fun sizeString(useMetric: Boolean): String = if (useMetric)
        "${panelWidthMM.rounded1}mm × ${panelHeightMM.rounded1}mm"
    else
        "${(panelWidthMM / 25.4).rounded1}\" × ${(panelHeightMM / 25.4).rounded1}\""

    /** Fixture counts per column cabinet name for this product on the given walls; a single total when no names are set. */
    fun fixtureCounts(
        walls: List<com.lorlanix.models.ScreenWall>,
        panelsOf: (com.lorlanix.models.ScreenWall) -> Int
    ): List<Pair<String, Int>> {
        if (columnCabinetNames.isEmpty()) {
            // Without names, one row carries the display name and the sum of panels across all
            // walls.
            return listOf(displayName to walls.sumOf(panelsOf))
        }
        val counts = mutableMapOf<String, Int>()
        // Every name is seeded at 0 so each one appears in the result even when no wall uses it.
        columnCabinetNames.forEach { counts[it] = 0 }
        for (w in walls) {
            // Skipping walls with no columns avoids dividing by zero below.
            if (w.widthPanels <= 0) continue
            // Integer division drops any remainder, so a wall of 10 panels across 3 columns counts
            // 3 per column, 9 in all.
            val perColumn = panelsOf(w) / w.widthPanels
            for (c in 0 until w.widthPanels) {
                // Names repeat round-robin when a wall has more columns than names; with 3 names,
                // column 4 maps to the first name again.
                val n = columnCabinetNames[c % columnCabinetNames.size]
                counts[n] = (counts[n] ?: 0) + perColumn
            }
        }
        return counts.map { it.key to it.value }
    }

    /**
     * Dimensions and pixels always appear, while watts, weight and nits are left out when zero,
     * for example "500mm×500mm · 192×192px".
     */
    val gearStatNote: String get() = buildList {
        add("${panelWidthMM.toInt()}mm×${panelHeightMM.toInt()}mm")
        add("${pixelsWide}×${pixelsTall}px")
        if (wattsPerPanel > 0) add("${wattsPerPanel.toInt()}W")
        if (weightLbs > 0) add("${weightLbs.rounded1}lbs")
        if (maxNits > 0) add("$maxNits nits")
    }.joinToString(" · ")
}
