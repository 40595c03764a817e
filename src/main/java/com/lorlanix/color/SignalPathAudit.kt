/*
 * Checks a set of signal paths, one per wall, for disagreements in quantisation range, color
 * space, chroma sampling, bit depth and frame rate, and returns them as a SignalAuditResult. audit
 * runs five independent checks through the private group helper. Each check sorts wall names into
 * buckets by one property's label and gets a map back only when two or more labels appear. Each
 * such map becomes one SignalFinding with a fixed severity and fixed text. Paths that declare no
 * range, chroma or bit depth are counted separately as missing.
 */
package com.lorlanix.color

/**
 * Looks down the digital signal path for the mistakes that no amount of grading can
 * undo.
 */
object SignalPathAudit {

    fun audit(paths: List<SignalPath>): SignalAuditResult {
        // Paths that declare nothing are unknowns, not mismatches.
        val known = paths.filterNot {
            // A path counts as unknown only when range, chroma and bit depth are all undeclared.
            // Color space and frame rate play no part, so a path that declares only those still
            // counts as recorded.
            it.range == QuantisationRange.UNKNOWN
                && it.chroma == ChromaSampling.UNKNOWN && it.bitDepth == null
        }
        // The wall names of the paths the filter above dropped, reported back as pathsMissing.
        val incomplete = paths
            .filter { it !in known }
            .map { it.wallName }

        // Each check below adds to this list in turn, so before sorting the findings follow the
        // order range, color space, chroma, bit depth, frame rate.
        val findings = mutableListOf<SignalFinding>()

        // Video-levels vs full-range mismatch. This one is fatal.
        group(paths) { it.range.takeIf { r -> r != QuantisationRange.UNKNOWN }?.label }
            ?.let { groups ->
                findings += SignalFinding(
                    severity = AuditSeverity.BLOCKING,
                    title = "Video levels differ between walls",
                    explanation = "One wall is being told black is 0 and another that black " +
                        "is 16. The wall on the wrong setting will show crushed blacks and " +
                        "clipped highlights, or washed-out greys, a far bigger difference " +
                        "than anything in the panels themselves, and nothing the color " +
                        "engine can undo.",
                    advice = "Set every processor in this group to the same range as its " +
                        "source. Full range end to end is usual for LED; the point is that " +
                        "they agree.",
                    walls = groups,
                )
            }

        // Every check runs over all paths, not just the known ones. A path with UNKNOWN here
        // returns a null key and group skips it, so an undeclared value never counts as a
        // disagreement.
        group(paths) { it.colorSpace.takeIf { c -> c != SignalColorSpace.UNKNOWN }?.label }
            ?.let { groups ->
                findings += SignalFinding(
                    severity = AuditSeverity.BLOCKING,
                    title = "Walls are being told the content is in different color spaces",
                    explanation = "A processor told the incoming signal is Rec.2020 will " +
                        "interpret the same numbers as far less saturated than one told " +
                        "Rec.709. The walls will disagree on saturation before any " +
                        "calibration is applied.",
                    advice = "Agree one color space across the group and set every " +
                        "processor to it. If the source is signalling it automatically, " +
                        "check that every path is actually carrying the flag.",
                    walls = groups,
                )
            }

        group(paths) { it.chroma.takeIf { c -> c != ChromaSampling.UNKNOWN }?.label }
            ?.let { groups ->
                findings += SignalFinding(
                    severity = AuditSeverity.SIGNIFICANT,
                    title = "Color resolution differs between walls",
                    explanation = "A wall fed 4:2:2 gets half the color detail of one fed " +
                        "4:4:4. Flat fields will still match after calibration, but " +
                        "saturated edges, fine text and graphics will look softer and " +
                        "slightly different in color on the subsampled wall.",
                    advice = "Where the connector has the bandwidth for it, put every wall " +
                        "on 4:4:4. Where it doesn't, expect the difference and note it, " +
                        "this is a bandwidth limit, not a setting mistake.",
                    walls = groups,
                )
            }

        // Keys are formatted text, so walls A, B and C at 10, 10 and 8 bits give {"10-bit": [A,
        // B], "8-bit": [C]} and one finding that lists both groups.
        group(paths) { it.bitDepth?.let { b -> "$b-bit" } }?.let { groups ->
            findings += SignalFinding(
                severity = AuditSeverity.SIGNIFICANT,
                title = "Bit depth differs between walls",
                explanation = "The lower-depth wall will band in gradients and slow fades " +
                    "where the others stay smooth. Solid colors will match; anything " +
                    "graduated will not.",
                advice = "Match the bit depth across the group where the connector and " +
                    "frame rate allow it. If one wall can't reach the others, it is the " +
                    "one to keep off gradient-heavy content.",
                walls = groups,
            )
        }

        // Frame rates are grouped by their formatted label, so two walls at 50 and one at 60 give
        // the keys "50 Hz" and "60 Hz". Walls with no rate are left out.
        group(paths) { it.frameRateHz?.let { f -> "$f Hz" } }?.let { groups ->
            findings += SignalFinding(
                severity = AuditSeverity.MINOR,
                title = "Frame rates differ between walls",
                explanation = "Not a color problem, but walls running at different rates " +
                    "will judder differently against each other and can beat against a " +
                    "camera shutter.",
                advice = "Run the whole group at one rate unless there is a reason not to.",
                walls = groups,
            )
        }

        // sortedBy is stable, so findings are ordered by the severity enum's ordinal and, within
        // one severity, keep the check order above.
        return SignalAuditResult(
            findings = findings.sortedBy { it.severity.ordinal },
            pathsRecorded = known.size,
            pathsMissing = incomplete,
        )
    }

    /** Groups wall names by a picked property; null unless the walls disagree on it. */
    private fun group(
        paths: List<SignalPath>,
        pick: (SignalPath) -> String?,
    ): Map<String, List<String>>? {
        // mapNotNull drops walls whose pick returned null before grouping, and groupBy keeps the
        // keys in the order they were first seen.
        val buckets = paths
            .mapNotNull { p -> pick(p)?.let { it to p.wallName } }
            .groupBy({ it.first }, { it.second })

        // One value means no mismatch, which is the outcome we want.
        if (buckets.size <= 1) return null
        // Only maps with two or more keys reach here. An empty map, when no wall declared a value,
        // or a single shared value returned null above.
        return buckets
    }
}
