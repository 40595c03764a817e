package com.lorlanix.color

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.ln

/**
 * A colorimeter-derived measurement record for one wall and processor
 * configuration. Holds raw XYZ / xyY readings.
 *
 * @property additiveWhiteCheck Optional extra white reading taken with all
 *   three subpixels driven simultaneously at equal signal (e.g. via a test
 *   pattern). When present, [matrixIsSufficient] compares it against
 *   `R + G + B` summed independently — a meaningful independent cross-check
 *   only when this was genuinely measured separately, not assumed.
 */
@Serializable
data class WallMeasurement(
    val wallId: String,
    val wallName: String,
    val processorLabel: String,
    val tier: CorrectionTier,
    val red: XyYData,
    val green: XyYData,
    val blue: XyYData,
    val white: XyYData,
    val black: XyYData? = null,
    val grey: List<GreyPoint> = emptyList(),
    val additiveWhiteCheck: XyYData? = null,
    val conditions: MeasurementConditions = MeasurementConditions()
) {
    val redXy: Chromaticity get() = Chromaticity(red.x, red.y)
    val greenXy: Chromaticity get() = Chromaticity(green.x, green.y)
    val blueXy: Chromaticity get() = Chromaticity(blue.x, blue.y)
    val whiteXy: Chromaticity get() = Chromaticity(white.x, white.y)
    /**
     * Peak brightness is taken to be the white patch luminance.
     */
    val peakNits: Double get() = white.luminance

    /**
     * Gamut triangle from the measured native R/G/B points.
     */
    val gamut: GamutPolygon
        get() = GamutPolygon.triangle(redXy, greenXy, blueXy)

    /**
     * Native RGB→XYZ matrix derived from the measured primaries plus the
     * Y-scaled white point, or null when it cannot be derived.
     */
    fun nativeMatrix(): Mat3? =
        rgbToXyz(redXy, greenXy, blueXy, XyY(white.x, white.y, white.luminance).toXYZ())

    /**
     * Contrast ratio, or null when the black level wasn't measured or is not
     * positive.
     */
    val contrastRatio: Double?
        get() {
            val black = black ?: return null
            val blackY = black.luminance
            // A zero or negative black level would make the ratio infinite or meaningless.
            if (blackY <= 0.0) return null
            return white.luminance / blackY
        }

    /**
     * Additivity error `|Y(W) − (Y(R)+Y(G)+Y(B))| / (Y(R)+Y(G)+Y(B))`, comparing
     * the independently measured additive-white reading against the sum of
     * the three primary luminances. Null unless [additiveWhiteCheck] was
     * actually measured, or when the summed luminance is not positive.
     */
    fun additivityError(): Double? {
        val measuredWhite = additiveWhiteCheck ?: return null
        // The Y components of the primaries are summed after conversion to XYZ. They are then
        // compared with the directly measured white luminance.
        val summedY = red.toXYZ().y + green.toXYZ().y + blue.toXYZ().y
        if (summedY <= 0.0) return null
        // For example, R+G+B summing to 100 against a measured white of 97 gives 0.03, which
        // exceeds the default 2% threshold.
        return abs(measuredWhite.luminance - summedY) / summedY
    }

    /**
     * True when the measured 3×3 native matrix is a good enough model for
     * this wall, i.e. the [additivityError] is within [threshold] (2% by
     * default). Returns true whenever [additivityError] is unavailable.
     */
    fun matrixIsSufficient(threshold: Double = 0.02): Boolean {
        // A missing additive-white reading counts as sufficient, not as a failure.
        val error = additivityError() ?: return true
        return error <= threshold
    }

    /**
     * Estimated effective gamma from the 5–95% neutral ramp, fit as a
     * power law `Y ∝ (stimulus/100)^γ` via least squares in log-log space.
     * Returns null with fewer than 3 usable points, when the white luminance
     * is not positive, or when the ramp gives a degenerate fit.
     */
    fun estimatedGamma(): Double? {
        // Points below 5% and above 95% are dropped. A non-positive luminance is also excluded,
        // because ln of it would be undefined.
        val points = grey.filter { it.stimulusPercent in 5..95 && it.luminance > 0.0 }
        if (points.size < 3 || white.luminance <= 0.0) return null
        var sx = 0.0; var sy = 0.0; var sxx = 0.0; var sxy = 0.0; var n = 0
        for (p in points) {
            val x = ln(p.stimulusPercent / 100.0)
            // Luminance is normalised to the white reading, so the fit does not depend on absolute
            // nits. At 50% stimulus with gamma 2.2, this ratio is about 0.218.
            val y = ln(p.luminance / white.luminance)
            if (p.stimulusPercent <= 0 || p.luminance / white.luminance <= 0) continue
            sx += x; sy += y; sxx += x * x; sxy += x * y; n++
        }
        if (n < 3) return null
        // This is the least-squares slope of y on x. It is zero only when every kept point has the
        // same stimulus, which gives no fit. For example, readings that follow Y/Yw = s^2.2
        // exactly yield a slope of 2.2.
        val denom = n * sxx - sx * sx
        if (abs(denom) < 1e-12) return null
        return (n * sxy - sx * sy) / denom
    }
}
