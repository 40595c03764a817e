/*
 * Maps each processor model to a fixed record of what it can correct at the wall: a tier, accepted
 * LUT sizes, screen-side handles, a summary and an unverified flag. planFor runs that lookup over
 * a list of named walls and folds the results into one plan, using a private ranking of tiers to
 * pick the weakest wall. Nothing is cached or shared between calls, so both functions can be
 * called in any order.
 */
package com.lorlanix.color

import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProcessorType.*

/**
 * What each processor can do with color at the wall, with a short summary of
 * it. Entries marked unverified should be confirmed against the firmware.
 */
object ProcessorColor {

    /** LUT sizes offered by processors that also hold a native target. */
    private val NATIVE_AND_LUT = listOf(17, 33)

    // Because this when has no else branch, it must cover every ProcessorType plus null, so a new
    // processor type will not compile until it gets a branch here.
    fun capabilityOf(processor: ProcessorType?): ProcessorColorCapability =
        when (processor) {
            // These share NATIVE_AND_LUT, so bestLutSize on the result is 33, the last entry of 17
            // and 33.
            BROMPTON_SX40, BROMPTON_S8 -> ProcessorColorCapability(
                tier = CorrectionTier.NATIVE_TARGET,
                lutSizes = NATIVE_AND_LUT,
                handles = listOf("Target primaries", "White point", "Brightness"),
                summary =
                    "Holds a color target itself through DynaCal, and also " +
                    "accepts a 3D LUT. Needs R2 receiver cards and Hydra-" +
                    "measured panels for the native path.",
            )

            // With an empty lutSizes, acceptsLut is false, yet bestLutSize still reports the
            // fallback 33, so callers should check acceptsLut first.
            BROMPTON_SQ200 -> ProcessorColorCapability(
                tier = CorrectionTier.NATIVE_TARGET,
                lutSizes = emptyList(),
                handles = listOf("Target primaries", "White point", "Brightness"),
                summary =
                    "Holds a color target through DynaCal with R2 cards. No " +
                    "3D LUT import, so the target is the whole correction.",
            )

            MEGAPIXEL_HELIOS -> ProcessorColorCapability(
                tier = CorrectionTier.NATIVE_TARGET,
                lutSizes = NATIVE_AND_LUT,
                handles = listOf("Custom gamut", "White point", "Brightness"),
                summary =
                    "Retargets its gamut without recalibrating panels, and " +
                    "takes a 3D LUT as well.",
            )

            // 65 is listed last, so bestLutSize resolves to 65 for these models.
            NOVA_MX20, NOVA_MX30, NOVA_MX40,
            NOVA_KU20, NOVA_KC40, NOVA_CX40_PRO -> ProcessorColorCapability(
                tier = CorrectionTier.LUT,
                lutSizes = listOf(17, 33, 65),
                handles = listOf("Color gamut", "Brightness", "Gamma"),
                summary =
                    "COEX generation, takes a 3D LUT on the source at up to " +
                        "65³, the finest of any processor here.",
            )

            // Same tier, sizes and handles as the group above; only the summary and the unverified
            // flag differ.
            NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G,
            NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G -> ProcessorColorCapability(
                tier = CorrectionTier.LUT,
                lutSizes = listOf(17, 33, 65),
                handles = listOf("Color gamut", "Brightness", "Gamma"),
                summary =
                    "COEX generation like the MX40 Pro, so a 3D LUT on the " +
                    "source is expected. Confirm it against your firmware " +
                    "before relying on it.",
                unverified = true,
            )

            // PARAMETRIC counts as gamut-locked in planFor, so a wall on this processor sets
            // anyGamutLocked.
            BROMPTON_M2B -> ProcessorColorCapability(
                tier = CorrectionTier.PARAMETRIC,
                lutSizes = emptyList(),
                handles = listOf("Brightness", "Color temperature"),
                summary = "Brightness and white point only. Its gamut cannot be moved.",
                unverified = true,
            )

            // These models share one record, so any change to it applies to all seven.
            NOVA_MCTRL4K, NOVA_VX1000, NOVA_VX4S, NOVA_MCTRL660_PRO,
            NOVA_H_20XRJ45, NOVA_H_16XRJ45_FIBER, NOVA_H_4XFIBER ->
                ProcessorColorCapability(
                    tier = CorrectionTier.PARAMETRIC,
                    lutSizes = emptyList(),
                    handles = listOf("Brightness", "Color temperature", "Gamma", "RGB gain"),
                    summary =
                        "White balance, brightness and gamma can be matched " +
                            "through NovaLCT. The gamut stays where the panels put it.",
                )

            // Like the M2B, these are both PARAMETRIC and unverified, so they set anyGamutLocked
            // in planFor.
            COLORLIGHT_X4, COLORLIGHT_X6, COLORLIGHT_X16, COLORLIGHT_X20,
            COLORLIGHT_X26, COLORLIGHT_X40 ->
                ProcessorColorCapability(
                    tier = CorrectionTier.PARAMETRIC,
                    lutSizes = emptyList(),
                    handles = listOf("Brightness", "Color temperature", "Gamma"),
                    summary =
                        "White balance and brightness only. Confirm the exact " +
                            "handles against your firmware before relying on this.",
                    unverified = true,
                )

            // lutSizes and handles fall back to empty lists; UPSTREAM_ONLY is the only tier that
            // makes allCorrectable false in planFor.
            null -> ProcessorColorCapability(
                tier = CorrectionTier.UPSTREAM_ONLY,
                summary = "No processor selected for this screen, so nothing can be corrected at the wall.",
            )
        }

    /**
     * Builds one capability row per wall and summarises them, naming the wall
     * with the weakest correction tier.
     */
    fun planFor(processors: List<Pair<String, ProcessorType?>>): CapabilityPlan {
        // Rows keep the input order, and a null processor is labelled "None" in the row while
        // still getting the UPSTREAM_ONLY capability.
        val rows = processors.map { (name, proc) ->
            CapabilityRow(name, proc?.serialName ?: "None", capabilityOf(proc))
        }
        // Lowest-ranked tier wins; the first such wall is kept on ties.
        val weakest = rows.minByOrNull { it.capability.tier.rank() }
        // With an empty list, allCorrectable is true, anyGamutLocked is false and weakestWall is
        // null.
        return CapabilityPlan(
            rows = rows,
            allCorrectable = rows.none { it.capability.tier == CorrectionTier.UPSTREAM_ONLY },
            anyGamutLocked = rows.any {
                // A wall with no processor counts here as well, so one such wall makes
                // allCorrectable false and anyGamutLocked true together.
                it.capability.tier == CorrectionTier.PARAMETRIC ||
                    it.capability.tier == CorrectionTier.UPSTREAM_ONLY
            },
            weakestWall = weakest?.wallName,
        )
    }

    // Higher means more correction at the wall; with one LUT wall (2) and one PARAMETRIC wall (1),
    // planFor names the PARAMETRIC wall as weakest.
    private fun CorrectionTier.rank(): Int = when (this) {
        CorrectionTier.NATIVE_TARGET -> 3
        CorrectionTier.LUT -> 2
        CorrectionTier.PARAMETRIC -> 1
        CorrectionTier.UPSTREAM_ONLY -> 0
    }
}
