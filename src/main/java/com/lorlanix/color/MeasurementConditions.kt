package com.lorlanix.color

import kotlinx.serialization.Serializable

/**
 * The conditions a measurement was taken under, kept alongside the measurement so they can be
 * checked later.
 */
@Serializable
data class MeasurementConditions(
    val probeModel: String = "",
    /** Whether the probe is corrected for LED white. */
    val probeSuitableForLed: Boolean = true,
    val warmUpMinutes: Int = 0,
    val brightnessPercent: Int = 100,
    /** Whether the probe was pointed along the axis; the correction only holds from the measured angle. */
    val measuredOnAxis: Boolean = true,
    val notes: String = "",
) {
    /**
     * Recomputed on every read from the current fields; an empty list means no condition was
     * flagged.
     */
    val warnings: List<String>
        get() = buildList {
            if (!probeSuitableForLed) {
                add("The probe has no LED-specific correction. Readings from narrowband LED will be confidently wrong and nothing downstream can detect it.")
            }
            // Zero is excluded, so the default of 0 (warm-up not recorded) raises no warning; 30
            // minutes or more is treated as fully warmed.
            if (warmUpMinutes in 1..29) {
                add("Only $warmUpMinutes minutes of warm-up. LED output drifts thermally for the first half hour, so the wall you measured is not the wall you will run.")
            }
            if (!measuredOnAxis) {
                add("Measured off-axis. The correction will only be right from the angle it was measured at.")
            }
        }
}
