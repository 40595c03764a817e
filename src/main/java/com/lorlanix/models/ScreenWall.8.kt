/*
 * Describes one screen wall's processor, signal and converter setup as an immutable value, and
 * derives the hardware plan from it on demand. The processor type fixes ports per OPT and, with
 * effectiveProcessorPorts, the OPT feed count. That feed count limits which CVT boxes fit, which
 * settles the box in use. From the box come the box and fibre-run counts, power, weight,
 * unreachable ports and the per-box port layout. The layout then drives the redundancy sections
 * and the per-port labels. Every derived value is a getter recomputed on each read, so changing
 * the wall means making a new copy.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable
import kotlin.math.ceil
import kotlin.math.min

/**
 * Fields hold the user's raw picks; getters such as cvtBox and validCustomBackups fall back to a
 * valid choice when a stored pick no longer fits.
 */
@Serializable
data class ScreenWall(
    val name: String,

    val processorType: ProcessorType,

    val bitDepth: BitDepth,

    val mxConnection: MXSignalConnection,

    val mxCvtBox: MXCvtBox,

    val mxRedundancyMode: MXRedundancyMode,

    val mxCustomBackups: List<MXBackupPair>,

    val hChassis: HChassis,

    val redundancy: Boolean
) {

    fun withProcessor(pt: ProcessorType): ScreenWall {
        // The current bit depth survives only if the new processor allows it; otherwise the first
        // allowed depth is taken.
        val bd = if (pt.allowedBitDepths.contains(bitDepth)) bitDepth else pt.allowedBitDepths.first()
        val copyWithBd = copy(processorType = pt, bitDepth = bd)
        // A second copy is needed because validCustomBackups reads the port count of the wall it
        // runs on, so the filter must run on the copy that already has the new processor.
        return copyWithBd.copy(mxCustomBackups = copyWithBd.validCustomBackups)
    }

    /** Is the signal redundant? COEX processors follow the MX redundancy mode. */
    val signalRedundant: Boolean
        get() = if (processorType.isCoex) mxRedundancyMode.isRedundant else redundancy

    /** Backup pairs that are valid for the current processor/port count. */
    val validCustomBackups: List<MXBackupPair>
        get() {
            val n = effectiveProcessorPorts
            // A pair stays only if both ports fall in 1..n; with n = 8 a pair (3, 9) is dropped,
            // and with n = 0 every pair is dropped.
            return mxCustomBackups.filter { it.backupPort>=1 && it.backupPort<=n && it.primaryPort>=1 && it.primaryPort <=n }
        }

    /**
     * The MX carries signals over fibre — either natively for optical-only
     * processors, or because the user selected optical on a copper-capable MX.
     * When fibre is in play, a CVT box (media converter) is used.
     */
    val mxUsesCvt: Boolean
        get() = processorType.supportsCvt && (processorType.opticalOnly
                || mxConnection == MXSignalConnection.OPTICAL)

    /** OPT feeds needed for the effective processor ports; 0 without OPTs. */
    val procOptFeeds: Int
        get() {
            val perOpt = procPortsPerOpt
            // For example, 20 ports at 8 per OPT gives ceil(2.5) = 3 feeds.
            return if (perOpt <= 0) 0 else ceil(effectiveProcessorPorts.toDouble() / perOpt).toInt()
        }

    /** CVT boxes whose OPT count fits the processor's OPT feeds (at least 1)
     *  and whose speed matches (5G processor ↔ 5G box). */
    val availableCvtBoxes: List<MXCvtBox>
        get() = MXCvtBox.entries.filter {
            // The floor of 1 still lets single-OPT boxes through when the processor has no OPT
            // feeds.
            it.optsPerBox <= procOptFeeds.coerceAtLeast(1)
                    && it.isFiveGig == processorType.isFiveGig
        }

    /** The CVT box actually in use — the user's pick if it's still available,
     *  otherwise the first valid box. */
    val cvtBox: MXCvtBox
        get() {
            val available = availableCvtBoxes
            // When no box fits, the stored pick is kept as it is rather than leaving no box at
            // all.
            return if (mxCvtBox in available || available.isEmpty()) mxCvtBox
            else available.first()
        }

    /** Processor ports carried per OPT for the selected processor; 0 when it
     *  has no OPT. */
    val procPortsPerOpt: Int
        get() = when {
            // Branch order matters: named processors are matched before the isFiveGig and isCoex
            // flags, so a named type that also has a flag gets its own value.
            processorType == ProcessorType.NOVA_MCTRL4K -> 8
            processorType == ProcessorType.NOVA_H_16XRJ45_FIBER
                    || processorType == ProcessorType.NOVA_H_4XFIBER -> 8
            processorType == ProcessorType.NOVA_CX40_PRO -> 6
            processorType.isFiveGig -> 8
            processorType == ProcessorType.NOVA_MX20
                    || processorType == ProcessorType.NOVA_KU20 -> 6
            processorType.isCoex -> 10
            else -> 0
        }

    /** Chassis model of the processor, or of the H-series chassis for H cards. */
    val chassisModelName: String?
        get() = processorType.chassisName
            ?: if (processorType.isHSeriesCard) hChassis.rawValue else null

    /** Output cards per chassis, or the H-series chassis' count for H cards. */
    val cardsPerChassis: Int?
        get() = processorType.cardsPerChassis
            ?: if (processorType.isHSeriesCard) hChassis.outputCards else null

    /** Chassis needed to hold `cards` cards; null when there's no chassis. */
    fun chassisNeededFor(cards: Int): Int? =
        cardsPerChassis?.let { ceil(cards.toDouble() / it).toInt() }

    /** Label like "<chassis> #2 · Card 3" for a 0-based card index. */
    fun cardSlotLabel(unitIndex: Int): String? {
        val per = cardsPerChassis ?: return null
        val name = chassisModelName ?: return null
        // With 4 cards per chassis, index 5 gives chassis #2, Card 2.
        return "$name #${unitIndex / per + 1} · Card ${unitIndex % per + 1}"
    }

    /** CVT-bound ports per OPT — the box's tap count clamped to the NIC. */
    val cvtUsablePortsPerOpt: Int
        get() = min(procPortsPerOpt, cvtBox.usablePortsPerOpt)

    /** Ports per processor — the controller port need (rounded up) split
     *  evenly across processors, with empty processors dropped. */
    private val cvtPortsPerProcessor: List<Int>
        get() {
            // The non-local returns give an empty list when portsNeeded is null or not positive,
            // so fibre runs and box counts come out as 0.
            val total = (portsNeeded ?: return emptyList()).let {
                if (it <= 0) return emptyList()
                ceil(it).toInt()
            }
            // The spread gives the first rem processors one extra port; 3 ports over 2 processors
            // gives [2, 1], and 3 over 4 gives [1, 1, 1, 0], filtered to [1, 1, 1].
            val procs = (baseProcessorCount ?: 1).coerceAtLeast(1)
            val base = total / procs
            val rem = total % procs
            return (0 until procs).map { base + if (it < rem) 1 else 0 }.filter { it > 0 }
        }

    /**
     * Distinct OPTs needed to feed `ports` CVT-bound processor ports of one
     * processor. At least 1, clamped to the processor's OPT count.
     */
    private fun cvtFeedsForPorts(ports: Int): Int =
        ceil(ports.toDouble() / cvtUsablePortsPerOpt.coerceAtLeast(1)).toInt()
            .coerceIn(1, procOptFeeds.coerceAtLeast(1))

    /** OPT-to-CVT fibre runs (one cable per feed). Zero when fibre is not in
     *  play. */
    val cvtFiberRunsNeeded: Int
        get() = if (!mxUsesCvt) 0
        else cvtPortsPerProcessor.sumOf { cvtFeedsForPorts(it) }

    /** Total CVT boxes required — each processor's box count uses the SAME
     *  per-run feed pool as`cvtFiberRunsNeeded`, so the box count and the
     *  fibre run count can never disagree. */
    val cvtBoxesNeeded: Int
        get() {
            if (!mxUsesCvt) return 0
            // Boxes are rounded up per processor, so processors never share a box; 3 feeds with 2
            // OPTs per box needs 2 boxes.
            val opts = cvtBox.optsPerBox.coerceAtLeast(1)
            return cvtPortsPerProcessor.sumOf { ports ->
                ceil(cvtFeedsForPorts(ports).toDouble() / opts).toInt()
            }
        }

    /** Combined watts of the converter boxes. */
    val cvtBoxWatts: Double get() = cvtBoxesNeeded * cvtBox.watts

    /** Combined converter-box weight, lbs. */
    val cvtBoxWeightLbs: Double get() = cvtBoxesNeeded * cvtBox.weightKg * 2.2046

    /** Processor port numbers that no CVT box breaks out to. Within each OPT
     *  group of `procPortsPerOpt` ports, the positions beyond the box's usable
     *  ports per OPT can't be mapped, so the same overflow repeats every group.
     *  Empty when every port maps. */
    val mxUnavailablePorts: Set<Int>
        get() {
            if (!mxUsesCvt) return emptySet()
            val perOpt = procPortsPerOpt
            val usable = cvtBox.usablePortsPerOpt
            if (perOpt <= 0 || perOpt <= usable) return emptySet()
            // With 10 ports per OPT, 8 usable and 20 ports, positions 9 and 10 of each group fail,
            // giving {9, 10, 19, 20}.
            return (1..effectiveProcessorPorts).filter { ((it - 1) % perOpt) + 1 > usable }.toSet()
        }

    /** Processor ports that can actually be mapped — every port the box can
     *  reach, at least 1. */
    val usableProcessorPorts: Int
        get() = (effectiveProcessorPorts - mxUnavailablePorts.size).coerceAtLeast(1)

    /** Mappable processor ports, in order, with the unreachable ones removed. */
    val availableProcessorPortNumbers: List<Int>
        get() = (1..effectiveProcessorPorts).filter { it !in mxUnavailablePorts }

    // MARK: - CVT box port layout

    /**
     * The physical layout of the converter boxes — one entry per box. OPTs fill
     * box by box in order. Each OPT gets a section of max(usable ports, ports
     * per OPT) box ports, numbered continuously across the box's sections; the
     * first usable ones map in order onto that OPT's processor ports and the
     * rest are left disconnected (null processor port).
     */
    fun cvtBoxLayout(): List<CvtBoxLayout> {
        if (!mxUsesCvt) return emptyList()
        val opts = procPortsPerOpt
        if (opts <= 0) return emptyList()
        val ports = effectiveProcessorPorts
        // For example, 20 ports at 10 per OPT gives 2 OPTs; a short final OPT still counts.
        val totalOpts = ceil(ports.toDouble() / opts).toInt()

        val box = cvtBox
        val live = box.usablePortsPerOpt
        // Each section is at least as wide as the OPT, so box port numbers stay continuous even
        // when the box has fewer live ports.
        val labelsPerSection = maxOf(live, opts)    // box ports per OPT section

        val boxes = mutableListOf<CvtBoxLayout>()
        var boxIndex = 0
        var opt0 = 0
        while (opt0 < totalOpts) {
            val ranges = mutableListOf<IntRange>()
            val slots = mutableListOf<CvtPortSlot>()
            for (s in 0 until box.optsPerBox) {
                val opt = opt0 + s
                if (opt >= totalOpts) break
                val baseProc = opt * opts
                // The last OPT can be partial, so its processor range is clipped to the total port
                // count.
                val procEnd = min(baseProc + opts, ports)

                // map live components in order onto ports from START.
                val mappable = minOf(live, procEnd - baseProc)
                ranges += (baseProc + 1)..(baseProc + mappable)
                for (label in 1..labelsPerSection) {
                    val procPort = if (label <= mappable) baseProc + label else null
                    // Box port numbers run on across sections: with 10 labels per section, section
                    // 1 numbers 11..20, where 11..18 map to processor ports 11..18 when 8 are
                    // live, and 19 and 20 stay null.
                    slots += CvtPortSlot(s * labelsPerSection + label, procPort)
                }
            }
            boxes += CvtBoxLayout(boxIndex + 1, ranges, slots)
            boxIndex += 1
            // Boxes step by optsPerBox, so only the last box can hold fewer OPTs.
            opt0 += box.optsPerBox
        }
        return boxes
    }

    /**
     * The OD redundancy section feeding each box, in the same order as
     * `cvtBoxLayout`.
     *
     *   - SPLIT: boxes whose first processor port lies in the top half
     *     (ports ≤ total/2) take A, C, E, G in turn; the rest take
     *     B, D, F, H. Past the end of either list the last section repeats.
     *   - Other modes: boxes ascend A, B, C, D, …
     */
    fun cvtBoxSections(): List<XDSection> {
        val layout = cvtBoxLayout()
        if (layout.isEmpty()) return emptyList()
        val all = XDSection.entries
        if (mxRedundancyMode == MXRedundancyMode.SPLIT) {
            // Integer division: 20 ports give half 10, so a box starting at port 11 takes a
            // redundant section.
            val half = effectiveProcessorPorts / 2
            val primaries = listOf(XDSection.A, XDSection.C, XDSection.E, XDSection.G)
            val redundants = listOf(XDSection.B, XDSection.D, XDSection.F, XDSection.H)
            var p = 0; var r = 0
            return layout.map { box ->
                val firstPort = box.procRanges.firstOrNull()?.first ?: 1
                // The post-increments advance each list separately, and the clamp repeats G or H
                // once a list runs out.
                if (firstPort <= half) primaries[minOf(p++, primaries.size - 1)]
                else redundants[minOf(r++, redundants.size - 1)]
            }
        }
        // other modes: boxes ascend A, B, C, D, …
        return layout.indices.map { all[minOf(it, all.size - 1)] }
    }

    /** Locate a processor port on the box chain — the OD redundancy section of
     *  its box and the box port label, e.g. "A1". Null when CVT isn't in play
     *  or no box port maps to the controller port. */
    fun cvtPortSlot(controllerPort: Int): Pair<XDSection, Int>? {
        if (!mxUsesCvt) return null
        // Sections are built once and matched to boxes by index; the first box with a matching
        // slot wins.
        val sections = cvtBoxSections()
        cvtBoxLayout().forEachIndexed { boxIndex, box ->
            val slot = box.slots.firstOrNull { it.procPort == controllerPort }
            if (slot != null) {
                // A falls in only if there are fewer sections than boxes, which cannot happen
                // while both come from the same layout.
                val section = if (boxIndex < sections.size) sections[boxIndex] else XDSection.A
                return section to slot.boxPortLabel
            }
        }
        return null
    }

    /** Display string like "A1" / "B2" for a controller port. Null when CVT isn't
     *  in play or no box port maps to the controller port. */
    fun cvtPortLabel(controllerPort: Int): String? {
        val slot = cvtPortSlot(controllerPort) ?: return null
        // For example, section A with box port 1 gives "A1".
        return "${slot.first.rawValue}${slot.second}"
    }

    /** CVT compliance caveats worth surfacing on the mapping screen. */
    val mxWarnings: List<String>
        get() {
            val notes = mutableListOf<String>()
            // Both notes need fibre in use, the CVT4K box and a COEX processor.
            if (mxUsesCvt && cvtBox == MXCvtBox.CVT4K && processorType.isCoex) {
                notes += "CVT4K requires firmware V1.0.6 or later to work with COEX controllers."
                // Only when some processor ports can't be reached through the box.
                if (mxUnavailablePorts.isNotEmpty()) {
                    // This note is added only when some processor ports are unreachable through
                    // the box.
                    notes += "CVT4K with COEX exposes only 8 ports per OPT, ports 9/10 (and 19/20) are unavailable."
                }
            }
            return notes
        }

}
