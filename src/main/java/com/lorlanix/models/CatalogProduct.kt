package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * A product in the app's bundled catalog.
 *
 * Carries the cluster rules the browse UI and the renderer need: curve detents, the bricks-mode
 * half-height companion, brick frames, column cabinets, and the allowed-gear rules.
 */
@Serializable
data class CatalogProduct(
    val id: String,
    val name: String,
    val manufacturer: String = "",
    val shortName: String = "",
    val family: String = "",
    val pixelsWide: Int = 192,
    val pixelsTall: Int = 192,
    val panelWidthMM: Double = 500.0,
    val panelHeightMM: Double = 500.0,
    val wattsPerPanel: Double = 0.0,
    val weightLbs: Double = 0.0,
    val maxNits: Int = 0,
    val curveMode: CurveMode = CurveMode.NONE,
    val curveDetents: List<Double> = emptyList(),
    /** "" when there is no half-height companion. */
    val halfHeightProductId: String = "",
    val brickFrames: BrickFrameSystem? = null,
    val columnCabinetNames: List<String> = emptyList(),
    val gearRules: List<CatalogGearRule> = emptyList()
) {
    /** "Manufacturer Name" (`manufacturer` + ` ` + `name`), or just `name` when no manufacturer is set. */
    val displayName: String get() = if (manufacturer.isBlank()) name else "$manufacturer $name"

    /** `family`, or derived from `name` when blank. */
    val resolvedFamily: String get() = family.ifBlank { deriveProductFamily(name) }

    /**
     * Generate an engine [CustomProduct] from this bundled product. When a half-height companion is
     * given, its watts and weight are carried over; otherwise they are 0.
     */
    fun toCustomProduct(half: CatalogProduct? = null): CustomProduct = CustomProduct(
        name = name, manufacturer = manufacturer, shortName = shortName,
        pixelsWide = pixelsWide, pixelsTall = pixelsTall,
        panelWidthMM = panelWidthMM, panelHeightMM = panelHeightMM,
        wattsPerPanel = wattsPerPanel, weightLbs = weightLbs, maxNits = maxNits,
        curveMode = curveMode, curveDetents = curveDetents,
        halfHeightProductId = halfHeightProductId,
        halfWattsPerPanel = half?.wattsPerPanel ?: 0.0, halfWeightLbs = half?.weightLbs ?: 0.0,
        brickFrames = brickFrames, columnCabinetNames = columnCabinetNames, gearRules = gearRules
    )

    /** True when the name is set and every scalar lies within a plausible range. */
    fun isSane(): Boolean =
        name.isNotBlank() &&
        pixelsWide in 1..16384 && pixelsTall in 1..16384 &&
        panelWidthMM in 1.0..100_000.0 && panelHeightMM in 1.0..100_000.0 &&
        wattsPerPanel in 0.0..100_000.0 && weightLbs in 0.0..100_000.0 &&
        maxNits in 0..1_000_000
}
