package com.lorlanix.gear

/**
 * Per-wall structural ballast model.
 *
 * The design live loads are PER WALL (single value per wall, never a range):
 * [Q_LOW_KN_PER_M2] applies at/below [ZONE_M] and [Q_HIGH_KN_PER_M2] above it.
 * The design moment is wall_width × m(z0,z1). Back module corners receive this
 * moment / [BACK_ARM_M]; on the front, panel and structure self-weight are
 * credited ([FRONT_PANEL_CREDIT], [FRONT_STRUCTURE_CREDIT]) and the remainder
 * over [FRONT_ARM_M] is the ballast needed there. Results are in kg.
 */
object BallastModel {
    // Per-wall design loads (single value per wall, never a range).
    const val Q_LOW_KN_PER_M2 = 0.125   // at or below ZONE_M
    const val Q_HIGH_KN_PER_M2 = 0.063  // above ZONE_M
    const val ZONE_M = 4.0
    const val GAMMA = 1.5   // combination factor
    const val BACK_ARM_M = 1.0
    const val FRONT_ARM_M = 0.837
    const val FRONT_PANEL_CREDIT = 0.84 // panel self-weight credit factor
    const val FRONT_STRUCTURE_CREDIT = 0.212 // structure self-weight credit factor
    const val G = 9.81
    /**
     * Only for display conversion; all model results stay in kg.
     */
    const val KG_TO_LBS = 2.20462

    /** Moment per unit width of wall (clipped integral, kNm/m). */
    fun momentPerMetre(z0: Double, z1: Double): Double =
        momentPerMetrePart(z0, minOf(z1, ZONE_M), Q_LOW_KN_PER_M2) +
            momentPerMetrePart(maxOf(z0, ZONE_M), z1, Q_HIGH_KN_PER_M2)

    private fun momentPerMetrePart(z0: Double, z1: Double, q: Double): Double {
        // An empty or inverted span contributes nothing, so a wall wholly on one side of ZONE_M
        // only gets moment from its own band.
        if (z1 <= z0) return 0.0
        // Integral of q·z over [z0, z1]; e.g. 0 to 2 m at 0.125 gives 0.125·4/2 = 0.25 kNm/m.
        return q * (z1 * z1 - z0 * z0) / 2.0
    }

    /** Ballast (kg) needed on the back corners of a wall of [heightM] at [bottomM] above the floor. */
    fun backKg(
        widthM: Double,
        heightM: Double,
        bottomM: Double,
    ): Double {
        // A zero or negative size means no wall, so no ballast rather than a negative value.
        if (widthM <= 0 || heightM <= 0) return 0.0
        val mPerLm = momentPerMetre(bottomM, bottomM + heightM)
        // kNm to kg·m: ×1000 for N, ÷G for kg; e.g. width 3 m × 0.25 gives 750/9.81 ≈ 76.5 kg·m.
        val mKgm = widthM * mPerLm * 1000.0 / G
        return GAMMA * mKgm / BACK_ARM_M
    }

    /**
     * Ballast (kg) needed on the front corners, after crediting the panel
     * self-weight ([panelsKg]) and the structure weight ([structureKg]).
     * Never negative.
     */
    fun frontKg(
        widthM: Double,
        heightM: Double,
        bottomM: Double,
        panelsKg: Double,
        structureKg: Double,
    ): Double {
        if (widthM <= 0 || heightM <= 0) return 0.0
        val mPerLm = momentPerMetre(bottomM, bottomM + heightM)
        val mKgm = widthM * mPerLm * 1000.0 / G
        // Credits larger than the factored moment would give negative ballast; clamped to zero.
        return maxOf(
            0.0,
            (GAMMA * mKgm -
                FRONT_PANEL_CREDIT * panelsKg -
                FRONT_STRUCTURE_CREDIT * structureKg) / FRONT_ARM_M,
        )
    }

    /** Total ballast mass needed for the wall (kg): back plus front. */
    fun ballastKg(
        widthM: Double,
        heightM: Double,
        bottomM: Double,
        panelsKg: Double,
        structureKg: Double,
    ): Double = backKg(widthM, heightM, bottomM) + frontKg(widthM, heightM, bottomM, panelsKg, structureKg)
}
