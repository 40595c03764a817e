/*
 * Models one video wall's configuration and derives its physical, electrical and signal figures
 * from it on every read, with nothing cached. The mutable fields hold the panel grid, product,
 * processor settings, brightness and canvas window. Getters layer on each other: tile counts and
 * round-corner deltas feed power and weight, while processor type, frequency and bit depth set
 * pixels per port, which sets panels per port. Panels per port in turn drives the Ultra Low
 * Latency chain layout and the Helios switch counts. Changing any var field changes every derived
 * value on the next read.
 */
package com.lorlanix.models

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.serialization.Serializable
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Serializable so a whole wall configuration round-trips as one value; groupCanvasCrop is the only
 * field that cannot be reassigned.
 */
@Serializable
@StabilityInferred(parameters = 0)
data class ScreenWall(
    var widthPanels: Int,
    var heightRows: Int,
    var product: ProductType,
    var processorType: ProcessorType,
    var frequency: Frequency,
    var bitDepth: BitDepth,
    var heliosSwitchMode: HeliosSwitchMode,
    var heliosRedundancyMode: HeliosRedundancyMode,
    var ultraLowLatency: Boolean,
    var ullCabling: UllCabling,
    var mxReceivingCard: MXReceivingCard,
    var mxPortMode: MXPortMode,
    /** Spec of a custom product. */
    var customSpec: CustomProduct?,
    /** Projector / TV display configuration. */
    var projectorSpec: ProjectorSpec?,
    /** 0–100. */
    var brightnessPercent: Double,
    /** Manual canvas height in pixels; null means unbounded. */
    var manualCanvasHeight: Int?,
    var manualCanvasOffsetY: Int,
    /** Part of the group canvas this screen receives; null when none is set. */
    val groupCanvasCrop: CanvasCrop?,
) {

    // ==================== DERIVED PROPERTIES ====================

    /**
     * The in-use window is a pixel window (split on pixel boundaries).
     * Row stats count every real canvas row the window touches — partial
     * strips count. Half vs full is a row property either way.
     */
    val canvasLogicalRowStats: CanvasLogicalRowStats
        get() {
            val crop = groupCanvasCrop
            // Fast path: with no crop, no manual height and no offset, the window covers the whole
            // wall, so the wall's own row totals are returned unchanged.
            if (crop == null && manualCanvasHeight == null && manualCanvasOffsetY == 0) {
                return CanvasLogicalRowStats(fullRows, halfRowCount, pixelHeight)
            }
            // A group crop takes precedence over the manual settings, so manualCanvasOffsetY and
            // manualCanvasHeight are ignored whenever a crop exists.
            val cy1 = if (crop != null) crop.y1 else manualCanvasOffsetY
            val cy2 = if (crop != null) {
                crop.y2
            } else {
                // A null manual height leaves the window open downward to Int.MAX_VALUE, so every
                // row from the offset onward counts.
                manualCanvasHeight?.let { cy1 + it } ?: Int.MAX_VALUE
            }
            var y = 0
            var full = 0
            var half = 0
            var px = 0
            // Walks rows top to bottom, accumulating each row's pixel top in y. Half rows are
            // pixelsTall / 2 high, so later rows shift up accordingly.
            for (row in 0 until heightRows) {
                val isHalf = isHalfHeightPanel(row, 0)
                val rh = if (isHalf) pixelsTall / 2 else pixelsTall
                val ry2 = y + rh
                // The test uses half-open spans, so a row that only touches the window edge is not
                // counted. For example, with three full 100 px rows, width 200 and a window of
                // 150..250, rows 1 and 2 each overlap 50 px. That gives full = 2 and px = 20000.
                if (y < cy2 && ry2 > cy1) {
                    val overlapH = min(ry2, cy2) - max(y, cy1)
                    px += overlapH * pixelsWide
                    if (isHalf) half++ else full++
                }
                y += rh
            }
            // Summed overlap area divided by tile width gives the window's pixel height (20000 /
            // 200 = 100 in the example above); max(1, …) avoids dividing by zero width.
            return CanvasLogicalRowStats(full, half, px / max(1, pixelsWide))
        }

    val dimensionsFt: String get() {
        // An empty wall reports an empty string rather than zero dimensions.
        if (isEmpty) return ""
        val w = getRounded1(widthPanels * panelWidthFt)
        val h = getRounded1(heightPanels * panelHeightFt)
        return "${w}w × ${h}h (ft)"
    }

    val dimensionsM: String get() {
        if (isEmpty) return ""
        val w = getRounded1(widthPanels * panelWidthM)
        val h = getRounded1(heightPanels * panelHeightM)
        return "${w}w × ${h}h (m)"
    }

    /**
     * Projector walls report their grid count instead of physical size; any display type other
     * than TV_MONITOR, including a null spec, is labelled projectors.
     */
    fun dimensions(useMetric: Boolean) = when {
        isProjector -> "$widthPanels × $heightRows " + when (projectorSpec?.displayType) {
            DisplayType.TV_MONITOR -> "displays"
            else -> "projectors"
        }
        useMetric -> dimensionsM
        else -> dimensionsFt
    }

    /** Extra watts a group's round corners draw over stock rate. */
    private val cornerTilePowerDelta: Double
        get() {
            // Each round corner takes the place of a stock tile, so only the difference from
            // wattsPerPanel is added.
            val corners = activeFixtures.filter { it.kind == FixtureKind.ROUND_CORNER }
            if (corners.isEmpty()) return 0.0
            return corners.sumOf { c ->
                when (product) {
                    // Graphite half walls always use the 100 W corner figure; other products pick
                    // 100 W or 260 W by whether the corner's row is a half row.
                    ProductType.GRAPHITE_HALF -> 100.0 - wattsPerPanel // always half rate
                    else -> if (isHalfRowTile(c.row)) 100.0 - wattsPerPanel
                            else 260.0 - wattsPerPanel
                }
            }
        }

    /** Extra pounds the group's round corners add over stock tile weight. */
    private val cornerTileWeightDelta: Double
        get() {
            val corners = activeFixtures.filter { it.kind == FixtureKind.ROUND_CORNER }
            if (corners.isEmpty()) return 0.0
            val cornerLbs = 7.2 * 2.2046  // corner tile = 7.2 kg
            return corners.sumOf { c ->
                when (product) {
                    // On Graphite full rows, the corner together with a half tile takes the place
                    // of one full tile.
                    ProductType.GRAPHITE -> // on half rows the corner replaces a half tile
                        if (isHalfRowTile(c.row)) cornerLbs - weightPerHalfTile
                        else cornerLbs + weightPerHalfTile - weightPerFullTile
                    else -> cornerLbs - weightPerFullTile
                }
            }
        }

    /** LED panels' own draw, including the round-corner delta. */
    private val ledPanelWatts: Double? get() {
        if (isEmpty) return null
        // Full and half tiles are costed separately only when a half-tile rate is known and half
        // tiles exist; otherwise every panel draws the full rate.
        return if (halfTileWatts != null && halfTileCount > 0) {
            (fullTileCount * wattsPerPanel + halfTileCount * halfTileWatts!!) + cornerTilePowerDelta
        } else {
            totalPanelCount * wattsPerPanel + cornerTilePowerDelta
        }
    }

    /** Panel watts without the structural tiles, plus the CVT box draw. */
    val powerWatts: Double? get() = ledPanelWatts
        ?.let { it - getStructuralTileWatts(this) + cvtBoxWatts }

    /** [powerWatts] with the brightness applied to the panels only; the CVT box is not dimmed. */
    val adjustedPowerWatts: Double? get() = ledPanelWatts
        ?.let { ((it - getStructuralTileWatts(this)) * (brightnessPercent / 100.0) + cvtBoxWatts) }

    /** Panels + corner-tile delta + the custom product's brick frame, if any. */
    private val tileWeightLbs: Double get() {
        // Uses the same split between full and half tiles as ledPanelWatts, keyed on
        // halfTileWeightLbs.
        val panels = if (halfTileWeightLbs != null && halfTileCount > 0) {
            fullTileCount * weightPerFullTile + halfTileCount * halfTileWeightLbs!!
        } else {
            totalPanelCount * weightPerFullTile
        }
        return panels + cornerTileWeightDelta + brickFrameWeightLbs
    }

    /** Brick frame + bar weight of a custom product, sized to the wall, kg converted to lbs. */
    private val brickFrameWeightLbs: Double get() {
        // Only CUSTOM products with brick frames contribute weight; every other case adds 0.
        if (product != ProductType.CUSTOM) return 0.0
        val b = customSpec?.brickFrames ?: return 0.0
        return (b.frameWeightKg(widthPanels, heightRows) +
            b.barWeightKg(widthPanels, heightRows)) * 2.2046
    }

    val panelWeightLbs: Double get() = tileWeightLbs

    /**
     * Signal and power gear weight: XD boxes (4.7 kg), QDS boxes (3.5 kg),
     * signal cables (1 kg per two ports, doubled when redundant),
     * Graphite adds 0.1 kg power cable + 0.15 kg per tile,
     * Socapex (widthPanels / 2 / 6): 6.8 kg cable + 27 kg box each,
     * plus the CVT box.
     */
    private val signalPowerWeightLbs: Double
        get() {
            // Empty walls and projector walls carry no signal or power gear.
            if (isEmpty || isProjector) return 0.0
            val kgToLbs = 2.2046
            var weight = 0.0
            xdBoxesNeeded?.let { xd ->
                weight += xd * 4.7 * kgToLbs
            }
            weight += qdsBoxesNeeded * 3.5 * kgToLbs
            portsNeeded?.let { ports ->
                val cableCount = ceil(ports / 2.0)
                weight += cableCount * 1.0 * kgToLbs
                if (signalRedundant) {
                    weight += cableCount * 1.0 * kgToLbs
                }
            }
            // Only the two Graphite products add per-tile power cable and tile weight.
            val gpTileCount = if (product != ProductType.GRAPHITE && product != ProductType.GRAPHITE_HALF) 0
                else totalPanelCount
            weight += gpTileCount * 0.1 * kgToLbs
            weight += gpTileCount * 0.15 * kgToLbs
            // Integer division truncates twice. For example, 25 panels wide gives 25 / 2 = 12,
            // then 12 / 6 = 2 Socapex runs, and fewer than 12 panels wide gives none.
            val socapexQty = widthPanels / 2 / 6
            weight += socapexQty * 6.8 * kgToLbs
            weight += socapexQty * 27.0 * kgToLbs
            weight += cvtBoxWeightLbs
            return weight
        }

    val processingWeightLbs: Double
        get() {
            if (isEmpty || isProjector) return 0.0
            // An MX processor on a CVT counts only the CVT box as processing gear; the XD/QDS
            // boxes are not included here.
            if (mxUsesCvt) return cvtBoxWeightLbs
            if (!processorType.usesDistributionBoxes) return 0.0
            val xd = xdBoxesNeeded ?: return 0.0
            return (xd * 4.7 + qdsBoxesNeeded * 3.5) * 2.2046
        }

    /**
     * Cable weight is whatever signal/power gear weight is not processing boxes, floored at zero.
     */
    val cableWeightLbs: Double get() = max(0.0, signalPowerWeightLbs - processingWeightLbs)

    val weightLbs: Double?
        get() {
            if (isEmpty) return null
            // Total weight combines tiles with all signal and power gear, passed through ceiledTo
            // with 2.
            return ceiledTo(tileWeightLbs + signalPowerWeightLbs, 2)
        }

    // ==================== ULTRA LOW LATENCY ====================

    val ullActive: Boolean get() = ultraLowLatency && processorType == ProcessorType.MEGAPIXEL_HELIOS

    /** Panels one full (not halved) chain can carry. */
    private val rawPanelsPerChain: Int
        get() {
            // Tile area uses the processor's load width, so chains are sized on signalTileWidthPx
            // rather than the physical width.
            val tilePx = max(1, signalTileWidthPx * pixelsTall)
            return max(1, rawMaxPixelsPerPort / tilePx)
        }

    /**
     * A single column applies when the whole canvas height in rows fits on one unhalved chain;
     * cabling choice is then irrelevant.
     */
    val ullSingleColumn: Boolean get() = ullActive && canvasHeightRows <= rawPanelsPerChain

    val ullEffectiveCabling: UllCabling?
        get() = if (!ullActive) null else if (ullSingleColumn) null else ullCabling

    val ullHalvesChain: Boolean get() = ullEffectiveCabling == UllCabling.STACKED

    val ullSummaryLabel: String?
        get() = when {
            !ullActive -> null
            ullSingleColumn -> "Ultra Low Latency, single column"
            // ullSingleColumn is checked first, so reading ullCabling here matches
            // ullEffectiveCabling.
            ullCabling == UllCabling.INTERLEAVED ->
                "Ultra Low Latency, interleaved columns ($ullPortsPerColumn ports per column)"
            else -> "Ultra Low Latency, stacked columns (½ chain, " + getClean(maxPanelsPerPort) + " tiles)"
        }

    val ullPortsPerColumn: Int
        get() {
            if (!ullActive) return 1
            // Example: 10 canvas rows at 4.5 panels per port floors to 4 per port, so ceil(10 / 4)
            // = 3 ports per column.
            val perPort = max(1, floor(maxPanelsPerPort).toInt())
            return max(1, ceil(canvasHeightRows.toDouble() / perPort).toInt())
        }

    val ullSiteNotes: String?
        get() {
            if (!ullActive) return null
            val parts = mutableListOf("Chains run in columns")
            when {
                ullSingleColumn -> parts.add("one chain per column")
                ullCabling == UllCabling.INTERLEAVED ->
                    parts.add("ports alternate down each column (1, 4, 7 / 2, 5, 8 …)")
                else -> parts.add("chain halved, and only the TOP HALF of the input canvas may be used")
            }
            parts.add("set NanoSync sync delay to 0")
            return parts.joinToString(" · ")
        }

    // ==================== PORT CAPACITY ====================

    /** Pixels per port before any Ultra Low Latency halving. */
    private val rawMaxPixelsPerPort: Int
        get() {
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                // Raw capacity ignores stacked halving; rawPanelsPerChain uses it to decide
                // single-column mode before halving applies.
                return ProcessorType.heliosPixelsPerPort(frequency.hz, bitDepth.bits, heliosSwitchMode)
            }
            return nonHeliosMaxPixelsPerPort
        }

    val maxPixelsPerPort: Int
        get() {
            if (processorType == ProcessorType.MEGAPIXEL_HELIOS) {
                val raw = ProcessorType.heliosPixelsPerPort(frequency.hz, bitDepth.bits, heliosSwitchMode)
                // Stacked cabling halves the chain. For example, a raw 500000 pixels becomes
                // 250000, and never less than 1.
                return if (ullHalvesChain) max(1, raw / 2) else raw
            }
            return nonHeliosMaxPixelsPerPort
        }

    private val nonHeliosMaxPixelsPerPort: Int
        get() {
            // The checks are ordered: five-gig, COEX, the Nova gigabit table and a fixed per-type
            // limit come before the general formula.
            if (processorType.isFiveGig) {
                return ProcessorType.novaFiveGigPixelsPerPort(processorType, frequency.hz, bitDepth.bits)
            }
            if (processorType.isCoex) {
                return mxMaxPixelsPerPort
            }
            if (processorType.usesNovaGigabitPortTable) {
                return ProcessorType.novaGigabitPixelsPerPort(frequency.hz, bitDepth.bits, bitDepth.isULL)
            }
            processorType.fixedMaxPixelsPerPort?.let { return it }
            val ullDivisor = if (bitDepth.isULL) 2 else 1
            // Integer formula. For example, 60 Hz at 8 bits gives 252000000 / 480 = 525000, halved
            // to 262500 when the bit depth is ULL.
            return 252_000_000 / (frequency.hz * bitDepth.bits) / ullDivisor
        }

    private val mxMaxPixelsPerPort: Int
        get() {
            // The divisor rises with bit depth; only depths between 9 and 11 bits depend on the
            // receiving card. For example, 60 Hz at 8 bits gives 950000000 / 1440 = 659722.
            val k = when {
                bitDepth.bits <= 8 -> 24
                bitDepth.bits >= 12 -> 48
                mxReceivingCard == MXReceivingCard.A10S_A8S_PRO -> 32
                else -> 48
            }
            return 950_000_000 / (frequency.hz * k)
        }

    /** Tile width as the processor loads it (never below its minimum load width). */
    val signalTileWidthPx: Int
        get() = processorType.coexMinLoadWidth?.let { max(it, pixelsWide) } ?: pixelsWide

    /** Graphite rounds down to half panels, everything else to whole panels. */
    val maxPanelsPerPort: Double
        get() {
            val raw = maxPixelsPerPort.toDouble() / (signalTileWidthPx * pixelsTall)
            // Only GRAPHITE keeps half panels. For example, a raw 3.7 becomes 3.5, while
            // GRAPHITE_HALF and the rest get 3.
            return if (product == ProductType.GRAPHITE) floor(raw * 2) / 2 else floor(raw)
        }

    val qdsBoxesNeeded: Int
        get() {
            if (!processorType.usesQDSBoxes) return 0
            // When the processor count is unknown (null), zero QDS boxes are counted.
            return (processorsNeededAlone ?: 0) * processorType.qdsBoxesPerUnit
        }

    val xdPortsPerBox: Int get() = processorType.portsPerDistributionBox ?: 10

    /** Maps a processor port to its QDS box, QDS port, XD box and XD slot. */
    fun sq200PortPath(panelPort: Int): Sq200PortPath? {
        if (!processorType.usesQDSBoxes) return null
        val perBox = xdPortsPerBox
        // Ports outside 1..portsPerUnit, or a non-positive box size, yield null instead of a path.
        if (panelPort < 1 || panelPort > processorType.portsPerUnit || perBox <= 0) return null
        // Example with 10 ports per XD box and 4 ports per QDS: port 23 gives xdIndex 2 and slot
        // 3, landing on QDS box 1, port 3, labelled Q1·F3·P3.
        val xdIndex = (panelPort - 1) / perBox
        val slot = (panelPort - 1) % perBox + 1
        val perQds = processorType.qdsPortsPerBox
        val qdsBox = xdIndex / perQds + 1
        val qdsPort = xdIndex % perQds + 1
        return Sq200PortPath(qdsBox, qdsPort, xdIndex + 1, slot)
    }

    fun sq200PortLabel(panelPort: Int): String? =
        sq200PortPath(panelPort)?.let { "Q${it.qdsBox}·F${it.qdsPort}·P${it.xdSlot}" }

    // ==================== HELIOS SWITCHES ====================

    val heliosUplinkPixels: Int
        get() = if (processorType == ProcessorType.MEGAPIXEL_HELIOS)
            /**
             * Non-Helios processors report zero uplink pixels.
             */
            ProcessorType.heliosPixelsPerUplink(frequency.hz, bitDepth.bits) else 0

    val heliosPortsPerSwitch: Int
        get() {
            if (processorType != ProcessorType.MEGAPIXEL_HELIOS) {
                return processorType.portsPerDistributionBox ?: 0
            }
            val perPort = maxPixelsPerPort
            // A zero per-port capacity falls back to the 12-port maximum.
            if (perPort <= 0) return 12
            // Example: 1000000 uplink pixels at 300000 per port gives 3 ports, clamped to 1..12.
            return (heliosUplinkPixels / perPort).coerceIn(1, 12)
        }

    val heliosSwitchesPerProcessor: Int get() = 8

    /** In port-redundancy mode half of each switch's ports are backups. */
    val heliosPrimaryPortsPerSwitch: Int
        get() = when (heliosRedundancyMode) {
            // Odd port counts round the primaries down, and there is always at least one primary.
            HeliosRedundancyMode.PORT_REDUNDANCY -> max(1, heliosPortsPerSwitch / 2)
            else -> heliosPortsPerSwitch
        }

    /**
     * Spreads primary ports evenly across processors, rounding up, then counts switches per
     * processor. Seamless mode doubles the result. For example, 30 ports on 2 processors with 6
     * primaries per switch gives 2 × 3 × 2 = 12 switches.
     */
    fun heliosSwitchesForPorts(primaryPorts: Int, procCount: Int): Int {
        val perSwitch = heliosPortsPerSwitch
        if (primaryPorts <= 0 || perSwitch <= 0) return 0
        val primariesPerSwitch = heliosPrimaryPortsPerSwitch
        val mirrorSwitches = if (heliosRedundancyMode == HeliosRedundancyMode.SEAMLESS_SWITCH) 2 else 1
        val units = max(1, procCount)
        val perProcPorts = ceil(primaryPorts.toDouble() / units).toInt()
        if (perProcPorts <= 0) return 0
        return units * ceil(perProcPorts.toDouble() / primariesPerSwitch).toInt() * mirrorSwitches
    }

    val effectiveProcessorPorts: Int
        get() = when {
            // The MX40 reports 40 ports only in forty-port mode; otherwise it uses its unit port
            // count.
            processorType == ProcessorType.NOVA_MX40 && mxPortMode == MXPortMode.FORTY_PORT -> 40
            processorType == ProcessorType.MEGAPIXEL_HELIOS -> heliosSwitchesPerProcessor * when (heliosRedundancyMode) {
                // Port redundancy counts primaries and their backups. For example, 5 ports per
                // switch yields 2 primaries, so 8 × 4 = 32 ports.
                HeliosRedundancyMode.PORT_REDUNDANCY -> 2 * heliosPrimaryPortsPerSwitch
                else -> heliosPortsPerSwitch
            }
            else -> processorType.portsPerUnit
        }
}
