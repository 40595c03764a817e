package com.lorlanix.color

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Takes measurements of several walls and works out how to make them agree.
 */
object MatchSolver {

    /** Start below the dimmest wall rather than right at it. */
    const val BRIGHTNESS_HEADROOM = 0.97

    fun solve(
        measurements: List<WallMeasurement>,
        preferStandard: ColorSpaceRef? = Standards.REC709,
        requestedWhite: Chromaticity? = null
    ): MatchResult? {
        if (measurements.isEmpty()) return null

        // 1. What does everyone share?
        val common = GamutPolygon.common(measurements.map { it.gamut })

        // 2. Aim at a colorspace they can all fully reach.
        val standardFits = preferStandard != null &&
                GamutPolygon.of(preferStandard).points.all { common.contains(it, 1e-6) }

        val target: ColorSpaceRef = when {
            standardFits -> preferStandard!!
            // Called again for the label below; the label reads the target name only when a
            // standard or largest fully covered space was chosen, otherwise "Custom".
            largestFullyCovered(common) != null -> largestFullyCovered(common)!!
            else -> inscribedTriangle(common, measurements)
        }

        // 3. White point. If any wall can't reach the calibrator's point, use the
        // average white the group actually produces rather than asking for the impossible.
        val desiredWhite = requestedWhite ?: target.white
        val whiteReachable = measurements.all { it.gamut.contains(desiredWhite, 1e-6) }
        // The fallback averages each wall's measured white chromaticity with equal weight.
        val white = if (whiteReachable) desiredWhite else averageWhite(measurements)

        // 4. Brightness is whatever all walls can do together.
        val dimmest = measurements.minByOrNull { it.peakNits }
        // With no measurements this would be 0, but the empty list already returned null, so
        // dimmest is always present here. Example: a 1000-nit dimmest wall gives a 970-nit group
        // peak.
        val peak = (dimmest?.peakNits ?: 0.0) * BRIGHTNESS_HEADROOM

        // 5. Gamma: average of what the walls report, 2.4 if none do.
        val gammas = measurements.mapNotNull { it.estimatedGamma() }
        // gammas.average() is only reached when at least one wall reports a gamma, so NaN cannot
        // appear.
        val gamma = if (gammas.isEmpty()) 2.4 else gammas.average()

        val summary = MatchTarget(
            redX = target.red.x, redY = target.red.y,
            greenX = target.green.x, greenY = target.green.y,
            blueX = target.blue.x, blueY = target.blue.y,
            whiteX = white.x, whiteY = white.y,
            peakNits = peak,
            gamma = roundTo(gamma, 2),
            basedOn = if (standardFits || largestFullyCovered(common) != null) target.name else "Custom"
        )

        val corrections = measurements.map { m -> correctionFor(m, summary) }

        // 6. The wall setting the ceiling, for the message.
        val limiting = limitingWall(measurements, common)

        // 7. How much each standard would cover.
        val coverage = Standards.all.associate { it.name to coverageOf(GamutPolygon.of(it), common) }

        val warnings = buildList {
            measurements.forEach { m -> m.conditions.warnings.forEach { add("${m.wallName}: $it") } }
            if (common.isEmpty()) add(
                "These walls share no common colors at all. Check the measurements before trusting this, " +
                        "it usually means a probe or import problem, not a real wall."
            )
            measurements.filterNot { it.matrixIsSufficient() }.forEach {
                add("${it.wallName} doesn't add up linearly, so it needs a full 3D LUT rather than a simple matrix. " +
                        "That means a longer measurement run.")
            }
            corrections.filterNot { it.reachable }.forEach {
                add("${it.wallName} cannot reach the whole target and will be clipped at its own limits.")
            }
            if (!whiteReachable) add(
                "Not every wall can reach the white point you asked for, so the group has been set to the " +
                        "average white these walls actually produce instead."
            )
            // Two probes in one group is the classic way meter differences get
            // mistaken for wall differences.
            val probeModels = measurements.map { it.conditions.probeModel }.filter { it.isNotBlank() }.distinct()
            // Blank probe models are ignored, so walls with no recorded probe never trigger this
            // warning.
            if (probeModels.size > 1) add(
                "More than one probe was used across this group (${probeModels.joinToString(", ")}). " +
                        "Meter-to-meter variation is indistinguishable from wall-to-wall variation, so part of " +
                        "what you are about to correct may not be real."
            )
        }

        return MatchResult(
            summary,
            corrections,
            common,
            coverage,
            limiting?.first,
            dimmest?.wallName,
            limiting?.second,
            warnings,
            measurements.any { !it.matrixIsSufficient() } ||
                    corrections.any { it.tier == CorrectionTier.LUT }
        )
    }

    private fun correctionFor(m: WallMeasurement, target: MatchTarget): WallCorrection {
        val native = m.nativeMatrix()
        val targetMatrix = target.matrix()
        val notes = mutableListOf<String>()

        val correction = if (native != null && targetMatrix != null) native.inverse()?.let { inv ->
            inv * targetMatrix
        } else null

        if (native == null) notes += "The measured primaries don't form a valid triangle, re-measure this wall."

        // Reachability: push each primary and full white (1,1,1) through the correction.
        // If any channel goes negative the wall clips before it gets there.
        val reachable = correction?.let { c ->
            val out = listOf(
                Triple(1.0, 0.0, 0.0), Triple(0.0, 1.0, 0.0),
                Triple(0.0, 0.0, 1.0), Triple(1.0, 1.0, 1.0)
            ).all { (r, g, b) ->
                val (cr, cg, cb) = c.apply(r, g, b)
                // A small negative tolerance keeps rounding noise from marking a wall as unable to
                // reach a primary it reaches exactly.
                cr >= -1e-6 && cg >= -1e-6 && cb >= -1e-6
            }
            out
        } ?: false

        if (correction != null && !reachable) {
            notes += "This wall's gamut is narrower than the target in at least one direction."
        }

        // Per-channel gains that bring the wall to the target white at peak,
        // normalized so the largest gain is 1.
        val gains = if (native != null) {
            // Solve N * w = X  where X must hit [targetWhite at peak]. Use white as anchor.
            val whiteTarget = XyY(target.whiteX, target.whiteY, target.peakNits).toXYZ()
            // Inverted again here rather than reusing the inverse taken for the correction.
            val inv = native.inverse()
            if (inv != null) {
                val w = inv * whiteTarget
                val max = maxOf(w.x, w.y, w.z)
                // Scaling by the largest channel keeps every gain at or below 1, so the wall is
                // only ever turned down. Example: w = (2, 4, 3) gives gains (0.5, 1.0, 0.75). A
                // non-positive maximum yields no gains.
                if (max > 0.0) Triple(w.x / max, w.y / max, w.z / max) else null
            } else null
        } else null

        if (m.tier == CorrectionTier.PARAMETRIC) {
            notes += "Only white point, brightness and gamma can be set on this processor. " +
                    "Its primaries stay where they are, so its gamut will not match the others."
        }

        val peakReduction = if (m.peakNits > 0) {
            (((m.peakNits - target.peakNits) / m.peakNits) * 100).roundToInt().coerceAtLeast(0)
        } else 0

        return WallCorrection(
            wallId = m.wallId,
            wallName = m.wallName,
            tier = m.tier,
            matrix = correction,
            reachable = reachable,
            channelGain = gains,
            gammaAdjustment = m.estimatedGamma()?.let { roundTo(target.gamma - it, 2) },
            brightnessGivenUpPercent = peakReduction,
            notes = notes
        )
    }

    private fun limitingWall(measurements: List<WallMeasurement>, common: GamutPolygon): Pair<String, String>? {
        // A single wall cannot be limited by the others, and an empty common gamut has no area to
        // grow, so neither case names a limiter.
        if (measurements.size < 2 || common.isEmpty()) return null
        // The limiter is the wall whose removal grows the common gamut the most.
        var worst: Pair<String, String>? = null
        var bestGain = 0.0
        for (m in measurements) {
            // Walls are excluded by id, so two measurements sharing an id are both removed.
            val without = GamutPolygon.common(measurements.filter { it.wallId != m.wallId }.map { it.gamut })
            val gain = without.area - common.area
            // Strictly greater, so on ties the first wall in list order wins, and if no removal
            // grows the area there is no limiting wall.
            if (gain > bestGain) {
                bestGain = gain
                // Which primary is it short on?
                val others = measurements.filter { it.wallId != m.wallId }
                val red = shortfall(m, others) { it.redXy }
                val green = shortfall(m, others) { it.greenXy }
                val blue = shortfall(m, others) { it.blueXy }
                // The primary farthest from its nearest counterpart on the other walls is reported
                // as the shortfall; "green" is only a default when the list is empty.
                val which = listOf("red" to red, "green" to green, "blue" to blue).maxByOrNull { it.second }?.first ?: "green"
                worst = m.wallName to which
            }
        }
        return worst
    }

    private fun averageWhite(measurements: List<WallMeasurement>): Chromaticity {
        val x = measurements.map { it.white.x }.average()
        val y = measurements.map { it.white.y }.average()
        return Chromaticity(x, y)
    }

    // Fallback when no standard colorspace fits inside the common gamut.
    private fun inscribedTriangle(common: GamutPolygon, measurements: List<WallMeasurement>): ColorSpaceRef {
        // Fewer than three common points cannot form a triangle, so the first wall's own primaries
        // and white are used as the target.
        if (common.points.size < 3) {
            val fallback = measurements.first()
            return ColorSpaceRef("Custom", fallback.redXy, fallback.greenXy, fallback.blueXy, fallback.whiteXy)
        }
        // Approximate by taking the common vertices nearest each direction.
        fun nearest(to: Chromaticity) = common.points.minByOrNull {
            val dx = it.x - to.x; val dy = it.y - to.y; dx * dx + dy * dy
        } ?: to
        return ColorSpaceRef(
            "Custom",
            nearest(Chromaticity(0.70, 0.30)), nearest(Chromaticity(0.20, 0.72)),
            nearest(Chromaticity(0.14, 0.05)), averageWhite(measurements)
        )
    }

    private fun shortfall(m: WallMeasurement, others: List<WallMeasurement>, pick: (WallMeasurement) -> Chromaticity): Double {
        val mine = pick(m)
        // With no other walls the shortfall is 0.
        return others.minOfOrNull {
            val p = pick(it); val dx = p.x - mine.x; val dy = p.y - mine.y; sqrt(dx * dx + dy * dy)
        } ?: 0.0
    }

    private fun roundTo(v: Double, places: Int): Double {
        // Builds 10^places by multiplication; with places = 2, 2.436 becomes 2.44.
        var f = 1.0; repeat(places) { f *= 10.0 }
        // roundToInt limits the scaled value to the Int range.
        return (v * f).roundToInt() / f
    }
}
