package com.lorlanix.color

import kotlin.math.roundToInt

/**
 * Checks whether the screens driven by one processor behave like the same display.
 *
 * Every pair of screens is compared per channel, the screens are grouped into clusters
 * that agree internally, and the result carries a verdict, a summary and, for a bad
 * result, a choice between four resolution options. See [optionsFor] for the full list.
 */
object BatchCoherence {

    /**
     * Thresholds on the worst per-channel colour difference and on the brightness spread in
     * percent. INCOHERENT_ABOVE is tested with >= while LUMINANCE_SPREAD_LIMIT is tested with a
     * strict >. COHERENT_BELOW is also the agreement threshold for clustering.
     */
    const val COHERENT_BELOW = 1.0
    const val INCOHERENT_ABOVE = 2.5
    const val LUMINANCE_SPREAD_LIMIT = 8

    /**
     * Compares every pair of screens, then derives the verdict, the clusters, the options and the
     * summary from those comparisons. It returns null when there are fewer than two samples, since
     * there is nothing to compare.
     */
    fun analyse(
        processorKey: String,
        processorLabel: String,
        samples: List<ScreenSample>,
        capability: ProcessorColorCapability,
        canSplitToOwnProcessor: Boolean = true,
    ): CoherenceResult? {
        data class Diff(val a: String, val b: String, val channel: String, val dE: Double)

        if (samples.size < 2) return null

        // Pairwise ΔE2000 per channel, for every pair of screens.
        val pairwise = mutableListOf<Diff>()
        // Only j > i is visited, so each unordered pair is compared once. For example, three
        // screens give three pairs, and with four channels that makes twelve Diff entries.
        samples.forEachIndexed { i, a ->
            for (j in i + 1 until samples.size) {
                val b = samples[j]
                for ((channel, ca) in channelsOf(a)) {
                    val cb = channelsOf(b)[channel] ?: continue
                    pairwise += Diff(a.screenName, b.screenName, channel, normalisedDeltaE(ca, cb))
                }
            }
        }

        // When two diffs share the maximum, maxByOrNull keeps the first one found. That makes
        // worstPair and worstChannel depend on sample order and on the red, green, blue, white
        // channel order.
        val worst = pairwise.maxByOrNull { it.dE }
        val worstDE = worst?.dE ?: 0.0

        // Brightness matters independently of colour: a screen can match perfectly in
        // x,y and still be much brighter.
        val whiteWorst = pairwise.filter { it.channel == "white" }.maxByOrNull { it.dE }
        // The spread is taken relative to the brightest screen. For example, 500 and 460 give
        // (40/500)*100 = 8, which is not above the limit. Non-positive luminances are dropped, and
        // fewer than two positive values give 0.
        val luminanceSpread = samples
            .map { it.white.luminance }
            .filter { it > 0 }
            .let { lums ->
                if (lums.size < 2) 0
                else (((lums.max() - lums.min()) / lums.max()) * 100).roundToInt()
            }

        // INCOHERENT is checked first, so a large brightness spread can raise a colour-matched
        // batch only to MARGINAL, never further. For example, worstDE 0.4 with a spread of 12
        // gives MARGINAL, and worstDE 2.6 gives INCOHERENT whatever the spread.
        val verdict = when {
            worstDE >= INCOHERENT_ABOVE -> Coherence.INCOHERENT
            worstDE >= COHERENT_BELOW || luminanceSpread > LUMINANCE_SPREAD_LIMIT -> Coherence.MARGINAL
            else -> Coherence.COHERENT
        }

        // Clustering reuses the coherent threshold, so screens in one cluster agree within 1.0 ΔE
        // on every channel for at least one linking pair.
        val clusters = cluster(samples, threshold = COHERENT_BELOW)

        return CoherenceResult(
            processorKey = processorKey,
            processorLabel = processorLabel,
            verdict = verdict,
            worstColorDeltaE = round2(worstDE),
            whiteDeltaE = round2(whiteWorst?.dE ?: 0.0),
            luminanceSpreadPercent = luminanceSpread,
            worstPair = worst?.let { it.a to it.b },
            worstChannel = worst?.channel,
            clusters = clusters.map { group -> group.map { it.screenName } },
            options = optionsFor(
                verdict = verdict,
                capability = capability,
                clusterCount = clusters.size,
                canSplit = canSplitToOwnProcessor,
            ),
            plainSummary = summarise(processorLabel, verdict, worstDE, luminanceSpread, clusters, worst?.channel),
        )
    }

    /**
     * The same fixed four keys come back for every sample, so the lookup of a matching channel on
     * the other screen finds a value.
     */
    private fun channelsOf(s: ScreenSample): Map<String, XyYData> = mapOf(
        "red" to s.red, "green" to s.green, "blue" to s.blue, "white" to s.white,
    )

    /**
     * ΔE2000 at fixed luminance,so that we are comparing colour rather than brightness.
     * Brightness is reported separately.
     */
    private fun normalisedDeltaE(a: XyYData, b: XyYData): Double {
        // A non-positive luminance on either side counts as zero difference. Such a channel
        // therefore never raises the verdict and never keeps two screens out of the same cluster.
        if (a.luminance <= 0 || b.luminance <= 0) return 0.0
        val refY = 100.0
        // Both chromaticities are lifted to Y = 100 and converted against the D65 white scaled to
        // 100. Only x and y influence the resulting ΔE.
        val labA = toLab(XyY(a.x, a.y, refY).toXYZ(), Standards.D65_XYZ * refY)
        val labB = toLab(XyY(b.x, b.y, refY).toXYZ(), Standards.D65_XYZ * refY)
        return deltaE2000(labA, labB)
    }

    /** Single-link clustering,two screens same cluster if every channel agrees within the threshold. */
    private fun cluster(samples: List<ScreenSample>, threshold: Double): MutableList<MutableList<ScreenSample>> {
        // Every screen starts in its own singleton group.
        val groups = samples.map { mutableListOf(it) }.toMutableList()
        var merged = true
        // After each merge the scan restarts from the beginning, because removeAt shifts later
        // indices. Each merge removes one group, so n screens need at most n-1 merges before a
        // pass finds nothing to join.
        while (merged) {
            merged = false
            outer@ for (i in groups.indices) {
                for (j in i + 1 until groups.size) {
                    // Any single cross pair that agrees on all channels joins the two groups. This
                    // chains: if A matches B and B matches C, then A, B and C end up together even
                    // when A and C differ.
                    val agree = groups[i].any { a ->
                        groups[j].any { b ->
                            channelsOf(a).all { (ch, ca) ->
                                val cb = channelsOf(b)[ch] ?: return@all true
                                normalisedDeltaE(ca, cb) < threshold
                            }
                        }
                    }
                    if (agree) {
                        // Here j is always greater than i, so removing j leaves groups[i] at the
                        // same index.
                        groups[i].addAll(groups.removeAt(j))
                        merged = true
                        break@outer
                    }
                }
            }
        }
        return groups
    }

    private fun optionsFor(
        verdict: Coherence,
        capability: ProcessorColorCapability,
        clusterCount: Int,
        canSplit: Boolean,
    ): List<ResolutionOption> {
        // A coherent batch gets no options. Every other verdict gets all four options.
        if (verdict == Coherence.COHERENT) return emptyList()

        // Only the NATIVE_TARGET tier counts as able to correct at the panel. Any other tier gets
        // the explanatory text and is not recommended.
        val canFixAtSource = capability.tier == CorrectionTier.NATIVE_TARGET

        return buildList {
            add(
                ResolutionOption(
                    "Calibrate the panels, not the processor",
                    if (canFixAtSource)
                        "This processor corrects at the panel: Brompton's Dynamic Calibration with Hydra-measured tiles, or NovaStar's CC3. Each tile is brought to a shared target by its own receiver card, so mixed batches stop mattering. This is the real fix and it makes the rest of this moot for these screens."
                    else
                        "Panel-level calibration would solve this properly, but it needs a processor and receiver cards that support it. This one corrects the whole raster at once, so it cannot tell these screens apart.",
                    recommended = canFixAtSource,
                ),
            )
            // This option is recommended only when splitting is allowed and the screens fall into
            // more than one cluster.
            add(
                ResolutionOption(
                    "Give each batch its own processor",
                    "The measurement found $clusterCount groups that agree internally. " +
                        "Put each on its own processor or output and ColorLab can correct them separately, exactly as it would " +
                        "two different walls. Costs hardware, but it works today.",
                    recommended = canSplit && clusterCount > 1,
                ),
            )
            // This option and the next one are recommended unconditionally.
            add(
                ResolutionOption(
                    "Correct to the average and accept the seam",
                    "One correction for the whole processor, aimed between the groups. Both end up closer to the target than they started " +
                        "and closer to each other, but the seam between them stays. Reasonable when the screens are not adjacent.",
                    recommended = true,
                ),
            )
            add(
                ResolutionOption(
                    "Leave these screens out of the match",
                    "Match the rest of the show and let these sit where they are. " +
                        "Worth considering when they are off to one side and nobody sees them next to the others.",
                    recommended = true,
                ),
            )
        }
    }

    /**
     * Builds the plain-language text for the verdict. The worst channel and the brightness or
     * group sentences are added only when they apply.
     */
    private fun summarise(
        processorLabel: String,
        verdict: Coherence,
        worstDeltaE: Double,
        spread: Int,
        clusters: List<List<ScreenSample>>,
        worstChannel: String?,
    ): String = when (verdict) {
        Coherence.COHERENT ->
            "The screens on $processorLabel behave the same. One correction covers all of them, " +
                "and you only need to do the full measurement run once."

        Coherence.MARGINAL ->
            buildString {
                append("The screens on $processorLabel are close but not identical")
                worstChannel?.let { append(", mostly in the $it") }
                append(". ")
                // The brightness sentence appears only when the spread alone crossed the limit,
                // using the same strict comparison as the verdict.
                if (spread > LUMINANCE_SPREAD_LIMIT) append("Their brightness also differs by $spread%. ")
                append("A single correction will improve all of them, but where two of these screens abut " +
                    "you may still see the join in a flat color.")
            }

        Coherence.INCOHERENT ->
            buildString {
                append("The screens on $processorLabel are not the same display. ")
                append("The worst pair differs by Delta E (ΔE) ${round2(worstDeltaE)}")
                worstChannel?.let { append(" in the $it") }
                append(", which is past what one shared correction can reconcile. ")
                // The group count is mentioned only when clustering actually split the screens.
                if (clusters.size > 1) {
                    append("They fall into ${clusters.size} groups that each agree internally, ")
                    append("almost certainly different production batches. ")
                }
                append("This needs panel-level calibration, not color matching.")
            }
    }

    /**
     * Rounds to two decimals through an integer. For example, 1.236 becomes 123.6, then 124, then
     * 1.24.
     */
    private fun round2(v: Double) = (v * 100).roundToInt() / 100.0
}
