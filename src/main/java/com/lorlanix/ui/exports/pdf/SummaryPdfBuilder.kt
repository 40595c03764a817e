/*
 * Renders a project's LED fact sheet to PDF bytes by driving one PdfCanvas from top to bottom, in
 * this order: header, overview and power/weight cards, weight breakdown, product mix, screen
 * grids, curve plans, brick frames, processor layout, landscape wiring pages and gear lists. Every
 * section draws relative to the canvas's shared pen (its current y) and leaves the pen below what
 * it drew, so the sections must run in sequence and each helper must move the pen itself. Page
 * breaks are decided before a block is drawn, from checkBreak, cv.remaining or explicit newPage
 * calls. Raw drawing on cv.cb converts top-left y values with cv.bY.
 */
package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.gear.GearExportLists
import com.lorlanix.models.BitDepth
import com.lorlanix.models.BrickFrameSystem
import com.lorlanix.models.CurveMode
import com.lorlanix.models.Frequency
import com.lorlanix.models.GearItem
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.aspectRatioLabel
import com.lorlanix.models.defaultProcessorIps
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.handAssignedPortLabels
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.resolvedProcessorIp
import com.lorlanix.models.rounded1
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.routing.curvePolyline
import com.lorlanix.ui.exports.boundingPixelHeight
import com.lorlanix.ui.exports.boundingPixelWidth
import com.lorlanix.ui.exports.buildSummaryGroups
import com.lorlanix.ui.exports.computeSummaryStats
import com.lorlanix.ui.exports.groupDisplayName
import com.lorlanix.ui.screenDisplayName
import com.lorlanix.ui.wiring.InputSelection
import com.lorlanix.ui.wiring.effectiveInputSelection
import com.lorlanix.ui.wiring.layoutPalette
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Swatch colours as 0xRRGGBB. */
private val swatchPalette = intArrayOf(
    0x5775A3, 0x4F8F66, 0x805CA3, 0x9E5757, 0xA87A47, 0x478C94, 0xA39447, 0xA8668C,
)

private val GRAY = PdfColor.GRAY
private val DARK_GRAY = PdfColor.DARK_GRAY

/**
 * Returns the bytes from cv.finish() after every section has drawn into one canvas. walls supplies
 * the panel counts, product mix and gear lists. allScopedWalls supplies the stats, weights, screen
 * groups, curve plans and brick frames. Processor rows are derived from every screen in
 * store.walls. isBreakout takes precedence over gearListByScreen when the gear list is chosen.
 */
fun buildSummaryPdf(
    store: ProjectStore,
    walls: List<ScreenWall>,
    useMetric: Boolean,
    version: Int,
    text: TextMeasurer,
    logo: RasterPixels?,
    footerIcon: RasterPixels?,
    /** Inventory on hand, for gear usage. */
    stockLookup: ((String) -> Int?)?,
    dateLabel: String,
    /** All screens in scope: stats, weights and screen groups come from these. */
    allScopedWalls: List<ScreenWall>,
    /** A separate gear list for every screen, not one for the project. */
    gearListByScreen: Boolean = false,
    /** Breakout sheet: no processor configs in the stats, and the breakout gear list. */
    isBreakout: Boolean = false,
    /** Optional line under the fact-sheet badge. */
    pdfSubtitle: String? = null,
): ByteArray {
    // Every draw call below goes through this canvas and positions itself from its pen, left
    // margin and content width.
    val cv = PdfCanvas(store.projectName.value, version, footerIcon)
    // Stats over the non-empty screens in scope.
    val statsWalls = allScopedWalls.filter { !it.isEmpty }
    // Empty screens are dropped first, so they add nothing to the screen count, power, amps or
    // phase figures on the cards below.
    val stats = computeSummaryStats(
        statsWalls,
        store.powerStandard.value,
        if (isBreakout) emptyList() else store.processorConfigs.value,
    )

    // Header
    val headerH = 44f
    var nameX = 0f
    // The name column starts at the left margin and moves right only after a logo has been drawn
    // successfully.
    nameX = cv.left
    // A logo with a zero width or height is skipped, which also keeps the aspect and scale
    // divisions below away from zero.
    if (logo != null && logo.width > 0 && logo.height > 0) {
        // The brand mark with a soft grey shadow, so it reads on white.
        runCatching {
            // runCatching swallows any failure in this block. Because nameX is assigned last, a
            // failure anywhere leaves the project name at the left margin instead of beside a
            // half-drawn logo.
            val shadowPx = 4
            // The shadowed image is drawn shifted up and left by pad source pixels, which is 12
            // for a 4 px shadow, converted to points with the same scale as the logo.
            val pad = shadowPx * 3
            val shadowed = logoWithShadow(logo, shadowPx)
            val lh = 30f
            val aspect = logo.width.toFloat() / logo.height.coerceAtLeast(1)
            // For a 600 × 200 logo, aspect 3 gives lw = 90 pt. A very wide mark is capped at 150
            // pt here, and this width only decides where the name starts.
            val lw = (lh * aspect).coerceAtMost(150f)
            // Centres the 30 pt logo in the 44 pt header band, (44 - 30) / 2 = 7 pt below the pen.
            val ly = cv.pen + (headerH - lh) / 2
            // Points per source pixel, taken from the logo height alone. The shadowed image is
            // scaled by the same factor, so the shadow keeps its size relative to the logo.
            val scale = lh / logo.height
            cv.drawImage(
                shadowed,
                cv.left - pad * scale,
                ly - pad * scale,
                shadowed.width * scale,
                shadowed.height * scale,
            )
            // The project name and date start 12 pt right of the logo's width.
            nameX = cv.left + lw + 12f
        }
    }
    cv.label(store.projectName.value, nameX, cv.pen + 5, 17f, true)
    cv.label("Generated $dateLabel", nameX, cv.pen + 28, 7.5f, color = GRAY)
    // A version below 1 shows the badge alone. Version 3 gives "LED FACT SHEET  ·  v3".
    val vLabel = if (version >= 1) "  ·  v$version" else ""
    cv.labelRight(
        "LED FACT SHEET" + vLabel,
        cv.left + cv.contentW,
        cv.pen + 14,
        8.5f,
        true,
        GRAY,
    )
    // Optional context line under the badge.
    if (pdfSubtitle != null) {
        // Sits at the same 28 pt offset as the date line, right-aligned to the content edge, so it
        // shares the header band with the badge.
        cv.labelRight(pdfSubtitle, cv.left + cv.contentW, cv.pen + 28, 8.0f, color = GRAY)
    }
    // All header text was placed at fixed offsets from the unchanged pen. The pen moves past the
    // whole 44 pt band only here.
    cv.pen = cv.pen + headerH
    cv.gap(8f)
    cv.hLine()
    cv.gap(10f)

    // Project overview stat cards.
    cv.line("PROJECT OVERVIEW", size = 6.5f, bold = true, color = GRAY)
    cv.gap(6f)
    // Panel and port figures come from the LED screens; projectors add one processor each.
    val ledWalls = walls.filter { !it.isProjector }
    // Projectors are counted over every non-empty screen in scope, while the LED list above comes
    // from walls. The processor card therefore adds one unit per scoped projector to the stats
    // total.
    val projWalls = statsWalls.filter { it.isProjector }
    // The panel total counts LED screens only. Projectors contribute no panels.
    val panels = ledWalls.sumOf { it.totalPanelCount }

    data class Stat(val label: String, val value: String, val unit: String)
    val stats4 = buildList<Stat> {
        add(Stat("Screens", stats.logicalScreenCount.toString(), "screens"))
        val totalProc = stats.totalProcessors + projWalls.size
        add(Stat("Processors", totalProc.toString(), "units"))
        /**
         * The panel card is added only when panels > 0. A projector-only sheet therefore has three
         * cards, and the signal-port card moves into the third slot.
         */
        if (panels > 0) add(Stat("Panels", panels.toString(), "panels"))
        /**
         * Shows "-" instead of a count when walls has no LED screen.
         */
        add(Stat("Signal Ports", if (ledWalls.isNotEmpty()) stats.totalSignalPorts.toString() else "-", "total ports"))
    }
    val sGap = 6f
    // Four equal cells separated by three 6 pt gaps. On a 500 pt content width each card is (500 -
    // 18) / 4 = 120.5 pt wide.
    val sCellW = (cv.contentW - (3 * sGap)) / 4
    val sCellH = 52f
    val sStartY = cv.pen
    // take(4) caps the row at four cards. Positions come from the list index, so cards pack from
    // the left with no empty slot between them.
    stats4.take(4).forEachIndexed { index, s ->
        val x = cv.left + (index * (sCellW + sGap))
        cv.fillRect(x, sStartY, sCellW, sCellH)
        cv.strokeRect(x, sStartY, sCellW, sCellH)
        cv.label(s.label.uppercase(), x + 6, sStartY + 5, 6f, bold = true, color = GRAY)
        cv.label(s.value, x + 6, sStartY + 14, 14f, true, mono = true)
        cv.label(s.unit, x + 6, sStartY + 32, 6.5f, color = DARK_GRAY)
    }
    // The cards are drawn at offsets from sStartY, so the pen is set past the row explicitly, 5 pt
    // below the cards.
    cv.pen = sStartY + sCellH + 5

    // Two half-width cards separated by one 6 pt gap. The power and weight cards and the mirrored
    // wiring copies use this split.
    val halfW = (cv.contentW - sGap) / 2
    // Row 2: power card on the left, weight card on the right, both the same height.
    val row2Y = cv.pen
    val wtUnit = if (useMetric) "kg" else "lbs"
    // Every screen in the project. It is passed next to the scoped lists wherever names, unit
    // weights or processor units are looked up.
    val allWalls = store.walls.value
    // One weight row per unit. These rows feed both the weight card total and the breakdown table,
    // so the two figures come from the same data.
    val wtRows = GearExportLists.unitWeights(store, allScopedWalls, allWalls, stockLookup)
    // Screen groups built from the scoped walls. They drive both the screen configuration grid and
    // the wiring-page blocks.
    val wallGroups = buildSummaryGroups(allScopedWalls)

    // Weight card geometry, measured first so the power card sizes to match.
    val cardPadV = 7f
    // The weight card needs 7 + 10 + 20 + 7 = 44 pt. The power card needs 63 pt, or 68 pt with the
    // 120 V line, so row2H is always the power card's height.
    val weightCardH = cardPadV + 10 + 20 + cardPadV

    // Power card geometry.
    val hasMixedV = stats.hasMixedVoltage
    val singlePhaseAmps = stats.totalSinglePhaseAmpsAdjusted
    // Mixed-voltage projects use a separate per-phase amp map for the card's phase block.
    val phaseAmpsForCard =
        if (hasMixedV) stats.phaseAmpsMixedAdjusted else stats.phaseAmpsAdjusted
    // The 5 pt extra is only needed when the second 120 V line is actually drawn below, under the
    // same condition.
    val powerCardH120VExtra = if (hasMixedV && singlePhaseAmps > 0.0) 5f else 0f
    val powerCardH = cardPadV + 10 + 39 + cardPadV + powerCardH120VExtra

    val row2H = maxOf(powerCardH, weightCardH)
    val pwX = cv.left
    cv.fillRect(pwX, row2Y, halfW, row2H)
    cv.strokeRect(pwX, row2Y, halfW, row2H)
    // Running y cursor inside the power card, starting below the top padding.
    var py = row2Y + cardPadV
    cv.label("POWER", pwX + 6, py, 6f, true, GRAY)
    py += 10

    val ps = store.powerStandard.value

    // Watts (left).
    val wStr = stats.totalPowerWattsAdjusted.toInt().toString()
    // Watts are truncated with toInt, while amps are rounded up with ceil. For example, 4321.9 W
    // prints as 4321.
    cv.label(wStr, pwX + 6, py, 16f, true, mono = true)
    // The unit label is placed 2 pt after the measured width of the bold mono digits, so it
    // follows however many digits are printed.
    val wLabelX = pwX + 6 + monoW(cv, wStr, 16f) + 2f
    cv.label("W", wLabelX, py + 5f, 9f, true)
    // The caption reads "@ adj." as soon as any scoped LED screen runs below 100% brightness.
    // Projectors are ignored.
    val adjusted = statsWalls.any { !it.isProjector && it.brightnessPercent < 100.0 }
    cv.label("@ ${if (adjusted) "adj." else "100%"}", pwX + 6, py + 18f, 6f, color = GRAY)

    // Centered total amps.
    val cardCenterX = pwX + (halfW / 2f)
    // Total amps are rounded up, so 18.2 A prints as 19.
    val aStr = ceil(stats.totalPowerAmpsAdjusted).toInt().toString()
    val aW = monoW(cv, aStr, 14f)
    // Centres the amp figure on the card's midpoint. The "A" label then follows the figure's right
    // edge.
    val aX = cardCenterX - (aW / 2f)
    cv.label(aStr, aX, py, 14f, true, mono = true)
    cv.label("A", aX + aW + 2f, py + 4f, 8f, bold = true, color = DARK_GRAY)

    // Voltage line (from the selected power standard).
    val voltLabel = "${ps.lineVoltage.toInt()}V · ${if (ps.isThreePhase) "3φ" else "1φ"}"
    // The voltage line is measured so it can be centred under the amps on the same midpoint.
    val voltW = cv.widthPoint(voltLabel, 7f)
    cv.label(voltLabel, cardCenterX - (voltW / 2f), py + 14f, 7f, color = DARK_GRAY)

    // Mixed voltage: the 120V single-phase amps as a second line.
    var centerPy = py + 14f
    // Drawn only for mixed voltage with positive single-phase amps, which is the same condition
    // that added 5 pt to the card. centerPy moves 12 pt down to hold the second figure and its
    // caption.
    if (hasMixedV && singlePhaseAmps > 0.0) {
        centerPy += 12f
        val a120Str = ceil(singlePhaseAmps).toInt().toString()
        val a120W = monoW(cv, a120Str, 14f)
        val a120X = cardCenterX - (a120W / 2f)
        cv.label(a120Str, a120X, centerPy, 14f, true, mono = true)
        cv.label("A", a120X + a120W + 2f, centerPy + 4f, 8f, bold = true, color = PdfColor(120, 144, 160))
        val v120W = cv.widthPoint("120V · 1φ", 7f)
        cv.label("120V · 1φ", cardCenterX - (v120W / 2f), centerPy + 14f, 7f, color = PdfColor(120, 144, 160))
    }

    // Per-phase block, right-aligned in the power card.
    val phaseRightEdge = pwX + halfW - 6f
    // These widths use phaseW, the same bold measure drawPhaseLine uses for its 11 pt labels, so
    // the computed positions match what gets drawn.
    val phasePrefixW = phaseW(cv, "L1  ", 11f)
    val phaseUnitW = phaseW(cv, "A", 8f)
    val phaseKeys = if (ps.isThreePhase) listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z) else listOf(PowerPhase.X)
    // The widest amp figure among the phases shown. A phase with zero or no amps is measured as
    // "-", matching what drawPhaseLine prints.
    val phaseMaxNumW = phaseKeys.maxOf {
        val a = phaseAmpsForCard[it] ?: 0.0
        phaseW(cv, if (a <= 0.0) "-" else ceil(a).toInt().toString(), 11f)
    }
    // Right-aligns the block. Its left edge is the card's inner right edge minus the prefix, the
    // widest number, the unit and a 2 pt gap, so figures of different widths line up on
    // phaseNumRight.
    val phaseStartX = phaseRightEdge - (phasePrefixW + phaseMaxNumW + phaseUnitW + 2f)
    val phaseNumRight = phaseStartX + phasePrefixW + phaseMaxNumW

    // Vertically center phase block inside the power card.
    val phaseRowH = 13f
    val phaseSpan = 39f
    val phaseCount = if (ps.isThreePhase) 3 else 1
    // Three phases fill the 39 pt span exactly (3 × 13), so they start at py. A single phase
    // starts (39 - 13) / 2 = 13 pt lower.
    val phaseTopY = py + (phaseSpan - (phaseCount * phaseRowH)) / 2f

    val l1Color = PdfColor(0xE5, 0x39, 0x35)
    val l2Color = PdfColor(0xC8, 0x9E, 0x00)
    val l3Color = PdfColor(0x1E, 0x88, 0xE5)

    // Phase rows are spaced phaseRowH apart, and all of them share phaseStartX and phaseNumRight
    // for alignment.
    if (ps.isThreePhase) {
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L1", PowerPhase.X, phaseTopY, l1Color)
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L2", PowerPhase.Y, phaseTopY + phaseRowH, l2Color)
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L3", PowerPhase.Z, phaseTopY + (2 * phaseRowH), l3Color)
    } else {
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L1", PowerPhase.X, phaseTopY, l1Color)
    }

    // Weight card (right), height row2H.
    val wtX = cv.left + halfW + sGap
    // The weight card uses row2H, so both cards in the row have the same height even though the
    // weight card needs less.
    cv.fillRect(wtX, row2Y, halfW, row2H)
    cv.strokeRect(wtX, row2Y, halfW, row2H)
    var wy = row2Y + cardPadV
    cv.label("WEIGHT", wtX + 6, wy, 6f, true, GRAY)
    wy += 10

    // Total only, with the unit suffix.
    val wallWeights = wtRows.sumOf { it.total }
    // Sums the same rows as the table's PROJECT total, rounded to a whole number in the chosen
    // unit.
    val wtNumStr = wtNumFmt(useMetric, wallWeights)
    cv.label(wtNumStr, wtX + 6, wy, 16f, true, mono = true)
    val wtLabelX = wtX + 6 + monoW(cv, wtNumStr, 16f) + 2f
    cv.label(wtUnit, wtLabelX, wy + 5f, 9f, true)

    // Moves the pen below the card row explicitly, because the cards are drawn at fixed offsets
    // from row2Y.
    cv.pen = row2Y + row2H + 5
    cv.gap(4f)
    val verifyMsg = "Estimate only, weight values are approximate. Verify all structural loads with a licensed engineer before rigging."
    cv.warningBanner(verifyMsg)
    cv.gap(6f)
    cv.hLine()
    cv.gap(10f)

    // Weight breakdown table, one row per unit plus a project total.
    val hdrGray = PdfColor(119, 119, 119)
    // Data rows are 13 pt and the header 15 pt. These heights drive both the drawing and the
    // page-break tests below.
    val bRowH = 13f
    val bHdrH = 15f
    val bTblL = cv.left
    val bTblW = cv.contentW
    // Name column (34% of width); five data columns share the rest.
    val bNameColW = bTblW * 0.34f
    // On a 500 pt table the name column is 170 pt and each of the five data columns is 66 pt.
    val bDataColW = (bTblW - bNameColW) / 5f
    // Keeps the section title, header and two rows together by breaking the page first when they
    // would not fit.
    cv.checkBreak(bHdrH + (bRowH * 2))
    cv.line("WEIGHT BREAKDOWN", size = 6.5f, bold = true, color = GRAY)
    cv.gap(6f)
    // A local helper that draws the header at the current pen and moves the pen past it, so the
    // header can repeat after a page break.
    fun drawBreakdownHeader() {
        // Header row: column names over the data columns.
        val heads = listOf("Panels", "Rigging", "Cables", "Ballast", "Total")
        cv.fillRect(bTblL, cv.pen, bTblW, bHdrH, 0.93f)
        cv.label("UNIT", bTblL + 4, cv.pen + 4f, 6f, true, hdrGray)
        heads.forEachIndexed { i, h ->
            cv.label(h, bTblL + bNameColW + i * bDataColW + 4, cv.pen + 4f, 6f, true, hdrGray)
        }
        cv.pen += bHdrH
    }
    drawBreakdownHeader()
    wtRows.forEachIndexed { idx, row ->
        if (cv.remaining < bRowH + 30f) {
            // A row breaks the page when less than its height plus 30 pt remains. The continued
            // page repeats the title and header before the row is drawn.
            cv.newPage()
            cv.line("WEIGHT BREAKDOWN (cont.)", size = 6.5f, bold = true, color = GRAY)
            cv.gap(6f)
            drawBreakdownHeader()
        }
        // Alternating row fills.
        cv.fillRect(bTblL, cv.pen, bTblW, bRowH, if (idx % 2 == 0) 1.0f else 0.955f)
        // Row fills alternate by index, starting white on the first row.
        cv.label(row.title, bTblL + 4, cv.pen + 3, 7f)
        // Suggested ballast beside the name, placed by an estimated title width.
        if (row.underBallasted) {
            // The title width is estimated at 0.56 of the 7 pt size per character rather than
            // measured. A 10-character title puts the note at 4 + 39.2 + 6 = 49.2 pt from the
            // table edge.
            val tellX = bTblL + 4 + row.title.length * 7f * 0.56f + 6f
            cv.label(
                "suggested ${wtFmt(wtUnit, useMetric, row.requiredBallast)}",
                tellX, cv.pen + 3.6f, 6f, color = PdfColor(198, 40, 40),
            )
        }
        cv.label(wtFmt(wtUnit, useMetric, row.panels), bTblL + bNameColW + 0 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(wtFmt(wtUnit, useMetric, row.rigging), bTblL + bNameColW + 1 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(wtFmt(wtUnit, useMetric, row.cables), bTblL + bNameColW + 2 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        // A row with neither ballast nor required ballast shows "-". An under-ballasted row shows
        // its actual ballast with a trailing asterisk, drawn in red.
        val ballastCell = when {
            row.ballast > 0 || row.requiredBallast > 0 -> wtFmt(wtUnit, useMetric, row.ballast) + if (row.underBallasted) " *" else ""
            else -> "-"
        }
        cv.label(
            ballastCell,
            bTblL + bNameColW + 3 * bDataColW + 4, cv.pen + 3, 7f, color = if (row.underBallasted) PdfColor(198, 40, 40) else PdfColor.BLACK, mono = true,
        )
        cv.label(wtFmt(wtUnit, useMetric, row.total), bTblL + bNameColW + 4 * bDataColW + 4, cv.pen + 3, 7f, true, mono = true)
        cv.pen += bRowH
    }
    // PROJECT summary row: slightly darker tone so it reads as a total, not another line item.
    cv.fillRect(bTblL, cv.pen, bTblW, bRowH, 0.88f)
    cv.label("PROJECT", bTblL + 4, cv.pen + 3, 7f, true)
    // Column totals in the same order as the header. The ballast total sums actual ballast, not
    // the suggested amounts.
    val projectSums = listOf(
        wtRows.sumOf { it.panels },
        wtRows.sumOf { it.rigging },
        wtRows.sumOf { it.cables },
        wtRows.sumOf { it.ballast },
        wtRows.sumOf { it.total },
    )
    projectSums.forEachIndexed { i, v ->
        cv.label(wtFmt(wtUnit, useMetric, v), bTblL + bNameColW + i * bDataColW + 4, cv.pen + 3, 7f, true, mono = true)
    }
    cv.pen += bRowH
    // Ballast footnotes, only when any row carries ballast.
    if (wtRows.any { it.ballast > 0 || it.requiredBallast > 0 }) {
        // Footnotes are printed only when some row has or needs ballast. Every row's support
        // warnings follow in red, each prefixed with "!".
        cv.gap(4f)
        cv.line("Ballast: the bags on the gear list. Suggested per ground stack", size = 6f, color = GRAY)
        cv.line("(2.56 psf sideways up to 4 m, 1.28 psf above, front + back). Indoor only; outdoor needs a structural engineer.", size = 6f, color = GRAY)
        wtRows.flatMap { it.supportWarnings }.forEach {
            cv.line("! $it", size = 6f, color = PdfColor(198, 40, 40))
        }
    }
    // Product mix cards, one per product family, largest first.
    cv.gap(10f)
    cv.hLine()
    cv.gap(10f)
    // Keeps the heading together with at least 55 pt of the first card row.
    cv.checkBreak(55f)
    cv.line("PRODUCT MIX", size = 6.5f, bold = true, color = GRAY)
    cv.gap(6f)

    data class TypeCount(val label: String, val count: Int)

    fun mixTypeLabel(t: TypeCount): String = "${t.label} ${t.count}"
    data class ProductMix(
        val name: String,
        val screenCount: Int,
        val panelCount: Int,
        val types: List<TypeCount>,
    )
    // Groups the non-empty LED screens by mixFamily, counts tile types within each family, and
    // orders the families by panel count, largest first.
    val productMix = ledWalls
        .filter { !it.isEmpty }
        .groupBy { it.mixFamily() }
        .map { (name, groupWalls) ->
            var full = 0
            var half = 0
            var corner = 0
            var triangle = 0
            // Half and corner products count every panel as that single type. Other products are
            // split into full, half, corner and triangle tiles, with both triangle sizes added
            // together.
            for (w in groupWalls) when (w.product) {
                ProductType.GRAPHITE_HALF -> half += w.totalPanelCount
                ProductType.GP_CORNER -> corner += w.totalPanelCount
                else -> {
                    full += w.fullTileCount
                    half += w.halfTileCount
                    corner += w.activeCornerTiles.size
                    triangle += w.activeTriangleTiles.size + w.activeBigTriangleTiles.size
                }
            }
            // Only non-zero types are listed, always in the order Full, Half, Corner, Triangle.
            val types = buildList {
                if (full > 0) add(TypeCount("Full", full))
                if (half > 0) add(TypeCount("Half", half))
                if (corner > 0) add(TypeCount("Corner", corner))
                if (triangle > 0) add(TypeCount("Triangle", triangle))
            }
            // Screens are counted by distinct id, so a screen listed twice in the family counts
            // once.
            ProductMix(
                name = name,
                screenCount = groupWalls.map { it.id.toString() }.toSet().size,
                panelCount = groupWalls.sumOf { it.totalPanelCount },
                types = types,
            )
        }
        .sortedByDescending { it.panelCount }

    if (productMix.isNotEmpty()) {
        val pGap = 6f
        // If any family lists more than one tile type, every card gets the taller height, so the
        // row stays even.
        val multi = productMix.any { it.types.size > 1 }
        // Taller cards when any family lists its tile types.
        val pCellH = if (multi) 46f else 34f
        data class PCard(val name: String, val nameW: Float, val panels: String, val types: String, val screens: String, val w: Float)
        // Each card is measured before drawing, so the manual row wrapping below knows each card's
        // width in advance.
        val cards = productMix.map { mix ->
            val panels = "${mix.panelCount} panels"
            val screens = "${mix.screenCount} screen${if (mix.screenCount != 1) "s" else ""}"
            /**
             * The type line appears only for families with more than one tile type. A single type
             * would just repeat the panel count.
             */
            val types = if (mix.types.size > 1) {
                mix.types.joinToString("   ") {
                    mixTypeLabel(it)
                }
            } else ""
            val nameW = cv.widthPoint(mix.name, 8f, bold = true)
            val panelsW = cv.widthPoint(panels, 7f)
            val typesW = if (types.isNotEmpty()) cv.widthPoint(types, 6.5f) else 0f
            val screensW = cv.widthPoint(screens, 7f)
            /**
             * The card width fits the longer of its first line (name, 8 pt gap, panel count) and
             * the types or screens line, plus 12 pt of padding.
             */
            val contentW = maxOf(nameW + 8f + panelsW, maxOf(typesW, screensW)) + 12f
            // A card never grows past the content width.
            PCard(mix.name, nameW, panels, types, screens, minOf(cv.contentW, contentW))
        }
        var cx = cv.left
        var cy = cv.pen
        for (card in cards) {
            // Wrap manually: a card that would cross the margin starts a new row, left edge.
            if (cx > cv.left && cx + card.w > cv.left + cv.contentW + 0.5f) {
                // The cx > cv.left test keeps a card wider than the row at the left edge of the
                // current row instead of wrapping again. The 0.5 pt tolerance lets a card end
                // exactly on the margin.
                cx = cv.left
                cy += pCellH + 5f
            }
            cv.fillRect(cx, cy, card.w, pCellH)
            cv.strokeRect(cx, cy, card.w, pCellH)
            // Long product names are ellipsized to fit the card.
            val shownName = cv.ellipsize(card.name, card.w - 12f, 8f, true)
            // The name is ellipsized to the card width less padding. The panel count is still
            // placed after the name's full measured width.
            cv.label(shownName, cx + 6, cy + 5, 8f, true)
            cv.label(card.panels, cx + 6 + card.nameW + 8f, cy + 6f, 7f, color = DARK_GRAY)
            // With a type line the card has three text lines. Without it, the screen count moves
            // up to 20 pt.
            if (card.types.isNotEmpty()) {
                cv.label(card.types, cx + 6, cy + 18f, 6.5f, color = GRAY)
                cv.label(card.screens, cx + 6, cy + 30f, 7f, color = GRAY)
            } else {
                cv.label(card.screens, cx + 6, cy + 20f, 7f, color = GRAY)
            }
            // Cards advance horizontally with a 6 pt gap. Rows advance by the card height plus 5
            // pt.
            cx += card.w + pGap
        }
        // The pen ends at the bottom of the last card row.
        cv.pen = cy + pCellH
    }

    cv.gap(10f); cv.hLine(); cv.gap(10f)

    // Screen configuration grid, two non-empty screen groups per row.
    val gridGroups = wallGroups.filter { it.isNotEmpty() }
    // Groups are laid out two per row. ri == 0 tells renderGridRow to print the section heading
    // and reserve room for it.
    if (gridGroups.isNotEmpty()) {
        // growY is the gap between the two columns, and r2Y is the height reserved for a cell's
        // text under its image.
        val growY = 8f
        val r2Y = 34f
        val gCellW = (cv.contentW - growY) / 2
        gridGroups.chunked(2).forEachIndexed { ri, rw ->
            renderGridRow(cv, r2Y, gCellW, text, growY, allWalls, useMetric, rw, ri == 0)
        }
    }

    // Curved screens: a plan-view sketch beside the sweep, radius, dimensions and
    // the per-edge or per-seam angles.
    val curved = allScopedWalls.filter { !it.isEmpty && !it.isProjector && it.isCurved }
    if (curved.isNotEmpty()) {
        // Reserves room for the heading and a first plan block before starting the section on this
        // page.
        cv.checkBreak(106f)
        cv.line("CURVED SCREENS: PLAN VIEW (top-down)", size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
        val diagW = 150f
        val diagH = 78f
        val colGap = 12f
        // Only screens with isCurved reach this point, and they must carry curveGeometry, because
        // the !! on the next line throws otherwise.
        curved.forEach { wall ->
            val geom = wall.curveGeometry!!
            val dx = cv.left
            // The text column starts 162 pt right of the left margin: the 150 pt sketch plus a 12
            // pt gap.
            val tx = dx + diagW + colGap

            data class ARow(val text: String, val header: Boolean)
            // Intra-panel curves list angles per panel edge. Other curve modes list them per seam.
            val kind = if (wall.curveModeResolved == CurveMode.INTRA_PANEL) "Edges" else "Seams"
            val angles = wall.curveAngles
            // When all angles are equal the list collapses to one line, showing the angle count
            // and the single rounded angle.
            val rows = if (angles.distinct().size == 1) {
                listOf(ARow("$kind (L→R): ${angles.size} × ${angles.first().rounded1}°", false))
            } else {
                // Fixed columns in mono: the widest token sets the column width, and as
                // many columns as fit beside the sketch go on each block of rows.
                val toks = angles.map { it.rounded1 + "°" }
                // Column width in characters: the longest token, at least 3, plus one space.
                // Tokens of up to 5 characters give cw = 6.
                val cw = maxOf(toks.maxOf { it.length }, 3) + 1
                // The width of one mono character at 7.5 pt, floored at 0.1 pt so the column-count
                // divisions below cannot divide by zero.
                val cpm = cv.widthPoint("0", 7.5f, mono = true).coerceAtLeast(0.1f)
                // Space from the text column to the right margin. Mono character widths turn this
                // into a column count.
                val avail = cv.left + cv.contentW - tx
                buildList {
                    if (wall.curveModeResolved == CurveMode.INTRA_PANEL) {
                        // Two edge angles per panel.
                        val lbl = "Panel ".padEnd(6)
                        // Two edges per panel, rounded up. Seven edge angles make 4 panels, and
                        // getOrElse leaves the last panel's R cell blank.
                        val nPanels = (toks.size + 1) / 2
                        // Each panel column takes 2 × cw characters after the 6-character label.
                        // At least one column is used per block, even when nothing fits.
                        val cols = ((avail - lbl.length * cpm) / (2 * cw * cpm)).toInt().coerceAtLeast(1)
                        var s = 0
                        // Each block adds three rows (panel numbers, L/R headers, then the angles)
                        // and continues from the next panel that did not fit.
                        while (s < nPanels) {
                            val run = s until minOf(s + cols, nPanels)
                            add(ARow(lbl + run.joinToString("") { (it + 1).toString().padEnd(2 * cw) }, true))
                            add(ARow(" ".repeat(lbl.length) + run.joinToString("") { "L".padEnd(cw) + "R".padEnd(cw) }, true))
                            add(ARow(" ".repeat(lbl.length) + run.joinToString("") { i ->
                                toks.getOrElse(2 * i) { "" }.padEnd(cw) + toks.getOrElse(2 * i + 1) { "" }.padEnd(cw)
                            }, false))
                            s = run.last + 1
                        }
                    } else {
                        val lbl = "Seam ".padEnd(6)
                        // Seam blocks add two rows each: seam numbers and their angles. With avail
                        // 350 pt, cpm 4.5 pt and cw 6, (350 - 27) / 27 gives 11 seams per block.
                        val cols = ((avail - lbl.length * cpm) / (cw * cpm)).toInt().coerceAtLeast(1)
                        var s = 0
                        while (s < toks.size) {
                            val run = s until minOf(s + cols, toks.size)
                            add(ARow(lbl + run.joinToString("") { (it + 1).toString().padEnd(cw) }, true))
                            add(ARow(" ".repeat(lbl.length) + run.joinToString("") { i -> toks[i].padEnd(cw) }, false))
                            s = run.last + 1
                        }
                    }
                }
            }
            val lineH = 9.5f
            val footGap = 3f
            // The footnote sits under the angle rows: 44 pt for the title and two spec lines, 9.5
            // pt per angle row, then a 3 pt gap.
            val footRel = 44f + rows.size * lineH + footGap
            // A block is at least the 78 pt sketch height. With one angle row footRel is 56.5, so
            // blockH stays 78.
            val blockH = maxOf(diagH, footRel + 8f)
            // Breaks before a wall's block when it would not fit, so each sketch stays on the same
            // page as its text.
            cv.checkBreak(blockH + 8f)
            val y0 = cv.pen
            drawCurvePlan(cv, wall, dx, y0, diagW, diagH)
            cv.label(groupDisplayName(listOf(wall), allWalls), tx, y0 + 3f, 9.5f, true)
            // Radius shows "-" when the geometry carries none. Lengths go through formatLength in
            // metres or feet.
            cv.label(
                "Sweep ${geom.sweepDeg.rounded1}°    Radius " + (
                    geom.radiusMM?.let { formatLength(useMetric, it) } ?: "-"
                    ),
                tx, y0 + 18f, 8f, color = GRAY, mono = true,
            )
            cv.label(
                "Developed ${formatLength(useMetric, geom.developedWidthMM)}    " +
                    "Chord ${formatLength(useMetric, geom.chordMM)}    " +
                    "Depth ${formatLength(useMetric, geom.depthMM)}",
                tx, y0 + 31f, 8f, color = GRAY, mono = true,
            )
            rows.forEachIndexed { i, row ->
                cv.label(
                    row.text,
                    tx, y0 + 44f + i * lineH, 7.5f, color = if (row.header) PdfColor(156, 156, 156) else PdfColor(46, 46, 46), mono = true,
                )
            }
            cv.label(
                "Developed = flat panel run you order · Chord = straight-line width · " +
                    "Depth = how far it bows out",
                tx, y0 + footRel, 6.5f, color = PdfColor(138, 109, 59),
            )
            // Labels and the sketch were placed relative to y0, so the pen is moved past the block
            // by hand, with 8 pt spacing.
            cv.pen = y0 + blockH + 8f
        }
        cv.gap(4f)
    }

    // Brick frames: one block per custom screen with a brick frame system, the frame
    // plan beside the frame and bar counts, drawn in the exported wiring view.
    val brickWalls = allScopedWalls.filter {
        // Only non-empty custom-product screens whose custom spec has a brick frame system get a
        // block.
        !it.isEmpty && it.product == ProductType.CUSTOM &&
            (it.customSpec?.brickFrames != null)
    }
    if (brickWalls.isNotEmpty()) {
        // Reserves room for the heading and a first block before starting the section.
        cv.checkBreak(112f)
        // The exported wiring view decides both the heading and whether the frame columns are
        // drawn mirrored.
        val rear = store.wiringRearView.value
        cv.line(if (rear) "BRICK FRAME LAYOUT (rear view)" else "BRICK FRAME LAYOUT (front view)", size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
        // The drawing takes 58% of the content width and at most 210 pt of height. The text column
        // sits to its right after a 14 pt gap.
        val bfDiagW = cv.contentW * 0.58f
        val bfDiagH = 210f
        val bfTextGap = 14f
        brickWalls.forEach { wall ->
            val brick = wall.customSpec!!.brickFrames!!
            val flown = wall.rigging == RiggingMethod.HANGING
            // The frame and bar counts feed the text lines here and also the bar drawing inside
            // drawBrickFrameLayout.
            val counts = brick.countsFor(wall.widthPanels, wall.heightRows)
            // The natural drawing height comes from the same geometry helper the drawing uses, so
            // the reserved height matches the picture.
            val drawH = brickFrameDrawingHeight(wall, brick, bfDiagW, bfDiagH)
            // At least 104 pt, so the text column has room beside a short drawing.
            val blockH = maxOf(drawH, 104f)
            // Breaks the page first if the block would not fit, keeping the drawing with its
            // counts.
            cv.checkBreak(blockH + 10f)
            val y0 = cv.pen
            drawBrickFrameLayout(cv, wall, brick, cv.left, y0, bfDiagW, drawH, rear)
            val tx = cv.left + bfDiagW + bfTextGap
            var ty = y0 + 2f

            // Draws one text line at tx and moves ty below it.
            fun row(t: String, size: Float = 7.5f, bold: Boolean = false, color: PdfColor = PdfColor.BLACK, mono: Boolean = false) {
                // Each line moves ty down by its size plus 3 pt. For example, 7.5 pt text advances
                // 10.5 pt.
                cv.label(t, tx, ty, size, bold, color, mono)
                ty += size + 3f
            }

            row(groupDisplayName(listOf(wall), allWalls), 9.5f, true, mono = false)
            row(
                "${wall.widthPanels} × ${wall.heightRows} panels  ·  " +
                    (if (flown) "Flown: top row full" else "Stacked: bottom row full"),
                7.5f, color = GRAY,
            )
            ty += 2f
            row("${counts.fullFrames} × ${brick.fullFrameName}", 7.5f)
            // The full-frame line is always printed. The half-frame, bar and half-bar lines appear
            // only for non-zero counts.
            if (counts.halfFrames > 0) {
                row("${counts.halfFrames} × ${brick.halfFrameName}", 7.5f)
            }
            if (counts.bars > 0) {
                row("${counts.bars} × ${brick.barName}", 7.5f)
            }
            if (counts.halfBars > 0) {
                row("${counts.halfBars} × ${brick.halfBarName}", 7.5f)
            }
            // Frame and bar weights come in kilograms and go through formatWeight, unlike the
            // pound-based breakdown table.
            row(
                "Frames ${formatWeight(useMetric, brick.frameWeightKg(wall.widthPanels, wall.heightRows))}  ·  " +
                    "Bars ${formatWeight(useMetric, brick.barWeightKg(wall.widthPanels, wall.heightRows))}",
                color = GRAY,
            )
            ty += 3f
            row("Blue = 2x2 frame · Amber = 1x2 frame", 6.5f, color = PdfColor(138, 109, 59), mono = false)
            row(
                "Black bar = 2W " + (if (flown) "hanging" else "stacking") + " bar" +
                    (if (counts.halfBars > 0) " · Gray bar = 1W" else ""),
                6.5f, color = PdfColor(138, 109, 59), mono = false,
            )
            // An odd row count leaves one frame row half filled: the bottom row when flown, the
            // top row when stacked, opposite the full row named in the second line.
            if (wall.heightRows % 2 != 0) {
                row(
                    "Odd row count: the ${if (flown) "bottom" else "top"} frame row is half empty (hatched)",
                    6.5f, color = PdfColor(184, 94, 0), mono = false,
                )
            }
            // An odd width needs this note only when the system has no half bar to cover the last
            // column.
            if (wall.widthPanels % 2 != 0 && !brick.hasHalfBar) {
                row("Odd width: the last bar overhangs one panel", 6.5f, color = PdfColor(184, 94, 0), mono = false)
            }
            // The pen moves past whichever is taller, the drawing block or the text column, plus
            // 10 pt.
            cv.pen = y0 + maxOf(blockH, ty - y0) + 10f
        }
        cv.gap(4f)
    }

    // Signal processor units: primaries only, grouped into families by feed root.
    val procConfigsForRows = store.processorConfigs.value
    // Units are derived from every screen in the project. The default IPs are assigned over all of
    // them, backups included, before the list is filtered.
    val allProcUnits = deriveProcessorUnits(allWalls, procConfigsForRows)
    val procIpDefaults = defaultProcessorIps(allProcUnits)
    // Only primary units are shown, ordered by number.
    val procUnits = allProcUnits.filter { !it.isBackup }.sortedBy { it.number }
    if (procUnits.isNotEmpty()) {
        // A family of several units takes a row of its own; single units pair up two per row.
        val procGap = 8f
        val procCellW = (cv.contentW - procGap) / 2
        // Lookup by unitKey, used to follow clone links between units.
        val procUnitBy = procUnits.associateBy { unitKey(it) }
        // Units are grouped by the root of their clone chain, so a feeding unit and its clones
        // form one family. Families are ordered by their lowest unit number.
        val procFamilies = procUnits.groupBy { feedRootKey(procUnitBy, it) }.values
            .map { it.sortedBy { u -> u.number } }.sortedBy { it.first().number }
        val procRowH = 9.5f
        // A family of several units gets its own row, and single units pair up. Family sizes [1,
        // 3, 1, 1] give rows [a], [b], [c, d]: the lone unit before the family is flushed alone.
        val procRows = run {
            val rows = mutableListOf<MutableList<List<ProcessorUnit>>>()
            var cur = mutableListOf<List<ProcessorUnit>>()
            for (fam in procFamilies) {
                if (fam.size > 1) {
                    if (cur.isNotEmpty()) {
                        rows += cur
                        cur = mutableListOf()
                    }
                    rows += mutableListOf(fam)
                } else {
                    cur += fam
                    if (cur.size == 2) {
                        rows += cur
                        cur = mutableListOf()
                    }
                }
            }
            // A trailing single unit gets a row to itself.
            if (cur.isNotEmpty()) rows += cur
            rows
        }
        // ri == 0 makes renderProcRow print the section heading and reserve 22 pt for it.
        procRows.forEachIndexed { ri, rw ->
            renderProcRow(cv, procCellW, procRowH, allWalls, procConfigsForRows, text, procGap, procIpDefaults, rw, ri == 0)
        }
    }

    // Wiring diagrams: one landscape page per screen group with signal wiring (per
    // processor subgroup for parent groups), signal above power, in the exported view.
    val wiringRear = store.wiringRearView.value
    val wiringViewLabel = if (wiringRear) "Wiring Diagrams: Rear View" else "Wiring Diagrams: Front View"
    data class WiringDrawBlock(val name: String, val group: List<ScreenWall>)
    val drawBlocks = mutableListOf<WiringDrawBlock>()
    // Skips empty groups, and projector groups as judged by their first screen.
    for (group in wallGroups) {
        if (group.isEmpty() || group[0].isProjector) continue
        /**
         * A parent group, identified by any screen having a subgroup id, is split into one block
         * per processor group.
         */
        if (group.any { it.subgroupID != null }) {
            val parentName = groupDisplayName(group, allWalls)
            // Screens are bucketed by processor group id, and a screen with none becomes its own
            // bucket. Every bucket with some signal wiring and a non-projector first screen gets a
            // block under the parent's name.
            val subs = group.groupBy { ws ->
                ws.processorGroupID?.toString() ?: ws.id.toString()
            }
            for (sub in subs.values) {
                if (sub.none { it.signalWiring != null } || sub[0].isProjector) continue
                drawBlocks.add(WiringDrawBlock(parentName, sub))
            }
        } else {
            // A plain group needs signal wiring on its first screen to get a wiring page.
            if (group[0].signalWiring == null) continue
            drawBlocks.add(WiringDrawBlock(groupDisplayName(group, allWalls), group))
        }
    }
    // Connector numbering continues across blocks. Each block's power diagrams start from this
    // value, which advances afterward by the outputs that block used.
    var socaRunningNum = 1  // Tracks the actual SoCapEx connector number
    // Processor numbering continues across blocks. The offset advances by each block's base
    // processor count.
    var diagramProcOffset = 0  // Tracks absolute processor unit position across groups
    for ((name, group) in drawBlocks) {
        val hasSignal = group[0].signalWiring != null
        val storedPw = group[0].powerWiring
        // Power is auto-routed only when the first screen has no stored power wiring. Exactly one
        // of the two values is then non-null.
        val autoPw = if (storedPw == null) WiringAutoRouter.autoRoutePower(group) else null
        val effectivePw = storedPw ?: autoPw!!
        // Without stored power wiring, the first screen carries the auto-routed plan.
        val powerScreens = if (storedPw != null) group
            else listOf(group[0].copy(powerWiring = effectivePw)) + group.drop(1)
        // A power diagram is drawn when the block has any non-empty LED screen, with or without
        // stored power wiring.
        val hasPower = group.any { !it.isEmpty && !it.isProjector }
        // Processor detail line: type and count, options, and distribution boxes.
        val detailPg = ProcessorGroup(group[0].processorGroupID, group)
        val mainCount = WiringAutoRouter.baseProcessorCount(group)
        val procText = buildList {
            // The detail line is the processor name and base count, then the optional items,
            // joined with spaced dots.
            add("${group[0].processorType.displayName}" + " ×$mainCount")
            if (group[0].processorRedundancy) add("Backup Processor")
            if (group[0].signalRedundant) add("Redundant Signal")
            group[0].ullSummaryLabel?.let { add(it) }
            // The wiring's recorded box count wins over the computed one.
            val xd = detailPg.xdBoxesFromWiringCombined ?: detailPg.xdBoxesNeeded
            // The box line appears only when the count is positive and the processor type names a
            // distribution box. One box keeps the name singular; more add "s".
            if (xd > 0) {
                group[0].processorType.distributionBoxName?.let { bn ->
                    add("$xd " + bn + (if (xd == 1) "" else "s"))
                }
            }
        }.joinToString("   ·   ")
        // Mirror mode draws two screens side by side, one pair per page.
        val mirrorCopies = group[0].groupMirrorMode && group.size > 1
        val mirrorGap = 12f
        // Mirror mode pages through the group two screens at a time: 5 screens make pages of 2, 2
        // and 1.
        val pages: List<List<ScreenWall>> = if (mirrorCopies) {
            group.chunked(2)
        } else {
            listOf(group)
        }
        pages.forEachIndexed { chunkIdx, chunk ->
            cv.newLandscapePage()
            // Pages after the first in a block carry "(cont.)" after the name.
            cv.label(if (chunkIdx == 0) name else "$name  (cont.)", cv.left, cv.pen, 14f, true)
            cv.labelCenter(
                wiringViewLabel,
                cv.pen + 2, 9f, true, GRAY,
            )
            cv.gap(18f)
            cv.hLine()
            cv.gap(12f)

            // Divide remaining vertical space between diagrams; minimum 80pt height each.
            val diagramCount = (if (hasSignal) 1 else 0) + (if (hasPower) 1 else 0)
            val minDiagramH = 80f
            val interDiagramGap = 16f
            val labelH = 36f
            val procNumReserveH = if (hasSignal) 22f else 0f
            val gapsH = interDiagramGap * (diagramCount - 1)
            // Space left after the gaps, labels and processor-number reserve. With 500 pt
            // remaining and both diagrams: 500 - 16 - 36 - 22 = 426 pt.
            val totalAvailable = cv.remaining - gapsH - labelH - procNumReserveH
            // Each diagram gets an equal share of that space but never less than 80 pt, so 426 pt
            // gives 213 pt each.
            val diagramH = maxOf(minDiagramH, totalAvailable / maxOf(1, diagramCount))

            // Each mirrored copy gets half the content width, less the 12 pt gap between copies.
            val halfW = (cv.contentW - mirrorGap) / 2f

            // Signal wiring diagram
            if (hasSignal) {
                // Hand-assigned port labels are computed over every screen and passed to each
                // signal raster.
                val movedPorts = handAssignedPortLabels(allWalls, store.processorConfigs.value)
                cv.label("Signal Wiring", cv.left, cv.pen, 9f, true)
                cv.gap(12f)
                // A site-notes line appears only when the page's first screen has notes, and it
                // adds 9 pt.
                chunk[0].ullSiteNotes?.let { n ->
                    cv.label(n, cv.left, cv.pen, 7f, color = GRAY)
                    cv.gap(9f)
                }
                cv.label(procText, cv.left, cv.pen, 7f, color = GRAY)
                cv.gap(10f)
                if (mirrorCopies) {
                    val ry = cv.pen
                    val dy = ry + 10f
                    var half = 0f
                    chunk.forEachIndexed { ci, wall ->
                        val dx = cv.left + ci * (halfW + mirrorGap)
                        cv.label(screenDisplayName(wall, allWalls), dx, ry, 7.5f, bold = true, color = DARK_GRAY)
                        // Rasters are rendered at twice the box size in points. Each mirrored half
                        // receives the whole group plus its own screen id.
                        val img = renderWiringRaster(
                            group, true, (halfW.toInt() * 2), (diagramH.toInt() * 2), text, 0, wiringRear, diagramProcOffset, wall.id,
                            pdfProcNumberFor(group, diagramProcOffset, store.processorConfigs.value), movedPorts,
                        )
                        // Each mirrored diagram sits 10 pt below its screen-name label, so it gets
                        // 10 pt less height.
                        val rowH = diagramH - 10f
                        val drawn = placeDiagram(cv, img, dx, dy, halfW, rowH)
                        // A missing image counts as the full box height, so the pen still moves
                        // past the grey placeholder.
                        half = maxOf(half, if (drawn < 0f) rowH else drawn)
                    }
                    // The pen moves past the taller of the two mirrored copies, plus the gap
                    // between diagrams.
                    cv.pen = dy + half + interDiagramGap
                } else {
                    val img = renderWiringRaster(
                        group, true, (cv.contentW.toInt() * 2), (diagramH.toInt() * 2), text, 0, wiringRear, diagramProcOffset, null,
                        pdfProcNumberFor(group, diagramProcOffset, store.processorConfigs.value), movedPorts,
                    )
                    val drawn = placeDiagram(cv, img, cv.left, cv.pen, cv.contentW, diagramH)
                    // Same rule as in mirror mode: a missing image advances the pen by the full
                    // diagram height.
                    cv.pen = cv.pen + ((if (drawn < 0f) diagramH else drawn) + interDiagramGap)
                }
            }

            // Power wiring diagram
            if (hasPower) {
                cv.label("Power Wiring", cv.left, cv.pen, 9f, true)
                cv.gap(14f)
                if (mirrorCopies) {
                    val ry = cv.pen
                    val dy = ry + 10f
                    chunk.forEachIndexed { ci, wall ->
                        val dx = cv.left + ci * (halfW + mirrorGap)
                        cv.label(screenDisplayName(wall, allWalls), dx, ry, 7.5f, bold = true, color = DARK_GRAY)
                        // Power rasters use powerScreens, so an auto-routed plan is drawn, and
                        // take socaRunningNum so connector numbers continue from earlier blocks.
                        val img = renderWiringRaster(powerScreens, false, (halfW.toInt() * 2), (diagramH.toInt() * 2), text, socaRunningNum, wiringRear, diagramProcOffset, wall.id)
                        placeDiagram(cv, img, dx, dy, halfW, diagramH - 10f)
                    }
                } else {
                    val img = renderWiringRaster(powerScreens, false, (cv.contentW.toInt() * 2), (diagramH.toInt() * 2), text, socaRunningNum, wiringRear, diagramProcOffset)
                    // The pen is not advanced here: the next chunk or block opens a new landscape
                    // page, and gear lists open a new page too.
                    placeDiagram(cv, img, cv.left, cv.pen, cv.contentW, diagramH)
                }
            }
        }

        // Advance socaRunningNum by the number of connectors generated in this group.
        val socaCountInGroup = effectivePw.distros.sumOf { d ->
            d.socapexOutputs.count { it.circuits.any { c -> c.panelChain.isNotEmpty() } }
        }
        // Only outputs with at least one circuit carrying a panel chain count. A distro with 4
        // outputs, 3 of which feed panels, adds 3.
        socaRunningNum += socaCountInGroup
        // Advance the processor offset past this group's primary processors.
        diagramProcOffset += WiringAutoRouter.baseProcessorCount(group)
    }

    // Gear list: the breakout list, one list per screen, or one for the project.
    if (isBreakout) {
        // Breakout sheets use the breakout list built from the stats' processor groups. An empty
        // list adds no page.
        val items = GearExportLists.breakout(store, walls, stats.processorGroups, stockLookup)
        if (items.isNotEmpty()) gearListPage(cv, store, "GEAR LIST", items)
    } else if (gearListByScreen) {
        for (sec in GearExportLists.perScreen(store, walls, stockLookup, allWalls)) {
            // One page per section. The project-wide section keeps its own title format.
            gearListPage(cv, store, if (sec.title == "Project-wide") "GEAR LIST: Project-wide" else "GEAR LIST, ${sec.title}", sec.items)
        }
    } else {
        val items = GearExportLists.project(store, walls, stockLookup)
        if (items.isNotEmpty()) gearListPage(cv, store, "GEAR LIST", items)
    }

    // Returns the finished document bytes.
    return cv.finish()
}

/** Tier label for a link running at [mhz]. */
private fun pdfBarcoTier(mhz: Int): String = when {
    // For example, 136 MHz gives "SL", 300 gives "DL", and 1300 gives "4K×3", since 1300 / 600
    // rounded up is 3.
    mhz <= 165 -> "SL"
    mhz <= 330 -> "DL"
    mhz <= 600 -> "4K"
    else -> "4K×${ceil(mhz / 600.0).toInt()}"
}

/** Capacity figure (1/2/4) for a link running at [mhz]. */
private fun pdfAwCap(mhz: Int): Int = when {
    // For example, 136 MHz gives 1, 500 gives 2, and anything above 600 gives 4.
    mhz <= 330 -> 1
    mhz <= 600 -> 2
    else -> 4
}

/**
 * The wall in plan view, fit into [x,y,w,h]. Top-left origin; converted at the draw boundary
 * via [PdfCanvas.bY].
 */
private fun drawCurvePlan(
    cv: PdfCanvas, wall: ScreenWall, x: Float, y: Float, w: Float, h: Float,
) {
    // The curve mode decides whether curvePolyline treats the angles as per-edge or per-seam.
    val intra = wall.curveModeResolved == CurveMode.INTRA_PANEL
    val pts = curvePolyline(wall.panelWidthMM, wall.curveAngles, intra)
    // With fewer than two points nothing is drawn, not even the frame.
    if (pts.size < 2) return
    cv.strokeRect(x, y, w, h, thickness = 0.85f)
    val pad = 10f
    val minX = pts.minOf { it.first }
    val maxX = pts.maxOf { it.first }
    val minY = pts.minOf { it.second }
    val maxY = pts.maxOf { it.second }
    // A straight or flat polyline would give a zero span. Flooring it at 1 mm keeps the scale
    // finite.
    val sw = (maxX - minX).coerceAtLeast(1.0)
    val sh = (maxY - minY).coerceAtLeast(1.0)
    // One scale for both axes keeps the plan's shape. A 6000 × 800 mm plan in the 130 × 58 pt
    // padded area takes min(0.0217, 0.0725), so it fills the width.
    val scale = minOf((w - 2 * pad) / sw, (h - 2 * pad) / sh)
    val drawW = (sw * scale).toFloat()
    val drawH = (sh * scale).toFloat()
    // Centres the scaled plan in the box and shifts it so its minimum coordinates land inside the
    // padding.
    val ox = x + (w - drawW) / 2f - (minX * scale).toFloat()
    val oy = y + (h - drawH) / 2f - (minY * scale).toFloat()
    val cb = cv.cb
    // Saving the state keeps the stroke and fill settings from leaking into later drawing.
    cb.saveState()
    cb.setStrokeColor(PdfColor(0x7B, 0x4F, 0xD9))
    cb.setLineWidth(1.4f)
    // Plan coordinates are mapped to top-left page points, then converted with bY for the content
    // stream.
    cb.moveTo(curvePlanX(ox, scale, pts[0]), cv.bY(curvePlanY(oy, scale, pts[0])))
    for (i in 1 until pts.size) {
        cb.lineTo(curvePlanX(ox, scale, pts[i]), cv.bY(curvePlanY(oy, scale, pts[i])))
    }
    cb.stroke()
    cb.setFillColor(PdfColor(0x55, 0x40, 0x88))
    // A small filled dot marks every vertex of the polyline.
    for (p in pts) {
        cb.circle(curvePlanX(ox, scale, p), cv.bY(curvePlanY(oy, scale, p)), 1.3f)
        cb.fill()
    }
    cb.restoreState()
}

/**
 * Shared by the drawing and its height estimate, so both use the same layout, row range, column
 * count and scale.
 */
private fun brickDrawGeom(
    wall: ScreenWall,
    brick: BrickFrameSystem,
    maxW: Float,
    maxH: Float,
): BrickDrawGeom {
    val layout = brick.layoutFor(wall.widthPanels, wall.heightRows, wall.rigging == RiggingMethod.HANGING)
    // The row range covers both the screen rows and every piece. A piece is two rows tall, so the
    // last piece's row + 2 bounds it, and a piece above row 0 pulls minRow negative.
    val minRow = minOf(0, layout.minOfOrNull { it.row } ?: 0)
    val maxRow = maxOf(wall.heightRows, layout.maxOfOrNull { it.row + 2 } ?: 0)
    val band = 8f
    // Without a half bar the grid spans an even column count, so size the scale and panel width
    // from that, not the raw input.
    val totalCols = if (brick.hasHalfBar) wall.widthPanels else ((wall.widthPanels + 1) / 2) * 2
    // Width uses totalCols. Without a half bar an odd width is rounded up to even, so 5 panels
    // span 6 columns.
    val hMM = (totalCols * wall.panelWidthMM).coerceAtLeast(1.0)
    val vMM = ((maxRow - minRow) * wall.panelHeightMM).coerceAtLeast(1.0)
    // The scale fits the width and the height left after the 8 pt bar band, whichever is tighter.
    val scale = minOf(maxW / hMM, (maxH - band) / vMM).toFloat()
    return BrickDrawGeom(layout, minRow, maxRow, scale, band, totalCols)
}

/**
 * Natural drawn height (pts) of the brick frame elevation — the stacks plus the bar band.
 */
private fun brickFrameDrawingHeight(wall: ScreenWall, brick: BrickFrameSystem, maxW: Float, maxH: Float): Float {
    // The row span times the scaled panel height, plus the bar band.
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    return ((g.maxRow - g.minRow) * wall.panelHeightMM * g.scale).toFloat() + g.band
}

/**
 * Brick frame wall elevation — each stack as a real piece (1×2 or 2×2), the screen cell grid and
 * the bars, at the top (hanging) or under the stacks (floor). [viewFromRear] mirrors the columns.
 */
private fun drawBrickFrameLayout(
    cv: PdfCanvas,
    wall: ScreenWall,
    brick: BrickFrameSystem,
    x: Float,
    y: Float,
    maxW: Float,
    maxH: Float,
    viewFromRear: Boolean = false,
) {
    // Layers are drawn in this order: fills, hatches, grid, outlines, labels and bars, so later
    // layers overdraw earlier ones.
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    val flown = wall.rigging == RiggingMethod.HANGING
    val pw = (wall.panelWidthMM * g.scale).toFloat()
    val ph = (wall.panelHeightMM * g.scale).toFloat()
    // Flown walls keep the bar band above the grid. Stacked walls start the grid at y.
    val gridTop = y + if (flown) g.band else 0f
    // For example, 5 panels without a half bar give totalCols 6 and lead 1, so the screen starts
    // one column in.
    val lead = g.totalCols - wall.widthPanels // lead-in column count (0 on an even pair count)
    val screenL = brickColX(lead, x, viewFromRear, g, pw, 0, wall.widthPanels)
    val screenT = brickRowY(gridTop, g, ph, 0)
    val screenW = wall.widthPanels * pw
    val screenH = wall.heightRows * ph
    val cb = cv.cb

    // Stack fills: blue for a 2-wide piece, gold for a 1-wide one.
    for (p in g.layout) {
        // Two-wide pieces are filled blue, one-wide pieces gold.
        val fill = if (p.widthPanels == 2) PdfColor(0xD6, 0xE4, 0xF5) else PdfColor(0xF8, 0xDF, 0xB0)
        cv.fillRect(
            brickColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels),
            brickRowY(gridTop, g, ph, p.row),
            p.widthPanels * pw, 2 * ph, color = fill,
        )
    }

    // Stack slots outside the screen rows: light grey plus a diagonal hatch, drawn before the
    // screen grid so the grid overdraws them.
    for (p in g.layout) {
        // Each piece spans rows p.row and p.row + 1. Only the slots outside 0 until heightRows are
        // hatched.
        for (r in p.row until p.row + 2) {
            if (r >= 0 && r < wall.heightRows) continue
            val hx = brickColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels)
            val hy = brickRowY(gridTop, g, ph, r)
            val hw = p.widthPanels * pw
            cv.fillRect(hx, hy, hw, ph, 0.97f)
            // 45° hatch clipped to the slot.
            cb.saveState()
            // Clips to the slot. bY with the height gives the rectangle's bottom edge in PDF
            // coordinates.
            cb.rectangle(hx, cv.bY(hy, ph), hw, ph)
            cb.clip()
            cb.newPath()
            cb.setStrokeColor(PdfColor(0xB0, 0xB0, 0xB0))
            cb.setLineWidth(0.4f)
            // Lines start ph to the left so the first diagonals still cross the slot's lower-left
            // corner. Each line rises ph over ph, and lines are 4 pt apart.
            var d = -ph
            while (d < hw) {
                cb.moveTo(hx + d, cv.bY(hy + ph))
                cb.lineTo(hx + d + ph, cv.bY(hy))
                d += 4f
            }
            cb.stroke()
            cb.restoreState()
        }
    }

    // Faint 1-panel screen grid inside the frame (the 1-up cells, thin so the pair outlines read).
    cb.saveState()
    cb.setStrokeColor(PdfColor.WHITE)
    cb.setLineWidth(0.5f)
    // Only interior lines are drawn, so the outer edge is left to the piece outlines.
    for (c in 1 until wall.widthPanels) {
        cb.moveTo(screenL + c * pw, cv.bY(screenT))
        cb.lineTo(screenL + c * pw, cv.bY(screenT + screenH))
    }
    for (r in 1 until wall.heightRows) {
        cb.moveTo(screenL, cv.bY(screenT + r * ph))
        cb.lineTo(screenL + screenW, cv.bY(screenT + r * ph))
    }
    cb.stroke()
    cb.restoreState()

    // The piece outlines on top of the grid, drawn after it so they overdraw its inner lines.
    val frameStroke = PdfColor(0x2B, 0x3A, 0x55)
    for (p in g.layout) {
        cv.strokeRectRgb(
            brickColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels),
            brickRowY(gridTop, g, ph, p.row),
            p.widthPanels * pw, 2 * ph, stroke = frameStroke, thickness = 1.1f,
        )
    }

    // "1x2" / "2x2" labels at each piece's top-left, only when the pieces are big enough to read.
    if (pw >= 14f && ph >= 8f) {
        // Labels are 55% of the panel height, kept between 4.5 and 7 pt, and are only drawn when
        // panels are at least 14 × 8 pt.
        val pt = (ph * 0.55f).coerceIn(4.5f, 7f)
        for (p in g.layout) {
            cv.label(
                if (p.widthPanels == 2) "2x2" else "1x2",
                brickColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels) + 2f,
                brickRowY(gridTop, g, ph, p.row) + 2f,
                pt, color = frameStroke,
            )
        }
    }

    // Hanging bars run at the wall's top; otherwise the bars run just under the stacks.
    val barY = if (flown) y + 1f else brickRowY(gridTop, g, ph, g.maxRow) + 2f
    // A full bar over each 2-panel pair, and a half bar on the first column.
    val counts = brick.countsFor(wall.widthPanels, wall.heightRows)
    // Full bars are placed from the right. With 6 panels and 3 bars they start at columns 4, 2 and
    // 0. With 5 panels and lead 1, column -1 maps to the lead-in column.
    for (b in 0 until counts.bars) {
        cv.fillRect(
            brickColX(lead, x, viewFromRear, g, pw, wall.widthPanels - 2 - b * 2, 2) + 1f,
            barY,
            2 * pw - 2f, g.barThick, color = PdfColor(0x22, 0x22, 0x22)
        )
    }
    if (counts.halfBars > 0) {
        cv.fillRect(
            brickColX(lead, x, viewFromRear, g, pw, 0, 1) + 1f, barY,
            pw - 2f, g.barThick, color = PdfColor(0x6B, 0x6B, 0x6B)
        )
    }
}

// Gear list table: one header row, then a shaded band per category that has items,
// followed by that category's item rows. The notes column only appears when any item has a note.
private fun renderGearList(cv: PdfCanvas, items: List<GearItem>) {
    // Column widths from the right: total 60, spare 50, quantity 50, then notes 140 only when some
    // item has a note. The name takes the rest, so 500 - 160 = 340 pt without notes.
    val left = cv.left
    val cw = cv.contentW
    val rowH = 16f
    val hdrH = 18f
    val catH = 17f
    val qtyW = 50f
    val spareW = 50f
    val totalW = 60f
    val notesW = if (items.any { it.userNote.isNotEmpty() }) 140f else 0f
    val nameW = cw - qtyW - spareW - totalW - notesW
    val xNotes = left + nameW
    val xQty = xNotes + notesW
    val xSpare = xQty + qtyW
    val xTotal = xSpare + spareW

    // Keeps the header together with two rows.
    cv.checkBreak(hdrH + rowH * 2)
    cv.fillRect(left, cv.pen, cw, hdrH, 0.9f)
    cv.strokeRect(left, cv.pen, cw, hdrH, 0.75f)
    cv.label("ITEM", left + 8, cv.pen + 5, 7f, bold = true, color = GRAY)
    if (notesW > 0f) {
        cv.label("NOTES", xNotes + 4, cv.pen + 5, 7f, bold = true, color = GRAY)
    }
    cv.label("QTY", xQty + 4, cv.pen + 5, 7f, bold = true, color = GRAY)
    cv.label("SPARE", xSpare + 4, cv.pen + 5, 7f, bold = true, color = GRAY)
    cv.label("TOTAL", xTotal + 4, cv.pen + 5, 7f, bold = true, color = GRAY)
    cv.pen += hdrH

    // Categories print in enum declaration order, and empty ones are skipped.
    val activeCats = GearItem.GearCategory.entries.filter { cat -> items.any { it.category == cat } }
    for (cat in activeCats) {
        val catItems = items.filter { it.category == cat }
        // Keeps each category band on the same page as its first item row.
        cv.checkBreak(catH + rowH)
        cv.fillRect(left, cv.pen, cw, catH, 0.93f)
        cv.strokeRect(left, cv.pen, cw, catH, 0.8f, 0.5f)
        cv.label(cat.rawValue.uppercase(), left + 8, cv.pen + 4, 7.5f, bold = true, color = PdfColor(64, 64, 64))
        val cntLabel = "${catItems.size} item${if (catItems.size == 1) "" else "s"}"
        cv.label(cntLabel, left + cw - 60, cv.pen + 4, 7f, color = GRAY)
        cv.pen += catH

        val noteLineH = 9.5f
        catItems.forEachIndexed { idx, item ->
            val noteLines = if (notesW > 0f && item.userNote.isNotEmpty())
                // Notes are wrapped to the notes column minus 8 pt of padding.
                cv.wrapText(item.userNote, notesW - 8, 7.5f)
            else emptyList()
            // Rows grow to fit wrapped notes
            val thisRowH = if (noteLines.size <= 1) rowH else rowH + (noteLines.size - 1) * noteLineH
            // A row with n wrapped note lines is 16 + (n - 1) × 9.5 pt tall, so three lines give
            // 35 pt. The break check adds 2 pt.
            cv.checkBreak(thisRowH + 2)
            cv.fillRect(left, cv.pen, cw, thisRowH, if (idx % 2 == 0) 1f else 0.974f)
            cv.strokeRect(left, cv.pen, cw, thisRowH, 0.88f, 0.25f)
            cv.label(item.name, left + 8, cv.pen + 3, 8f)
            noteLines.forEachIndexed { i, line ->
                cv.label(line, xNotes + 4, cv.pen + 3.5f + i * noteLineH, 7.5f, color = PdfColor(110, 110, 110))
            }
            cv.label(item.calculated.toString(), xQty + 4, cv.pen + 3, 8f, color = PdfColor(90, 90, 90), mono = true)
            // A zero spare shows a light "-". A positive spare shows with a plus sign.
            val spareStr = if (item.spare > 0) "+${item.spare}" else "-"
            cv.label(
                spareStr, xSpare + 4, cv.pen + 3, 8f,
                color = if (item.spare > 0) PdfColor(90, 90, 90) else PdfColor(170, 170, 170),
                mono = true
            )
            cv.label(item.total.toString(), xTotal + 4, cv.pen + 3, 8f, bold = true, mono = true)
            cv.pen += thisRowH
        }
    }
    // Closes the table under the last row.
    cv.hLine(0.75f)
}

private fun drawBreakdownHeader(
    cv: PdfCanvas,
    bTblL: Float,
    bTblW: Float,
    bHdrH: Float,
    bNameColW: Float,
    bDataColW: Float,
    hdrGray: PdfColor
) {
    cv.fillRect(bTblL, cv.pen, bTblW, bHdrH, 0.9f)
    for ((ci, hdr) in listOf("SCREEN", "PANELS", "RIGGING", "CABLE & SIGNAL", "BALLAST", "TOTAL").withIndex()) {
        val hx = if (ci == 0) bTblL + 4 else bTblL + bNameColW + (ci - 1) * bDataColW + 4
        cv.label(hdr, hx, cv.pen + 4, 6.5f, bold = true, color = hdrGray)
    }
    cv.pen += bHdrH
}

private fun evenZoneLabel(combinedW: Int, zones: Int, combinedH: Int, zone: Int): CharSequence =
    "P$zone ${combinedW / zones}×$combinedH"

private fun boundedZoneLabel(bounds: List<Int>, primary: ScreenWall, combinedH: Int, i: Int): CharSequence =
    "P${i + 1} ${(bounds[i + 1] - bounds[i]) * primary.pixelsWide}×$combinedH"

private fun procUnitLabel(unit: ProcessorUnit): CharSequence = procNumLabel(unit.number)

private fun frequencyLabel(frequency: Frequency): CharSequence = frequency.hzLabel

private fun bitDepthLabel(depth: BitDepth): CharSequence = depth.bits.toString()

// Weights are stored in pounds; metric output converts to kilograms
private fun wtNumFmt(useMetric: Boolean, lbs: Double): String =
    if (useMetric) (lbs * 0.453592).roundToInt().toString() else lbs.roundToInt().toString()

/**
 * Takes pounds and appends the unit with no space. In metric, 220.5 lbs × 0.453592 = 100.02 gives
 * "100kg".
 */
private fun wtFmt(wtUnit: String, useMetric: Boolean, lbs: Double): String =
    wtNumFmt(useMetric, lbs) + wtUnit

private fun monoW(cv: PdfCanvas, s: String, pt: Float): Float = cv.widthPoint(s, pt, true, true)

private fun phaseW(cv: PdfCanvas, s: String, pt: Float): Float = cv.widthPoint(s, pt, true)

// Draws one phase line with its amperage right-aligned at phaseNumRight; zero or missing shows "-"
private fun drawPhaseLine(
    cv: PdfCanvas,
    phaseStartX: Float,
    phaseAmpsForCard: Map<PowerPhase, Double>,
    phaseNumRight: Float,
    prefix: String,
    p: PowerPhase,
    y: Float,
    color: PdfColor
) {
    // The prefix is drawn at the block's left edge. Numbers are right-aligned by subtracting their
    // width from phaseNumRight.
    cv.label("$prefix  ", phaseStartX, y, 11f, bold = true, color = color)
    val a = phaseAmpsForCard[p] ?: 0.0
    if (a <= 0.0) {
        cv.label("-", phaseNumRight - phaseW(cv, "-", 11f), y, 11f, bold = true, color = color)
        return
    }
    // Amps are rounded up, so 16.01 prints as 17. The "A" unit is skipped when "-" is shown.
    val numStr = ceil(a).toInt().toString()
    cv.label(numStr, phaseNumRight - phaseW(cv, numStr, 11f), y, 11f, bold = true, color = color)
    cv.label("A", phaseNumRight + 2f, y + 4f, 8f, bold = true, color = color)
}

/**
 * Custom and projector screens are grouped by their display name. Other products are grouped by
 * product family.
 */
private fun ScreenWall.mixFamily(): String = when (product) {
    ProductType.CUSTOM, ProductType.PROJECTOR -> productDisplayName
    else -> product.family
}

// ─── Screen grid renderer ─────────────────────────────────────────────────────

private val GRID_GRAY = PdfColor(102, 102, 102)

/**
 * Draws one row of up to two screen-group cells, each an image with name and resolution lines
 * underneath. The pen ends below the tallest cell.
 */
private fun renderGridRow(
    cv: PdfCanvas, labelH: Float, cellW: Float, text: TextMeasurer,
    gridGap: Float,
    allWalls: List<ScreenWall>, useMetric: Boolean,
    pair: List<List<ScreenWall>>, first: Boolean
) {
    // Images are capped at 46% of the printable page height, and the cap never drops below 60 pt.
    val quadrantH = (cv.pageH - 2 * cv.margin) * 0.46f
    val maxGridH = max(60f, quadrantH)
    // Rasters are rendered at twice the cell width in points.
    val images = pair.map { g ->
        renderGridRaster(g, cellW.toInt() * 2, text)
    }
    val sizes = images.map { img ->
        if (img != null) {
            val natH = img.height * (cellW / img.width)
            val h = min(natH, maxGridH)
            // Sizes are (height, width) pairs. A capped image keeps its aspect by narrowing: a 240
            // pt cell with natural height 400 capped to 300 becomes 180 pt wide.
            h to (if (natH > 0f) min(cellW, cellW * h / natH) else cellW)
        } else {
            // A missing raster gets an 80 pt placeholder, or less if the cap is lower.
            min(80f, maxGridH) to cellW
        }
    }
    // The row needs the tallest image, the label block and 24 pt, plus 22 pt for the heading on
    // the first row.
    val rowNeed = sizes.maxOf { it.first } + labelH +
            24f + (if (first) 22f else 0f)
    // A new page is taken only when the pen is more than 40 pt below the top margin, so a row
    // taller than the page is drawn rather than preceded by an empty page.
    if (rowNeed > cv.remaining && cv.pen > cv.margin + 40f) {
        cv.newPage()
        cv.line(if (first) "SCREEN GRID LAYOUTS" else "SCREEN GRID LAYOUTS (cont.)",
            size = 6.5f, bold = true, color = GRID_GRAY)
        cv.gap(8f)
    } else if (first) {
        cv.line("SCREEN GRID LAYOUTS", size = 6.5f, bold = true, color = GRID_GRAY)
        cv.gap(8f)
    }
    val rowStartY = cv.pen
    var rowMaxH = 0f
    pair.forEachIndexed { colIdx, group ->
        val primary = group.first()
        val img = images[colIdx]
        val (imgH, imgW) = sizes[colIdx]
        val gridX = cv.left + colIdx * (cellW + gridGap)
        // The image is centred in its column when height capping narrowed it.
        val imgX = gridX + (cellW - imgW) / 2f

        if (img != null) cv.drawImage(img, imgX, rowStartY, imgW, imgH)
        else {
            cv.fillRect(imgX, rowStartY, imgW, imgH, 0.92f)
        }

        val isParentGroupCell = group.any { it.subgroupID != null }
        val name = groupDisplayName(group, allWalls)
        val pg = ProcessorGroup(primary.processorGroupID, group)
        val isMulti = group.size > 1
        // Parent cells use the first non-empty screen's manual canvas size if set, otherwise the
        // group's bounding pixels.
        val bW: Int = if (isParentGroupCell) {
            group.firstOrNull { !it.isEmpty }?.manualCanvasWidth ?: boundingPixelWidth(group)
        } else pg.canvasPixelWidth
        val bH: Int = if (isParentGroupCell) {
            group.firstOrNull { !it.isEmpty }?.manualCanvasHeight ?: boundingPixelHeight(group)
        } else pg.canvasPixelHeight
        val zones = primary.displayProcessorZones
        val splits = primary.displayProcessorSplits()
        val singleRes =
            if (zones > 1 && splits.size == zones - 1) {
                // Per-zone text applies only when there are several zones and exactly zones - 1
                // split points.
                val combinedW = primary.manualCanvasWidth ?: primary.pixelWidth
                val combinedH = primary.manualCanvasHeight ?: primary.pixelHeight
                // A manual canvas is divided evenly: 3840 px over 2 zones gives P1 and P2 at 1920
                // each.
                val perSplit = if (primary.manualCanvasWidth != null) {
                    (1..zones).joinToString("  ") { p ->
                        "P$p ${combinedW / zones}×$combinedH"
                    }
                } else {
                    // Panel boundaries of each processor split, from the left edge to the full width
                    val bounds = listOf(0) + splits + listOf(primary.widthPanels)
                    (0 until bounds.size - 1).joinToString("  ") { i ->
                        val panels = bounds[i + 1] - bounds[i]
                        // Zone width is proportional to its panels: 1000 px over 10 panels split
                        // at 4 gives P1 400 and P2 600. A wall with zero panels gives 0.
                        val w = if (primary.widthPanels > 0) primary.pixelWidth * panels / primary.widthPanels else 0
                        "P${i + 1} $w×$combinedH"
                    }
                }
                "$combinedW × $combinedH px combined  ·  $perSplit"
            } else {
                // Without a manual canvas, a positive offset is subtracted from the pixel size, so
                // 1920 px with offset 120 gives 1800.
                val cW = primary.manualCanvasWidth ?: if (primary.manualCanvasOffsetX > 0)
                    primary.pixelWidth - primary.manualCanvasOffsetX else primary.pixelWidth
                val cH = primary.manualCanvasHeight ?: if (primary.manualCanvasOffsetY > 0)
                    primary.pixelHeight - primary.manualCanvasOffsetY else primary.pixelHeight
                "$cW × $cH px"
            }
        val res = if (isMulti) "$bW × $bH px combined" else singleRes
        // Physical dimensions are appended only for a single, unzoned screen outside a parent
        // group.
        val resSized = when {
            isParentGroupCell -> res
            !isMulti && primary.displayProcessorZones > 1 -> res
            else -> "$res  ·  ${primary.dimensions(useMetric)}"
        }
        // Multi-screen and parent cells take the aspect from the combined size. Single screens use
        // the processor group canvas.
        val aspectW = if (isMulti || isParentGroupCell) bW else pg.canvasPixelWidth
        val aspectH = if (isMulti || isParentGroupCell) bH else pg.canvasPixelHeight
        val resSizedAr = resSized + "  ·  ${aspectRatioLabel(aspectW, aspectH)}"

        cv.label(name, imgX, rowStartY + imgH + 4, size = 9.5f, bold = true)
        cv.label(resSizedAr, imgX, rowStartY + imgH + 17, size = 8f,
            color = GRID_GRAY, mono = true)

        var extraH = 0f
        if (isParentGroupCell) {
            // Child groups are counted by distinct non-null processor group ids.
            val childGroupCount = group.map { it.processorGroupID }.distinct().count { it != null }
            cv.label(
                "$childGroupCount child groups · ${group.size} screens",
                imgX, rowStartY + imgH + 29, size = 8f, color = GRID_GRAY, mono = true
            )
        } else {
            val procMin = primary.processorType.minCanvasDimension
            val eW = if (procMin != null) max(pg.canvasPixelWidth, procMin) else pg.canvasPixelWidth
            val eH = if (procMin != null) max(pg.canvasPixelHeight, procMin) else pg.canvasPixelHeight
            // The warning appears when either canvas axis is below the processor type's minimum,
            // and states the output raised to that minimum on each axis.
            val brUnder720 = procMin != null &&
                    (pg.canvasPixelWidth < procMin || pg.canvasPixelHeight < procMin)
            if (brUnder720) {
                cv.label(
                    "⚠ Brompton min ${procMin}px/axis, output at $eW×${eH}px",
                    imgX, rowStartY + imgH + 29, size = 6.5f, color = PdfColor(184, 94, 0),
                )
                extraH += 12f
            }
            // Extra lines stack 12 pt apart under the resolution line, and extraH adds them to the
            // cell height.
            if (primary.curveGeometry != null) {
                cv.label(
                    "↓ See curve plan view below",
                    imgX, rowStartY + imgH + 29 + extraH, size = 7f, color = PdfColor(138, 109, 59),
                )
                extraH += 12f
            }
        }
        // The row height is the tallest cell, counting image, labels and any extra lines.
        rowMaxH = max(rowMaxH, imgH + labelH + extraH)
    }
    // Moves the pen past the tallest cell plus 10 pt.
    cv.pen = rowStartY + rowMaxH + 10f
}

/**
 * Millimetres are divided by 1000 for metres or by 304.8 for feet.
 */
private fun formatLength(useMetric: Boolean, mm: Double): String =
    if (useMetric) 1_000.0.let { "${(mm / it).rounded1} m" }
    else 304.8.let { "${(mm / it).rounded1} ft" }

// ─── Small text helpers ───────────────────────────────────────────────────────

private fun center(s: String, w: Int): String {
    val p = (w - s.length).coerceAtLeast(0); val lp = p / 2
    return " ".repeat(lp) + s + " ".repeat(p - lp)
}

/**
 * Takes kilograms, unlike wtFmt, and converts to pounds with 2.2046.
 */
private fun formatWeight(useMetric: Boolean, kg: Double): String =
    if (useMetric) "${kg.roundToInt()} kg" else "${(kg * 2.2046).roundToInt()} lbs"

private fun buildSummaryPdfRow(
    cv: PdfCanvas, tx: Float, ty: Ref.FloatRef, t: String,
    pt: Float = 8f, bold: Boolean = false, color: PdfColor = PdfColor(46, 46, 46),
    mono: Boolean = true
) {
    cv.label(t, tx, ty.element, size = pt, bold = bold, color = color, mono = mono)
    ty.element += pt + 4f
}

// ─── Wiring summary ──────────────────────────────────────────────────────────

private fun effectiveSelection(
    allWalls: List<ScreenWall>, procConfigs: List<ProcessorConfig>, unit: ProcessorUnit
): InputSelection =
    effectiveInputSelection(unit, allWalls, procConfigs)

/** Raster fed by all inputs side by side, raised to the processor's minimum canvas size. */
private fun effectiveRaster(
    unit: ProcessorUnit, sel: InputSelection
): Pair<Int, Int> {
    // All inputs side by side, then raised per axis to the minimum. Two 960 × 540 inputs with a
    // 720 minimum give 1920 × 720.
    var w = sel.width * sel.inputCount
    var h = sel.height
    val min = unit.processorType.minCanvasDimension
    if (min != null) {
        w = max(w, min)
        h = max(h, min)
    }
    return w to h
}

/**
 * The key combines group key and local index, and is the same form cloneOfKey refers to.
 */
private fun unitKey(u: ProcessorUnit) = "${u.groupKey}#${u.localIndex}"

/** Follows the clone chain (at most 8 hops) to the unit that actually carries the feed. */
private fun feedRootKey(unitByKey: Map<String, ProcessorUnit>, u: ProcessorUnit): String {
    // Follows cloneOfKey links until a unit has none, a link is missing, or 8 hops have been
    // taken. For C cloning B cloning A, the result is A's key.
    var cur = u
    var guard = 0
    while (true) {
        val ck = cur.cloneOfKey ?: break
        if (guard++ >= 8) break
        cur = unitByKey[ck] ?: break
    }
    return unitKey(cur)
}

// ─── Layout estimators ───────────────────────────────────────────────────────

/** Label block height: fixed header, one line per unit and one legend row per non-ghost screen. */
private fun labelBlockH(legendRowH: Float, tile: List<ProcessorUnit>): Float {
    // For example, 2 units with 3 non-ghost screens and 9.5 pt legend rows give 39 + 22 + 3 + 28.5
    // + 6 = 98.5 pt.
    val n = tile.sumOf { u -> u.screens.count { !it.isGhost } }
    return 39f + tile.size * 11f + 3f + n * legendRowH + 6f
}

// ---------------------------------------------------------------------------
// pages
// ---------------------------------------------------------------------------

private fun renderProcRow(
    cv: PdfCanvas, cellW: Float, legendRowH: Float, allWalls: List<ScreenWall>, procConfigs: List<ProcessorConfig>,
    textMeasurer: TextMeasurer, procGap: Float, procIpDefaults: Map<String, String>,
    row: List<List<ProcessorUnit>>, first: Boolean,
) {
    // A clone family alone in its row gets the whole content width.
    val rowCellW = if (row.size == 1 && row.first().size > 1) cv.contentW else cellW
    // Reserve space for the per-cell label block (title + feed + clocks +
    // footprint) so the row page-breaks BEFORE it and is never clipped. The
    // image is capped relative to the page so a wide wall can't shove the label
    // block off the bottom.
    val rowLabelH = row.maxOf { tile -> labelBlockH(legendRowH, tile) }
    // Images are capped at 46% of the printable height, with the same 60 pt floor as the screen
    // grid.
    val imgHCap = (cv.pageH - cv.margin * 2) * 0.46f
    val maxGridH = maxOf(60f, imgHCap)
    // Repeats the per-cell image sizing from the loop below, so the reserved row height matches
    // what gets drawn.
    fun gridImgH(tile: List<ProcessorUnit>): Float {
        val head = tile.first()
        val sel = effectiveSelection(allWalls, procConfigs, head)
        val (rw, rh) = effectiveRaster(head, sel)
        // A zero raster width falls back to a square the width of the cell.
        val natH = if (rw > 0) rh * (rowCellW / rw) else rowCellW
        return if (natH > 0f) minOf(natH, maxGridH) else minOf(80f, maxGridH)
    }
    // The tallest image plus the tallest label block, 10 pt, and 22 pt for the heading on the
    // first row.
    val needH = row.maxOf { tile -> gridImgH(tile) } + rowLabelH + 10f + (if (first) 22f else 0f)
    // Same rule as the screen grid: a break happens only when the pen is more than 40 pt below the
    // top margin.
    if (needH > cv.remaining && cv.pen > cv.margin + 40f) {
        cv.newPage()
        cv.line(if (first) "PROCESSOR LAYOUT" else "PROCESSOR LAYOUT (cont.)", size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
    } else if (first) {
        cv.line("PROCESSOR LAYOUT", size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
    }

    val rowTop = cv.pen
    var rowBottom = rowTop
    row.forEachIndexed { colIdx, tile ->
        val head = tile.first()
        val sel = effectiveSelection(allWalls, procConfigs, head)
        val (rw, rh) = effectiveRaster(head, sel)
        val clonedFamily = tile.size > 1
        // Scale to fill the column width. Cap the height so a very wide flat
        // wall can't push the cell past its row or off the page; the footprint
        // label below always starts right under the (possibly height-capped) image.
        val natH = if (rw > 0) rh * (rowCellW / rw) else rowCellW
        val imgH = if (natH > 0f) minOf(natH, maxGridH) else minOf(80f, maxGridH)
        // When the height is capped, the width shrinks by the same ratio, keeping the raster's
        // aspect.
        val imgW = if (natH > 0f) minOf(rowCellW, rowCellW * imgH / natH) else rowCellW
        // Size the raster's labels so they come out at about 7pt on the page:
        // screenScale = imgW / rw is the page size of one raster px.
        val screenScale = (imgW / rw).coerceAtLeast(0.01f)
        val targetLabelPt = 7f
        // Label size in raster pixels for about 7 pt on the page, clamped to 10–140. With a 260 pt
        // image of a 1920 px raster, 7 / 0.135 ≈ 52 px.
        val coordPx = (targetLabelPt / screenScale).coerceIn(10f, 140f)
        // A clone family draws one shared raster for all its units, while a single unit draws its
        // own processor raster.
        val img = if (clonedFamily)
            renderCloneFamilyRaster(tile, rw, rh, allWalls, textMeasurer, coordPx)
        else
            renderProcessorRaster(head, rw, rh, allWalls, textMeasurer, coordPx)
        val cx = cv.left + colIdx * (rowCellW + procGap)
        // Centre the (height-capped) wall within the full-width column so a short
        // wide wall sits centred rather than hugging the left edge.
        val rasterX = cx + (rowCellW - imgW) / 2
        // A missing raster leaves a dark placeholder of the same size.
        if (img != null) cv.drawImage(img, rasterX, rowTop, imgW, imgH)
        else cv.fillRect(rasterX, rowTop, imgW, imgH, 0.10f)

        var ly = rowTop + imgH + 4f
        // bold title
        val title = if (clonedFamily)
            "Processors ${tile.joinToString(" + ") { procNumLabel(it.number) }}  ·  ${head.processorType.shortName}"
        else
            "Processor ${procNumLabel(head.number)}  ·  ${head.processorType.shortName}"
        // The title is ellipsized to the cell width, so long clone lists stay on one line.
        cv.label(cv.ellipsize(title, rowCellW, 9.5f, bold = true), rasterX, ly, 9.5f, bold = true)
        ly += 13f
        // feed line
        val conn = sel.connector
        val connLabel = conn?.serialName ?: "-"
        // Shows the connector serial name, or "-" when the selection has none, then the raster
        // size.
        val feed = "$connLabel  ·  $rw×$rh" +
            (if (clonedFamily) "  ·  one feed, ${tile.size} boxes (clone)" else "")
        cv.label(feed, rasterX, ly, 8f, false, GRAY, true)
        ly += 12f
        // feeding-clock estimate (range over the union of walls this processor renders)
        val tileWalls = tile.flatMap { it.screens }.filter { !it.isGhost }
            .mapNotNull { s -> allWalls.firstOrNull { it.id == s.wallID } }
            .distinctBy { it.id }
        // Walls come from the non-ghost screens of every unit in the tile, matched to allWalls by
        // id and de-duplicated. No matching walls means no clock line.
        val fRates = tileWalls.map { it.frequency }.distinct()
        if (fRates.isNotEmpty()) {
            val bits = tileWalls.map { it.bitDepth }.distinct()
            val topHz = fRates.maxOf { it.hz }      // worst case - highest rate
            // The product is computed in Long because it exceeds Int. For example, 1920 × 1080 ×
            // 60 × 110 / 100,000,000 = 136, giving "SL" and Cap1.
            val mhzEst = (rw.toLong() * rh * topHz.toLong() * 110L / 100_000_000L).toInt()
            val clockLine = "${fRates.joinToString("/") { frequencyLabel(it) }} Hz · ${bits.joinToString("/") { bitDepthLabel(it) }} bit  ·  ~$mhzEst MHz · E2: ${pdfBarcoTier(mhzEst)} · AW: Cap${pdfAwCap(mhzEst)}"
            cv.label(cv.ellipsize(clockLine, rowCellW, 7.5f), rasterX, ly, 7.5f, false, GRAY, true)
            ly += 11f
        }
        // processor footprint(s)
        for (u in tile) {
            // One footprint line per unit, giving its non-ghost screen count, ports used and its
            // resolved IP.
            val own = u.screens.count { !it.isGhost }
            val fp = "P${procNumLabel(u.number)}  $own screen${if (own == 1) "" else "s"}" +
                "  ·  ${u.portsUsed}/${u.portsTotal} ports  ·  ${resolvedProcessorIp(u, procConfigs, procIpDefaults)}"
            cv.label(cv.ellipsize(fp, rowCellW, 7.5f), rasterX, ly, 7.5f, false, GRAY, true)
            ly += 11f
        }
        ly += 3f
        // legend swatches (own screens only)
        for (u in tile) for (s in u.screens.filter { !it.isGhost }) {
            // Only the low 24 bits of the palette fill are used as RGB.
            val fill = layoutPalette(u, s).first
            cv.fillRect(rasterX, ly, 6.5f, 6.5f, color = PdfColor.rgb(fill and 0xFFFFFF))
            cv.strokeRect(rasterX, ly, 6.5f, 6.5f, 0.65f, 0.4f)
            // Legend names are limited to the cell width (at most 210 pt) minus 37 pt, leaving
            // room for the swatch and the unit tag.
            val legendMax = minOf(rowCellW, 210f) - 23f - 14f
            cv.label(cv.ellipsize(s.displayName, legendMax, 7.5f), rasterX + 11f, ly + 0.5f, 7.5f)
            // In clone families each legend line is tagged with its unit, right-aligned at the
            // legend's edge.
            if (clonedFamily) {
                cv.labelRight("P${procNumLabel(u.number)}", rasterX + minOf(rowCellW, 210f),
                    ly + 0.5f, 7.5f, bold = true, color = DARK_GRAY)
            }
            ly += legendRowH
        }
        // The row bottom tracks the tallest column's text, plus 4 pt.
        rowBottom = maxOf(rowBottom, ly + 4f)
    }
    cv.pen = rowBottom + 10f
}

// ---------------------------------------------------------------------------
// shared diagram placement: draw `img` into the box at (x, y) preserving
// aspect, fitted to the box width and capped at the box height.
// `centerInBox` centres the image when it ends up narrower than the box.
// Returns the drawn height, or -1f if there is no image (the box is then
// filled with a grey placeholder).
// ---------------------------------------------------------------------------
private fun placeDiagram(
    cv: PdfCanvas, img: RasterPixels?, x: Float, y: Float,
    boxW: Float, boxH: Float, centerInBox: Boolean = true,
): Float = if (img != null) {
    // Fits the image to the box width, then caps it at the box height. A 1000 × 500 image in a 400
    // × 150 box draws 300 × 150, centred.
    val natH = img.height * (boxW / img.width)
    val destH = minOf(natH, boxH)
    val destW = if (natH > 0f) minOf(boxW, boxW * destH / natH) else boxW
    val destX = if (centerInBox) x + (boxW - destW) / 2 else x
    cv.drawImage(img, destX, y, destW, destH)
    destH
} else {
    // With no image, a dark placeholder fills the box, and -1 tells callers to use the box height.
    cv.fillRect(x, y, boxW, boxH, 0.10f)
    -1f
}

// ---------------------------------------------------------------------------
// gear list page
// ---------------------------------------------------------------------------

private fun gearListPage(cv: PdfCanvas, store: ProjectStore, title: String, items: List<GearItem>) {
    // Every gear list starts on a new page headed by the project name.
    cv.newPage()
    cv.label(store.projectName.value, cv.left, cv.pen, 14f, bold = true)
    cv.gap(18f)
    cv.line(title, size = 7f, bold = true, color = GRAY)
    cv.gap(10f)
    cv.hLine(); cv.gap(10f)
    renderGearList(cv, items)
}

// ---------------------------------------------------------------------------
// geometry helpers for the curve plan and the brick frame layout
// ---------------------------------------------------------------------------

private fun curvePlanX(ox: Float, scale: Double, p: Pair<Double, Double>): Float = ox + (p.first * scale).toFloat()

/**
 * Both plan helpers scale millimetres and add the offset. The result is still top-left based and
 * goes through bY when drawn.
 */
private fun curvePlanY(oy: Float, scale: Double, p: Pair<Double, Double>): Float = oy + (p.second * scale).toFloat()

/**
 * Subtracting minRow puts the topmost piece row at gridTop, even when it lies above the screen.
 */
private fun brickRowY(gridTop: Float, g: BrickDrawGeom, ph: Float, r: Int): Float = gridTop + (r - g.minRow) * ph

private fun brickColX(lead: Int, originX: Float, viewFromRear: Boolean, g: BrickDrawGeom, pw: Float, col: Int, span: Int): Float {
    // Shifts by the lead-in column, so piece columns line up with the padded grid.
    val d = col + lead
    // seen from the rear, columns run mirrored
    val disp = if (viewFromRear) (g.totalCols - d - span) else d
    // From the rear, a 2-wide piece at column 0 of a 6-column grid is drawn at column 6 - 0 - 2 =
    // 4.
    return originX + disp * pw
}
