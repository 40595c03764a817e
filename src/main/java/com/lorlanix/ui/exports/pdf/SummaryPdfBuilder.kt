package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.gear.GearExportLists
import com.lorlanix.models.CurveMode
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.defaultProcessorIps
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.handAssignedPortLabels
import com.lorlanix.models.rounded1
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.exports.buildSummaryGroups
import com.lorlanix.ui.exports.computeSummaryStats
import com.lorlanix.ui.exports.groupDisplayName
import com.lorlanix.ui.screenDisplayName
import kotlin.math.ceil

/** Swatch colours as 0xRRGGBB. */
private val swatchPalette = intArrayOf(
    0x5775A3, 0x4F8F66, 0x805CA3, 0x9E5757, 0xA87A47, 0x478C94, 0xA39447, 0xA8668C,
)

private val GRAY = PdfColor.GRAY
private val DARK_GRAY = PdfColor.DARK_GRAY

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
    gearListByScreen: Boolean,
    /** Breakout sheet: no processor configs in the stats, and the breakout gear list. */
    isBreakout: Boolean,
    /** Optional line under the fact-sheet badge. */
    pdfSubtitle: String?,
): ByteArray {
    val cv = PdfCanvas(store.projectName.value, version, footerIcon)
    // Stats over the non-empty screens in scope.
    val statsWalls = allScopedWalls.filter { !it.isEmpty }
    val stats = computeSummaryStats(
        statsWalls,
        store.powerStandard.value,
        if (isBreakout) emptyList() else store.processorConfigs.value,
    )

    // Header
    val headerH = 44f
    var nameX = 0f
    nameX = cv.left
    if (logo != null && logo.width > 0 && logo.height > 0) {
        // The brand mark with a soft grey shadow, so it reads on white.
        runCatching {
            val shadowPx = 4
            val pad = shadowPx * 3
            val shadowed = logoWithShadow(logo, shadowPx)
            val lh = 30f
            val aspect = logo.width.toFloat() / logo.height.coerceAtLeast(1)
            val lw = (lh * aspect).coerceAtMost(150f)
            val ly = cv.pen + (headerH - lh) / 2
            val scale = lh / logo.height
            cv.drawImage(
                shadowed,
                cv.left - pad * scale,
                ly - pad * scale,
                shadowed.width * scale,
                shadowed.height * scale,
            )
            nameX = cv.left + lw + 12f
        }
    }
    cv.label(store.projectName.value, nameX, cv.pen + 5, 17f, true)
    cv.label("Generated $dateLabel", nameX, cv.pen + 28, 7.5f, color = GRAY)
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
        cv.labelRight(pdfSubtitle, cv.left + cv.contentW, cv.pen + 28, 8.0f, color = GRAY)
    }
    cv.pen = cv.pen + headerH
    cv.gap(8f)
    cv.hLine()
    cv.gap(10f)

    // Project overview stat cards.
    cv.line("PROJECT OVERVIEW", size = 6.5f, bold = true, color = GRAY)
    cv.gap(6f)
    // Panel and port figures come from the LED screens; projectors add one processor each.
    val ledWalls = walls.filter { !it.isProjector }
    val projWalls = statsWalls.filter { it.isProjector }
    val panels = ledWalls.sumOf { it.totalPanelCount }

    data class Stat(val label: String, val value: String, val unit: String)
    val stats4 = buildList<Stat> {
        add(Stat("Screens", stats.logicalScreenCount.toString(), "screens"))
        /**
         * Each projector screen adds one processor on top of the LED processor total.
         */
        val totalProc = stats.totalProcessors + projWalls.size
        add(Stat("Processors", totalProc.toString(), "units"))
        if (panels > 0) add(Stat("Panels", panels.toString(), "panels"))
        /**
         * Port totals only mean something for LED screens, so a projector-only scope shows a dash.
         */
        add(Stat("Signal Ports", if (ledWalls.isNotEmpty()) stats.totalSignalPorts.toString() else "-", "total ports"))
    }
    val sGap = 6f
    // Four cards share the width with three gaps; any stat past four is dropped.
    val sCellW = (cv.contentW - (3 * sGap)) / 4
    val sCellH = 52f
    val sStartY = cv.pen
    stats4.take(4).forEachIndexed { index, s ->
        val x = cv.left + (index * (sCellW + sGap))
        cv.fillRect(x, sStartY, sCellW, sCellH)
        cv.strokeRect(x, sStartY, sCellW, sCellH)
        cv.label(s.label.uppercase(), x + 6, sStartY + 5, 6f, bold = true, color = GRAY)
        cv.label(s.value, x + 6, sStartY + 14, 14f, true, mono = true)
        cv.label(s.unit, x + 6, sStartY + 32, 6.5f, color = DARK_GRAY)
    }
    cv.pen = sStartY + sCellH + 5

    val halfW = (cv.contentW - sGap) / 2
    // Row 2: power card on the left, weight card on the right, both the same height.
    val row2Y = cv.pen
    val wtUnit = if (useMetric) "kg" else "lbs"
    val allWalls = store.walls.value
    val wtRows = GearExportLists.unitWeights(store, allScopedWalls, allWalls, stockLookup)
    val wallGroups = buildSummaryGroups(allScopedWalls)

    // Weight card geometry, measured first so the power card sizes to match.
    val cardPadV = 7f
    val weightCardH = cardPadV + 10 + 20 + cardPadV

    // Power card geometry.
    val hasMixedV = stats.hasMixedVoltage
    val singlePhaseAmps = stats.totalSinglePhaseAmpsAdjusted
    val phaseAmpsForCard =
        if (hasMixedV) stats.phaseAmpsMixedAdjusted else stats.phaseAmpsAdjusted
    // Mixed voltage adds a second 120V amps line, so the power card grows by 5pt to fit it.
    val powerCardH120VExtra = if (hasMixedV && singlePhaseAmps > 0.0) 5f else 0f
    val powerCardH = cardPadV + 10 + 39 + cardPadV + powerCardH120VExtra

    // Both row-two cards use the taller height so their bottoms line up.
    val row2H = maxOf(powerCardH, weightCardH)
    val pwX = cv.left
    cv.fillRect(pwX, row2Y, halfW, row2H)
    cv.strokeRect(pwX, row2Y, halfW, row2H)
    var py = row2Y + cardPadV
    cv.label("POWER", pwX + 6, py, 6f, true, GRAY)
    py += 10

    val ps = store.powerStandard.value

    // Watts (left).
    val wStr = stats.totalPowerWattsAdjusted.toInt().toString()
    cv.label(wStr, pwX + 6, py, 16f, true, mono = true)
    val wLabelX = pwX + 6 + monoW(cv, wStr, 16f) + 2f
    cv.label("W", wLabelX, py + 5f, 9f, true)
    val adjusted = statsWalls.any { !it.isProjector && it.brightnessPercent < 100.0 }
    cv.label("@ ${if (adjusted) "adj." else "100%"}", pwX + 6, py + 18f, 6f, color = GRAY)

    // Centered total amps.
    val cardCenterX = pwX + (halfW / 2f)
    // Amps round up so the sheet never understates the load, e.g. 12.1 A shows as 13.
    val aStr = ceil(stats.totalPowerAmpsAdjusted).toInt().toString()
    val aW = monoW(cv, aStr, 14f)
    val aX = cardCenterX - (aW / 2f)
    cv.label(aStr, aX, py, 14f, true, mono = true)
    cv.label("A", aX + aW + 2f, py + 4f, 8f, bold = true, color = DARK_GRAY)

    // Voltage line (from the selected power standard).
    val voltLabel = "${ps.lineVoltage.toInt()}V · ${if (ps.isThreePhase) "3φ" else "1φ"}"
    val voltW = cv.widthPoint(voltLabel, 7f)
    cv.label(voltLabel, cardCenterX - (voltW / 2f), py + 14f, 7f, color = DARK_GRAY)

    // Mixed voltage: the 120V single-phase amps as a second line.
    var centerPy = py + 14f
    if (hasMixedV && singlePhaseAmps > 0.0) {
        centerPy += 12f
        val a120Str = singlePhaseAmps.toInt().toString()
        val a120W = monoW(cv, a120Str, 14f)
        val a120X = cardCenterX - (a120W / 2f)
        cv.label(a120Str, a120X, centerPy, 14f, true, mono = true)
        cv.label("A", a120X + a120W + 2f, centerPy + 4f, 8f, bold = true, color = PdfColor(120, 144, 160))
        val v120W = cv.widthPoint("120V · 1φ", 7f)
        cv.label("120V · 1φ", cardCenterX - (v120W / 2f), centerPy + 14f, 7f, color = PdfColor(120, 144, 160))
    }

    // Per-phase block, right-aligned in the power card.
    val phaseRightEdge = pwX + halfW - 6f
    val phasePrefixW = phaseW(cv, "L1  ", 11f)
    val phaseUnitW = phaseW(cv, "A", 8f)
    val phaseKeys = if (ps.isThreePhase) listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z) else listOf(PowerPhase.X)
    val phaseMaxNumW = phaseKeys.maxOf {
        val a = phaseAmpsForCard[it] ?: 0.0
        // A phase with no load shows a dash; the widest number sets a shared column so A units
        // line up.
        phaseW(cv, if (a <= 0.0) "-" else ceil(a).toInt().toString(), 11f)
    }
    val phaseStartX = phaseRightEdge - (phasePrefixW + phaseMaxNumW + phaseUnitW + 2f)
    val phaseNumRight = phaseStartX + phasePrefixW + phaseMaxNumW

    // Vertically center phase block inside the power card.
    val phaseRowH = 13f
    val phaseSpan = 39f
    val phaseCount = if (ps.isThreePhase) 3 else 1
    // Phase rows are centred in the 39pt span: three rows of 13pt fill it, one row starts 13pt
    // down.
    val phaseTopY = py + (phaseSpan - (phaseCount * phaseRowH)) / 2f

    val l1Color = PdfColor(0xE5, 0x39, 0x35)
    val l2Color = PdfColor(0xC8, 0x9E, 0x00)
    val l3Color = PdfColor(0x1E, 0x88, 0xE5)

    if (ps.isThreePhase) {
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L1", PowerPhase.X, phaseTopY, l1Color)
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L2", PowerPhase.Y, phaseTopY + phaseRowH, l2Color)
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L3", PowerPhase.Z, phaseTopY + (2 * phaseRowH), l3Color)
    } else {
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseNumRight, "L1", PowerPhase.X, phaseTopY, l1Color)
    }

    // Weight card (right), height row2H.
    val wtX = cv.left + halfW + sGap
    cv.fillRect(wtX, row2Y, halfW, row2H)
    cv.strokeRect(wtX, row2Y, halfW, row2H)
    var wy = row2Y + cardPadV
    cv.label("WEIGHT", wtX + 6, wy, 6f, true, GRAY)
    wy += 10

    // Total only, with the unit suffix.
    val wallWeights = wtRows.sumOf { it.total }
    val wtNumStr = wtNumFmt(useMetric, wallWeights)
    cv.label(wtNumStr, wtX + 6, wy, 16f, true, mono = true)
    val wtLabelX = wtX + 6 + monoW(cv, wtNumStr, 16f) + 2f
    cv.label(wtUnit, wtLabelX, wy + 5f, 9f, true)

    cv.pen = row2Y + row2H + 5
    cv.gap(4f)
    val verifyMsg = "Estimate only, weight values are approximate. Verify all structural loads with a licensed engineer before rigging."
    cv.warningBanner(verifyMsg)
    cv.gap(6f)
    cv.hLine()
    cv.gap(10f)

    // Weight breakdown table, one row per unit plus a project total.
    val hdrGray = PdfColor(119, 119, 119)
    val bRowH = 13f
    val bHdrH = 15f
    val bTblL = cv.left
    val bTblW = cv.contentW
    // Name column (34% of width); five data columns share the rest.
    val bNameColW = bTblW * 0.34f
    val bDataColW = (bTblW - bNameColW) / 5f
    // Keep the title, header and at least two rows together on one page.
    cv.checkBreak(bHdrH + (bRowH * 2))
    cv.line("WEIGHT BREAKDOWN", size = 6.5f, bold = true, color = GRAY)
    cv.gap(6f)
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
            cv.newPage()
            cv.line("WEIGHT BREAKDOWN (cont.)", size = 6.5f, bold = true, color = GRAY)
            cv.gap(6f)
            drawBreakdownHeader()
        }
        // Alternating row fills.
        cv.fillRect(bTblL, cv.pen, bTblW, bRowH, if (idx % 2 == 0) 1.0f else 0.955f)
        cv.label(row.title, bTblL + 4, cv.pen + 3, 7f)
        // Suggested ballast beside the name, placed by an estimated title width.
        if (row.underBallasted) {
            // Title width is estimated at 0.56 of the 7pt font per character, e.g. a 10-character
            // title puts the note about 45pt right of the name.
            val tellX = bTblL + 4 + row.title.length * 7f * 0.56f + 6f
            cv.label(
                "suggested ${wtFmt(wtUnit, useMetric, row.requiredBallast)}",
                tellX, cv.pen + 3.6f, 6f, color = PdfColor(198, 40, 40),
            )
        }
        cv.label(wtFmt(wtUnit, useMetric, row.panels), bTblL + bNameColW + 0 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(wtFmt(wtUnit, useMetric, row.rigging), bTblL + bNameColW + 1 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(wtFmt(wtUnit, useMetric, row.cables), bTblL + bNameColW + 2 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        val ballastCell = when {
            // A row shows ballast when it has some or needs some; an asterisk marks too little
            // ballast.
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
    cv.checkBreak(55f)
    cv.line("PRODUCT MIX", size = 6.5f, bold = true, color = GRAY)
    cv.gap(6f)

    // A half-tile screen counts under its full-tile family.
    fun mixFamily(w: ScreenWall): String = when (w.product) {
        ProductType.GRAPHITE_HALF -> "Graphite"
        // Half-tile Unitek screens group by pitch when it parses, else under plain "Unitek".
        ProductType.UNITEK_S3_HALF -> com.lorlanix.models.UnitekPitch.fromRawValue(w.unitekPitch ?: "")
            ?.let { "Unitek $it" } ?: "Unitek"
        ProductType.SOLIS_ARENA_HALF -> "Solis Arena"
        else -> w.product.displayName
    }

    data class TypeCount(val label: String, val count: Int)

    fun mixTypeLabel(t: TypeCount): String = "${t.label} ${t.count}"
    data class ProductMix(
        val name: String,
        val screenCount: Int,
        val panelCount: Int,
        val types: List<TypeCount>,
    )
    val productMix = ledWalls
        .filter { !it.isEmpty }
        .groupBy { mixFamily(it) }
        .map { (name, groupWalls) ->
            var full = 0
            var half = 0
            var corner = 0
            var triangle = 0
            // Half and corner products count all their panels as that one type; other products
            // split by tile kind.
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
            val types = buildList {
                if (full > 0) add(TypeCount("Full", full))
                if (half > 0) add(TypeCount("Half", half))
                if (corner > 0) add(TypeCount("Corner", corner))
                if (triangle > 0) add(TypeCount("Triangle", triangle))
            }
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
        val multi = productMix.any { it.types.size > 1 }
        // Taller cards when any family lists its tile types.
        val pCellH = if (multi) 46f else 34f
        data class PCard(val name: String, val nameW: Float, val panels: String, val types: String, val screens: String, val w: Float)
        val cards = productMix.map { mix ->
            val panels = "${mix.panelCount} panels"
            val screens = "${mix.screenCount} screen${if (mix.screenCount != 1) "s" else ""}"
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
             * Card width fits the wider of the name-plus-panels line and the types or screens
             * line, plus 12pt padding.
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
                cx = cv.left
                cy += pCellH + 5f
            }
            cv.fillRect(cx, cy, card.w, pCellH)
            cv.strokeRect(cx, cy, card.w, pCellH)
            // Long product names are ellipsized to fit the card.
            val shownName = cv.ellipsize(card.name, card.w - 12f, 8f, true)
            cv.label(shownName, cx + 6, cy + 5, 8f, true)
            cv.label(card.panels, cx + 6 + card.nameW + 8f, cy + 6f, 7f, color = DARK_GRAY)
            if (card.types.isNotEmpty()) {
                cv.label(card.types, cx + 6, cy + 18f, 6.5f, color = GRAY)
                cv.label(card.screens, cx + 6, cy + 30f, 7f, color = GRAY)
            } else {
                cv.label(card.screens, cx + 6, cy + 20f, 7f, color = GRAY)
            }
            cx += card.w + pGap
        }
        cv.pen = cy + pCellH
    }

    cv.gap(10f); cv.hLine(); cv.gap(10f)

    // Screen configuration grid, two non-empty screen groups per row.
    val gridGroups = wallGroups.filter { it.isNotEmpty() }
    if (gridGroups.isNotEmpty()) {
        val growY = 8f
        val r2Y = 34f
        val gCellW = (cv.contentW - growY) / 2
        gridGroups.chunked(2).forEachIndexed { ri, rw ->
            renderGridRow(cv, r2Y, gCellW, text, growY, allWalls, useMetric, rw, ri == 0)
        }
    }

    // Curved screens: a plan-view sketch beside the sweep, radius, dimensions and
    // the per-edge or per-seam angles.
    val curved = allWalls.filter { !it.isEmpty && !it.isProjector && it.isCurved }
    if (curved.isNotEmpty()) {
        cv.checkBreak(106f)
        cv.line("CURVED SCREENS: PLAN VIEW (top-down)", size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
        val diagW = 150f
        val diagH = 78f
        val colGap = 12f
        curved.forEach { wall ->
            val geom = wall.curveGeometry!!
            val dx = cv.left
            val tx = dx + diagW + colGap

            data class ARow(val text: String, val header: Boolean)
            val kind = if (wall.curveModeResolved == CurveMode.INTRA_PANEL) "Edges" else "Seams"
            val angles = wall.curveAngles
            // All angles equal collapse to one summary line, e.g. 8 seams of 2.5° print as "Seams
            // (L→R): 8 × 2.5°".
            val rows = if (angles.distinct().size == 1) {
                listOf(ARow("$kind (L→R): ${angles.size} × ${angles.first().rounded1}°", false))
            } else {
                // Fixed columns in mono: the widest token sets the column width, and as
                // many columns as fit beside the sketch go on each block of rows.
                val toks = angles.map { it.rounded1 + "°" }
                // Column width is the longest token plus one space, never under four characters,
                // so a short "5°" still aligns with the headers.
                val cw = maxOf(toks.maxOf { it.length }, 3) + 1
                // Width of one mono character; the floor of 0.1 keeps the column count division
                // from dividing by zero.
                val cpm = cv.widthPoint("0", 7.5f, mono = true).coerceAtLeast(0.1f)
                val avail = cv.left + cv.contentW - tx
                buildList {
                    if (wall.curveModeResolved == CurveMode.INTRA_PANEL) {
                        // Two edge angles per panel.
                        val lbl = "Panel ".padEnd(6)
                        // Edge angles come in L/R pairs per panel, so an odd count rounds up: 7
                        // angles give 4 panels, the last with an empty R cell.
                        val nPanels = (toks.size + 1) / 2
                        // Each panel takes two columns; at least one panel per block even when the
                        // space beside the sketch is too narrow.
                        val cols = ((avail - lbl.length * cpm) / (2 * cw * cpm)).toInt().coerceAtLeast(1)
                        var s = 0
                        while (s < nPanels) {
                            val run = s until minOf(s + cols, nPanels)
                            add(ARow(lbl + run.joinToString("") { (it + 1).toString().padEnd(2 * cw) }, true))
                            add(ARow(" ".repeat(lbl.length) + run.joinToString("") { "L".padEnd(cw) + "R".padEnd(cw) }, true))
                            // getOrElse pads the missing right edge of an odd final panel with an
                            // empty cell instead of throwing.
                            add(ARow(" ".repeat(lbl.length) + run.joinToString("") { i ->
                                toks.getOrElse(2 * i) { "" }.padEnd(cw) + toks.getOrElse(2 * i + 1) { "" }.padEnd(cw)
                            }, false))
                            // Next block starts after the last panel shown, so every panel appears
                            // exactly once across blocks.
                            s = run.last + 1
                        }
                    } else {
                        val lbl = "Seam ".padEnd(6)
                        // Seams take one column each; at least one per block.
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
            // Footnote sits below the two fixed header lines (44pt) and all angle rows; blockH
            // takes the taller of this text and the sketch.
            val footRel = 44f + rows.size * lineH + footGap
            val blockH = maxOf(diagH, footRel + 8f)
            cv.checkBreak(blockH + 8f)
            val y0 = cv.pen
            drawCurvePlan(cv, wall, dx, y0, diagW, diagH)
            cv.label(groupDisplayName(listOf(wall), allWalls), tx, y0 + 3f, 9.5f, true)
            cv.label(
                "Sweep ${geom.sweepDeg.rounded1}°    Radius " + (
                    geom.radiusMM?.let { l(useMetric, it) } ?: "-"
                    ),
                tx, y0 + 18f, 8f, color = GRAY, mono = true,
            )
            cv.label(
                "Developed ${l(useMetric, geom.developedWidthMM)}    " +
                    "Chord ${l(useMetric, geom.chordMM)}    " +
                    "Depth ${l(useMetric, geom.depthMM)}",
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
            cv.pen = y0 + blockH + 8f
        }
        cv.gap(4f)
    }

    // Brick frames: one block per custom screen with a brick frame system, the frame
    // plan beside the frame and bar counts, drawn in the exported wiring view.
    val brickWalls = allScopedWalls.filter {
        !it.isEmpty && it.product == ProductType.CUSTOM &&
            (it.customSpec?.brickFrames != null)
    }
    if (brickWalls.isNotEmpty()) {
        cv.checkBreak(112f)
        val rear = store.wiringRearView.value
        cv.line(if (rear) "BRICK FRAME LAYOUT (rear view)" else "BRICK FRAME LAYOUT (front view)", size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
        val bfDiagW = cv.contentW * 0.58f
        val bfDiagH = 210f
        val bfTextGap = 14f
        brickWalls.forEach { wall ->
            val brick = wall.customSpec!!.brickFrames!!
            val flown = wall.rigging == RiggingMethod.HANGING
            val counts = brick.countsFor(wall.widthPanels, wall.heightRows)
            val drawH = brickFrameDrawingHeight(wall, brick, bfDiagW, bfDiagH)
            val blockH = maxOf(drawH, 104f)
            cv.checkBreak(blockH + 10f)
            val y0 = cv.pen
            drawBrickFrameLayout(cv, wall, brick, cv.left, y0, bfDiagW, drawH, rear)
            val tx = cv.left + bfDiagW + bfTextGap
            var ty = y0 + 2f

            // Draws one text line at tx and moves ty below it.
            fun row(t: String, size: Float = 7.5f, bold: Boolean = false, color: PdfColor = PdfColor.BLACK, mono: Boolean = false) {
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
            if (counts.halfFrames > 0) {
                row("${counts.halfFrames} × ${brick.halfFrameName}", 7.5f)
            }
            if (counts.bars > 0) {
                row("${counts.bars} × ${brick.barName}", 7.5f)
            }
            if (counts.halfBars > 0) {
                row("${counts.halfBars} × ${brick.halfBarName}", 7.5f)
            }
            row(
                "Frames ${wt(useMetric, brick.frameWeightKg(wall.widthPanels, wall.heightRows))}  ·  " +
                    "Bars ${wt(useMetric, brick.barWeightKg(wall.widthPanels, wall.heightRows))}",
                color = GRAY,
            )
            ty += 3f
            row("Blue = 2x2 frame · Amber = 1x2 frame", 6.5f, color = PdfColor(138, 109, 59), mono = false)
            row(
                "Black bar = 2W " + (if (flown) "hanging" else "stacking") + " bar" +
                    (if (counts.halfBars > 0) " · Gray bar = 1W" else ""),
                6.5f, color = PdfColor(138, 109, 59), mono = false,
            )
            // With an odd row count the brick pairing leaves one half-empty frame row, at the end
            // opposite the full row.
            if (wall.heightRows % 2 != 0) {
                row(
                    "Odd row count: the ${if (flown) "bottom" else "top"} frame row is half empty (hatched)",
                    6.5f, color = PdfColor(184, 94, 0), mono = false,
                )
            }
            // A half bar covers an odd width; without one the last full bar sticks out one panel.
            if (wall.widthPanels % 2 != 0 && !brick.hasHalfBar) {
                row("Odd width: the last bar overhangs one panel", 6.5f, color = PdfColor(184, 94, 0), mono = false)
            }
            // Pen advances past whichever is taller, the drawing block or the text column, so the
            // next screen never overlaps either.
            cv.pen = y0 + maxOf(blockH, ty - y0) + 10f
        }
        cv.gap(4f)
    }

    // Signal processor units: primaries only, grouped into families by feed root.
    val procConfigsForRows = store.processorConfigs.value
    val allProcUnits = deriveProcessorUnits(allWalls, procConfigsForRows)
    val procIpDefaults = defaultProcessorIps(allProcUnits)
    val procUnits = allProcUnits.filter { !it.isBackup }.sortedBy { it.number }
    if (procUnits.isNotEmpty()) {
        // A family of several units takes a row of its own; single units pair up two per row.
        val procGap = 8f
        val procCellW = (cv.contentW - procGap) / 2
        val procUnitBy = procUnits.associateBy { it.unitKey() }
        val procFamilies = procUnits.groupBy { procUnitBy.feedRootKey(it) }.values
            .map { it.sortedBy { u -> u.number } }.sortedBy { it.first().number }
        val procRowH = 9.5f
        // Multi-unit families each get a whole row and flush any pending single; singles fill rows
        // two at a time, and a leftover single gets its own row.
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
            if (cur.isNotEmpty()) rows += cur
            rows
        }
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
    for (group in wallGroups) {
        if (group.isEmpty() || group[0].isProjector) continue
        /**
         * A group with subgroups splits into one block per processor group, or per screen when
         * that screen has no processor group, all under the parent's name.
         */
        if (group.any { it.subgroupID != null }) {
            val parentName = groupDisplayName(group, allWalls)
            val subs = group.groupBy { ws ->
                ws.processorGroupID?.toString() ?: ws.id.toString()
            }
            for (sub in subs.values) {
                if (sub.none { it.signalWiring != null } || sub[0].isProjector) continue
                drawBlocks.add(WiringDrawBlock(parentName, sub))
            }
        } else {
            if (group[0].signalWiring == null) continue
            drawBlocks.add(WiringDrawBlock(groupDisplayName(group, allWalls), group))
        }
    }
    // SoCapEx connector numbers run on across groups so each connector in the document has a
    // unique number.
    var socaRunningNum = 1  // Tracks the actual SoCapEx connector number
    // Processor numbering also runs on across groups; both counters advance once per draw block,
    // after all its pages.
    var diagramProcOffset = 0  // Tracks absolute processor unit position across groups
    for ((name, group) in drawBlocks) {
        val hasSignal = group[0].signalWiring != null
        val storedPw = group[0].powerWiring
        val autoPw = if (storedPw == null) WiringAutoRouter.autoRoutePower(group) else null
        // autoPw is computed whenever storedPw is null, so the assertion only holds if
        // autoRoutePower returns a plan.
        val effectivePw = storedPw ?: autoPw!!
        // Without stored power wiring, the first screen carries the auto-routed plan.
        val powerScreens = if (storedPw != null) group
            else listOf(group[0].copy(powerWiring = effectivePw)) + group.drop(1)
        val hasPower = group.any { !it.isEmpty && !it.isProjector }
        // Processor detail line: type and count, options, and distribution boxes.
        val detailPg = ProcessorGroup(group[0].processorGroupID, group)
        val mainCount = WiringAutoRouter.baseProcessorCount(group)
        val procText = buildList {
            add("${group[0].processorType.displayName}" + " ×$mainCount")
            if (group[0].processorRedundancy) add("Backup Processor")
            if (group[0].signalRedundant) add("Redundant Signal")
            group[0].ullSummaryLabel?.let { add(it) }
            // The wiring's recorded box count wins over the computed one.
            val xd = detailPg.xdBoxesFromWiringCombined ?: detailPg.xdBoxesNeeded
            if (xd > 0) {
                group[0].processorType.distributionBoxName?.let { bn ->
                    add("$xd " + bn + (if (xd == 1) "" else "s"))
                }
            }
        }.joinToString("   ·   ")
        // Mirror mode draws two screens side by side, one pair per page.
        val mirrorCopies = group[0].groupMirrorMode && group.size > 1
        val mirrorGap = 12f
        val pages: List<List<ScreenWall>> = if (mirrorCopies) {
            group.chunked(2)
        } else {
            listOf(group)
        }
        pages.forEachIndexed { chunkIdx, chunk ->
            cv.newLandscapePage()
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
            val totalAvailable = cv.remaining - gapsH - labelH - procNumReserveH
            // Space is split evenly between the signal and power diagrams, never below 80pt each;
            // diagramCount of 0 is floored to 1 to avoid division by zero.
            val diagramH = maxOf(minDiagramH, totalAvailable / maxOf(1, diagramCount))

            val halfW = (cv.contentW - mirrorGap) / 2f

            // Signal wiring diagram
            if (hasSignal) {
                val movedPorts = handAssignedPortLabels(allWalls, store.processorConfigs.value)
                cv.label("Signal Wiring", cv.left, cv.pen, 9f, true)
                cv.gap(12f)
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
                        val img = renderWiringRaster(
                            group, true, (halfW.toInt() * 2), (diagramH.toInt() * 2), text, 0, wiringRear, diagramProcOffset, wall.id,
                            pdfProcNumberFor(group, diagramProcOffset, store.processorConfigs.value), movedPorts,
                        )
                        val rowH = diagramH - 10f
                        val drawn = placeDiagram(cv, img, dx, dy, halfW, rowH)
                        // A negative result from placeDiagram is treated as the full row height so
                        // layout still advances.
                        half = maxOf(half, if (drawn < 0f) rowH else drawn)
                    }
                    cv.pen = dy + half + interDiagramGap
                } else {
                    val img = renderWiringRaster(
                        group, true, (cv.contentW.toInt() * 2), (diagramH.toInt() * 2), text, 0, wiringRear, diagramProcOffset, null,
                        pdfProcNumberFor(group, diagramProcOffset, store.processorConfigs.value), movedPorts,
                    )
                    val drawn = placeDiagram(cv, img, cv.left, cv.pen, cv.contentW, diagramH)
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
                        val img = renderWiringRaster(powerScreens, false, (halfW.toInt() * 2), (diagramH.toInt() * 2), text, socaRunningNum, wiringRear, diagramProcOffset, wall.id)
                        placeDiagram(cv, img, dx, dy, halfW, diagramH - 10f)
                    }
                } else {
                    val img = renderWiringRaster(powerScreens, false, (cv.contentW.toInt() * 2), (diagramH.toInt() * 2), text, socaRunningNum, wiringRear, diagramProcOffset)
                    placeDiagram(cv, img, cv.left, cv.pen, cv.contentW, diagramH)
                }
            }
        }

        // Advance socaRunningNum by the number of connectors generated in this group.
        val socaCountInGroup = effectivePw.distros.sumOf { d ->
            d.socapexOutputs.count { it.circuits.any { c -> c.panelChain.isNotEmpty() } }
        }
        socaRunningNum += socaCountInGroup
        // Advance the processor offset past this group's primary processors.
        diagramProcOffset += WiringAutoRouter.baseProcessorCount(group)
    }

    // Gear list: the breakout list, one list per screen, or one for the project.
    if (isBreakout) {
        val items = GearExportLists.breakout(store, walls, stats.processorGroups, stockLookup)
        if (items.isNotEmpty()) gearListPage(cv, store, "GEAR LIST", items)
    } else if (gearListByScreen) {
        for (sec in GearExportLists.perScreen(store, walls, stockLookup, allWalls)) {
            gearListPage(cv, store, if (sec.title == "Project-wide") "GEAR LIST: Project-wide" else "GEAR LIST, ${sec.title}", sec.items)
        }
    } else {
        val items = GearExportLists.project(store, walls, stockLookup)
        if (items.isNotEmpty()) gearListPage(cv, store, "GEAR LIST", items)
    }

    return cv.finish()
}
