package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.GearItem
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.resolvedProcessorIp
import com.lorlanix.ui.wiring.layoutPalette

private val GRAY = PdfColor.rgb(0x808080)
private val DARK_GRAY = PdfColor.rgb(0x404040)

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
    // Caps the image at 46% of the printable height; maxGridH never drops below 60pt, even on a
    // very short page.
    val imgHCap = (cv.pageH - cv.margin * 2) * 0.46f
    val maxGridH = maxOf(60f, imgHCap)
    fun gridImgH(tile: List<ProcessorUnit>): Float {
        val head = tile.first()
        val sel = effectiveSelection(allWalls, procConfigs, head)
        val (rw, rh) = effectiveRaster(head, sel)
        // A zero raster width falls back to a square cell (height = cell width) instead of
        // dividing by zero.
        val natH = if (rw > 0) rh * (rowCellW / rw) else rowCellW
        // Mirrors the imgH calculation inside the drawing loop, so the page-break check reserves
        // exactly the height that will be drawn. Keep the two in step.
        return if (natH > 0f) minOf(natH, maxGridH) else minOf(80f, maxGridH)
    }
    // Must match the per-cell layout below: the tallest image plus the tallest label block, the
    // 10pt row gap, and 22pt for the section heading on the first row.
    val needH = row.maxOf { tile -> gridImgH(tile) } + rowLabelH + 10f + (if (first) 22f else 0f)
    // Breaks only when the row won't fit and the pen has already moved 40pt past the top margin; a
    // row taller than a whole page is drawn on the current page rather than looping through empty
    // pages.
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
        // When the height was capped, the width shrinks by the same ratio to keep the aspect.
        // Example: natH 400, imgH 300 and cell 500 give imgW 375.
        val imgW = if (natH > 0f) minOf(rowCellW, rowCellW * imgH / natH) else rowCellW
        // Size the raster's labels so they come out at about 7pt on the page:
        // screenScale = imgW / rw is the page size of one raster px.
        val screenScale = (imgW / rw).coerceAtLeast(0.01f)
        val targetLabelPt = 7f
        // Label size in raster px: a cell 500pt wide showing 3840 px gives about 0.13pt per px, so
        // 7pt needs about 54 px. The range 10–140 keeps labels readable on both tiny and huge
        // rasters.
        val coordPx = (targetLabelPt / screenScale).coerceIn(10f, 140f)
        val img = if (clonedFamily)
            renderCloneFamilyRaster(tile, rw, rh, allWalls, textMeasurer, coordPx)
        else
            renderProcessorRaster(head, rw, rh, allWalls, textMeasurer, coordPx)
        val cx = cv.left + colIdx * (rowCellW + procGap)
        // Centre the (height-capped) wall within the full-width column so a short
        // wide wall sits centred rather than hugging the left edge.
        val rasterX = cx + (rowCellW - imgW) / 2
        if (img != null) cv.drawImage(img, rasterX, rowTop, imgW, imgH)
        else cv.fillRect(rasterX, rowTop, imgW, imgH, 0.10f)

        var ly = rowTop + imgH + 4f
        // bold title
        val title = if (clonedFamily)
            "Processors ${tile.joinToString(" + ") { procNumLabel(it.number) }}  ·  ${head.processorType.shortName}"
        else
            "Processor ${procNumLabel(head.number)}  ·  ${head.processorType.shortName}"
        cv.label(cv.ellipsize(title, rowCellW, 9.5f, bold = true), rasterX, ly, 9.5f, bold = true)
        ly += 13f
        // feed line
        val conn = sel.connector
        val connLabel = conn?.serialName ?: "-"
        val feed = "$connLabel  ·  $rw×$rh" +
            (if (clonedFamily) "  ·  one feed, ${tile.size} boxes (clone)" else "")
        cv.label(feed, rasterX, ly, 8f, false, GRAY, true)
        ly += 12f
        // feeding-clock estimate (range over the union of walls this processor renders)
        val tileWalls = tile.flatMap { it.screens }.filter { !it.isGhost }
            .mapNotNull { s -> allWalls.firstOrNull { it.id == s.wallID } }
            .distinctBy { it.id }
        val fRates = tileWalls.map { it.frequency }.distinct()
        if (fRates.isNotEmpty()) {
            val bits = tileWalls.map { it.bitDepth }.distinct()
            val topHz = fRates.maxOf { it.hz }      // worst case - highest rate
            // Worst-case clock: pixels per frame × the highest refresh rate × 1.1 overhead, in
            // MHz. Example: 3840×2160 at 60 Hz gives 3840·2160·60·110/10^8 = 547 MHz. The Long
            // math keeps the product from overflowing Int before the division.
            val mhzEst = (rw.toLong() * rh * topHz.toLong() * 110L / 100_000_000L).toInt()
            val clockLine = "${fRates.joinToString("/") { it.label }} Hz · ${bits.joinToString("/") { it.shortLabel }} bit  ·  ~$mhzEst MHz · E2: ${pdfBarcoTier(mhzEst)} · AW: Cap${pdfAwCap(mhzEst)}"
            cv.label(cv.ellipsize(clockLine, rowCellW, 7.5f), rasterX, ly, 7.5f, false, GRAY, true)
            ly += 11f
        }
        // processor footprint(s)
        for (u in tile) {
            val own = u.screens.count { !it.isGhost }
            val fp = "P${procNumLabel(u.number)}  $own screen${if (own == 1) "" else "s"}" +
                "  ·  ${u.portsUsed}/${u.portsTotal} ports  ·  ${resolvedProcessorIp(u, procConfigs, procIpDefaults)}"
            cv.label(cv.ellipsize(fp, rowCellW, 7.5f), rasterX, ly, 7.5f, false, GRAY, true)
            ly += 11f
        }
        ly += 3f
        // legend swatches (own screens only)
        for (u in tile) for (s in u.screens.filter { !it.isGhost }) {
            val fill = layoutPalette(u, s).first
            // The palette colour is masked to its low 24 bits, dropping any alpha byte before it
            // is used as RGB.
            cv.fillRect(rasterX, ly, 6.5f, 6.5f, color = PdfColor.rgb(fill and 0xFFFFFF))
            cv.strokeRect(rasterX, ly, 6.5f, 6.5f, 0.65f, 0.4f)
            // Legend names stop 37pt short of the column (at most 210pt wide), leaving room for
            // the right-aligned P-label of a clone family.
            val legendMax = minOf(rowCellW, 210f) - 23f - 14f
            cv.label(cv.ellipsize(s.displayName, legendMax, 7.5f), rasterX + 11f, ly + 0.5f, 7.5f)
            if (clonedFamily) {
                cv.labelRight("P${procNumLabel(u.number)}", rasterX + minOf(rowCellW, 210f),
                    ly + 0.5f, 7.5f, bold = true, color = DARK_GRAY)
            }
            ly += legendRowH
        }
        // The row ends below its tallest cell, so cells with longer legends set the pen for the
        // next row.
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
    val natH = img.height * (boxW / img.width)
    val destH = minOf(natH, boxH)
    // With a non-positive natural height the image keeps the full box width and no ratio is taken.
    val destW = if (natH > 0f) minOf(boxW, boxW * destH / natH) else boxW
    val destX = if (centerInBox) x + (boxW - destW) / 2 else x
    cv.drawImage(img, destX, y, destW, destH)
    destH
} else {
    cv.fillRect(x, y, boxW, boxH, 0.10f)
    -1f
}

// ---------------------------------------------------------------------------
// gear list page
// ---------------------------------------------------------------------------

private fun gearListPage(cv: PdfCanvas, store: ProjectStore, title: String, items: List<GearItem>) {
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

private fun curvePlanY(oy: Float, scale: Double, p: Pair<Double, Double>): Float = oy + (p.second * scale).toFloat()

private fun brickRowY(gridTop: Float, g: BrickDrawGeom, ph: Float, r: Int): Float = gridTop + (r - g.minRow) * ph

private fun brickColX(lead: Int, originX: Float, viewFromRear: Boolean, g: BrickDrawGeom, pw: Float, col: Int, span: Int): Float {
    val d = col + lead
    // seen from the rear, columns run mirrored
    val disp = if (viewFromRear) (g.totalCols - d - span) else d
    return originX + disp * pw
}
