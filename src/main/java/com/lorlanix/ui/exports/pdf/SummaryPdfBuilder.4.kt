package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.aspectRatioLabel
import com.lorlanix.models.rounded1
import com.lorlanix.ui.exports.boundingPixelHeight
import com.lorlanix.ui.exports.boundingPixelWidth
import com.lorlanix.ui.exports.groupDisplayName
import com.lorlanix.ui.wiring.InputSelection
import com.lorlanix.ui.wiring.effectiveInputSelection
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// ─── Screen grid renderer ─────────────────────────────────────────────────────

private val GRAY = PdfColor(102, 102, 102)

private fun renderGridRow(
    cv: PdfCanvas, labelH: Float, cellW: Float, text: TextMeasurer,
    gridGap: Float,
    allWalls: List<ScreenWall>, useMetric: Boolean,
    pair: List<List<ScreenWall>>, first: Boolean
) {
    // Each grid row may use up to 46% of the printable page height, with a 60 floor on very short
    // pages.
    val quadrantH = (cv.pageH - 2 * cv.margin) * 0.46f
    val maxGridH = max(60f, quadrantH)
    val images = pair.map { g ->
        renderGridRaster(g, cellW.toInt() * 2, text)
    }
    val sizes = images.map { img ->
        if (img != null) {
            val natH = img.height * (cellW / img.width)
            val h = min(natH, maxGridH)
            // Keeps the image aspect when the height is capped: a natural height of 300 capped to
            // 200 scales the width to two thirds of the cell. A zero natural height keeps the full
            // cell width.
            h to (if (natH > 0f) min(cellW, cellW * h / natH) else cellW)
        } else {
            // With no raster image, a grey placeholder at most 80 high stands in.
            min(80f, maxGridH) to cellW
        }
    }
    // The row height needed is the tallest image plus the label block and padding, and the first
    // row also reserves space for the section heading.
    val rowNeed = sizes.maxOf { it.first } + labelH +
            24f + (if (first) 22f else 0f)
    // Breaks to a new page only when the row does not fit and something has already been drawn
    // past the top margin plus 40, so an oversized row on a fresh page is drawn anyway instead of
    // paging endlessly.
    if (rowNeed > cv.remaining && cv.pen > cv.margin + 40f) {
        cv.newPage()
        cv.line(if (first) "SCREEN GRID LAYOUTS" else "SCREEN GRID LAYOUTS (cont.)",
            size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
    } else if (first) {
        cv.line("SCREEN GRID LAYOUTS", size = 6.5f, bold = true, color = GRAY)
        cv.gap(8f)
    }
    val rowStartY = cv.pen
    var rowMaxH = 0f
    pair.forEachIndexed { colIdx, group ->
        val primary = group.first()
        val img = images[colIdx]
        val (imgH, imgW) = sizes[colIdx]
        val gridX = cv.left + colIdx * (cellW + gridGap)
        val imgX = gridX + (cellW - imgW) / 2f

        if (img != null) cv.drawImage(img, imgX, rowStartY, imgW, imgH)
        else {
            cv.fillRect(imgX, rowStartY, imgW, imgH, 0.92f)
        }

        // Any screen carrying a subgroup marks the cell as a parent group, which takes its canvas
        // size from the first non-empty screen's manual canvas or the bounding box.
        val isParentGroupCell = group.any { it.subgroupID != null }
        val name = groupDisplayName(group, allWalls)
        val pg = ProcessorGroup(primary.processorGroupID, group)
        val isMulti = group.size > 1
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
                val combinedW = primary.manualCanvasWidth ?: primary.pixelWidth
                val combinedH = primary.manualCanvasHeight ?: primary.pixelHeight
                val perSplit = if (primary.manualCanvasWidth != null) {
                    (1..zones).joinToString("  ") { p ->
                        "P$p ${combinedW / zones}×$combinedH"
                    }
                } else {
                    // Panel boundaries of each processor split, from the left edge to the full width
                    val bounds = listOf(0) + splits + listOf(primary.widthPanels)
                    (0 until bounds.size - 1).joinToString("  ") { i ->
                        val panels = bounds[i + 1] - bounds[i]
                        // Width of each split is proportional to its panel count; with 12 panels
                        // at 3840 px, a 4-panel split gives 3840 * 4 / 12 = 1280 px. Zero panels
                        // yields 0 instead of dividing by zero.
                        val w = if (primary.widthPanels > 0) primary.pixelWidth * panels / primary.widthPanels else 0
                        "P${i + 1} $w×$combinedH"
                    }
                }
                "$combinedW × $combinedH px combined  ·  $perSplit"
            } else {
                // Without a manual canvas, a positive offset shrinks the usable canvas by that
                // offset.
                val cW = primary.manualCanvasWidth ?: if (primary.manualCanvasOffsetX > 0)
                    primary.pixelWidth - primary.manualCanvasOffsetX else primary.pixelWidth
                val cH = primary.manualCanvasHeight ?: if (primary.manualCanvasOffsetY > 0)
                    primary.pixelHeight - primary.manualCanvasOffsetY else primary.pixelHeight
                "$cW × $cH px"
            }
        val res = if (isMulti) "$bW × $bH px combined" else singleRes
        val resSized = when {
            isParentGroupCell -> res
            !isMulti && primary.displayProcessorZones > 1 -> res
            else -> "$res  ·  ${primary.dimensions(useMetric)}"
        }
        val aspectW = if (isMulti || isParentGroupCell) bW else pg.canvasPixelWidth
        val aspectH = if (isMulti || isParentGroupCell) bH else pg.canvasPixelHeight
        val resSizedAr = resSized + "  ·  ${aspectRatioLabel(aspectW, aspectH)}"

        cv.label(name, imgX, rowStartY + imgH + 4, size = 9.5f, bold = true)
        cv.label(resSizedAr, imgX, rowStartY + imgH + 17, size = 8f,
            color = GRAY, number = true)

        var extraH = 0f
        if (isParentGroupCell) {
            val childGroupCount = group.map { it.processorGroupID }.distinct().count { it != null }
            cv.label(
                "$childGroupCount child groups · ${group.size} screens",
                imgX, rowStartY + imgH + 29, size = 8f, color = GRAY, number = true
            )
        } else {
            val procMin = primary.processorType.minCanvasDimension
            val eW = if (procMin != null) max(pg.canvasPixelWidth, procMin) else pg.canvasPixelWidth
            val eH = if (procMin != null) max(pg.canvasPixelHeight, procMin) else pg.canvasPixelHeight
            // Only a processor type with a minimum dimension can be under it; output is raised to
            // that minimum on each short axis.
            val brUnder720 = procMin != null &&
                    (pg.canvasPixelWidth < procMin || pg.canvasPixelHeight < procMin)
            if (brUnder720) {
                cv.label(
                    "⚠ Brompton min ${procMin}px/axis, output at $eW×${eH}px",
                    imgX, rowStartY + imgH + 29, size = 6.5f, color = PdfColor(184, 94, 0),
                )
                extraH += 12f
            }
            if (primary.curveGeometry != null) {
                cv.label(
                    "↓ See curve plan view below",
                    imgX, rowStartY + imgH + 29 + extraH, size = 7f, color = PdfColor(138, 109, 59),
                )
                extraH += 12f
            }
        }
        rowMaxH = max(rowMaxH, imgH + labelH + extraH)
    }
    // The pen advances by the tallest cell in the row, so cells with extra warning lines push the
    // next row down.
    cv.pen = rowStartY + rowMaxH + 10f
}

private fun formatLength(useMetric: Boolean, mm: Double): String =
    if (useMetric) 1_000.0.let { "${(mm / it).rounded1} m" }
    else 304.8.let { "${(mm / it).rounded1} ft" }

// ─── Small text helpers ───────────────────────────────────────────────────────

private fun center(s: String, w: Int): String {
    // Odd padding puts the extra space on the right; for a string longer than w the padding is
    // zero and the string is left as is.
    val p = (w - s.length).coerceAtLeast(0); val lp = p / 2
    return " ".repeat(lp) + s + " ".repeat(p - lp)
}

private fun formatWeight(useMetric: Boolean, kg: Double): String =
    if (useMetric) "${kg.roundToInt()} kg" else "${(kg * 2.2046).roundToInt()} lbs"

private fun buildSummaryPdfRow(
    cv: PdfCanvas, tx: Float, ty: Ref.FloatRef, t: String,
    pt: Float = 8f, bold: Boolean = false, color: PdfColor = PdfColor(46, 46, 46),
    mono: Boolean = true
) {
    cv.label(t, tx, ty.element, size = pt, bold = bold, color = color, number = mono)
    // Advances the shared y position by the font size plus 4, so successive rows stack.
    ty.element += pt + 4f
}

// ─── Wiring summary ──────────────────────────────────────────────────────────

private fun effectiveSelection(
    unit: ProcessorUnit, allWalls: List<ScreenWall>, procConfigs: List<ProcessorConfig>
): InputSelection =
    effectiveInputSelection(unit, allWalls, procConfigs)

/** Raster fed by all inputs side by side, raised to the processor's minimum canvas size. */
private fun effectiveRaster(
    unit: ProcessorUnit, sel: InputSelection
): Pair<Int, Int> {
    // The inputs sit side by side, so the width is multiplied by the input count while the height
    // stays that of a single input.
    var w = sel.width * sel.inputCount
    var h = sel.height
    val min = unit.processorType.minCanvasDimension
    if (min != null) {
        w = max(w, min)
        h = max(h, min)
    }
    return w to h
}

private fun unitKey(u: ProcessorUnit) = "${u.groupKey}#${u.localIndex}"

/** Follows the clone chain (at most 8 hops) to the unit that actually carries the feed. */
private fun feedRootKey(unitByKey: Map<String, ProcessorUnit>, u: ProcessorUnit): String {
    var cur = u
    var guard = 0
    while (true) {
        val ck = cur.cloneOfKey ?: break
        // Caps the walk at 8 hops so a clone cycle cannot loop forever; the key of wherever the
        // walk stopped is returned.
        if (guard++ >= 8) break
        // A clone key with no matching unit ends the walk at the last unit found.
        cur = unitByKey[ck] ?: break
    }
    return unitKey(cur)
}

// ─── Layout estimators ───────────────────────────────────────────────────────

/** Label block height: fixed header, one line per unit and one legend row per non-ghost screen. */
private fun labelBlockH(legendRowH: Float, tile: List<ProcessorUnit>): Float {
    val n = tile.sumOf { u -> u.screens.count { !it.isGhost } }
    // The constants are the fixed header (39), the line per unit (11), and the padding before (3)
    // and after (6) the legend.
    return 39f + tile.size * 11f + 3f + n * legendRowH + 6f
}
