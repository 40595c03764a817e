package com.lorlanix.ui.exports.pdf

import com.lorlanix.models.BitDepth
import com.lorlanix.models.Frequency
import com.lorlanix.models.GearItem
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.procNumLabel
import kotlin.math.ceil
import kotlin.math.roundToInt

// Gear list table: one header row, then a shaded band per category that has items,
// followed by that category's item rows. The notes column only appears when any item has a note.
private fun renderGearList(cv: PdfCanvas, items: List<GearItem>) {
    val left = cv.left
    val cw = cv.contentW
    val rowH = 16f
    val hdrH = 18f
    val catH = 17f
    val qtyW = 50f
    val spareW = 50f
    val totalW = 60f
    val notesW = if (items.any { it.userNote.isNotEmpty() }) 140f else 0f
    // Name column absorbs whatever width the fixed columns leave, so it shrinks by 140 when a
    // notes column is shown.
    val nameW = cw - qtyW - spareW - totalW - notesW
    val xNotes = left + nameW
    val xQty = xNotes + notesW
    val xSpare = xQty + qtyW
    val xTotal = xSpare + spareW

    // Header needs room for itself plus two rows so it never sits alone at the bottom of a page.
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

    // Bands follow the enum's declaration order, not the order items arrive in; empty categories
    // are skipped.
    val activeCats = GearItem.GearCategory.entries.filter { cat -> items.any { it.category == cat } }
    for (cat in activeCats) {
        val catItems = items.filter { it.category == cat }
        // Keeps a category band together with at least its first row.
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
                // Wrap width leaves 4pt padding on each side of the notes column.
                cv.wrapText(item.userNote, notesW - 8, 7.5f)
            else emptyList()
            // Rows grow to fit wrapped notes
            val thisRowH = if (noteLines.size <= 1) rowH else rowH + (noteLines.size - 1) * noteLineH
            // Break check covers the full grown row so a wrapped note is never split across pages.
            cv.checkBreak(thisRowH + 2)
            // Alternate shading restarts at white for every category.
            cv.fillRect(left, cv.pen, cw, thisRowH, if (idx % 2 == 0) 1f else 0.974f)
            cv.strokeRect(left, cv.pen, cw, thisRowH, 0.88f, 0.25f)
            cv.label(item.name, left + 8, cv.pen + 3, 8f)
            noteLines.forEachIndexed { i, line ->
                cv.label(line, xNotes + 4, cv.pen + 3.5f + i * noteLineH, 7.5f, color = PdfColor(110, 110, 110))
            }
            cv.label(item.calculated.toString(), xQty + 4, cv.pen + 3, 8f, color = PdfColor(90, 90, 90), wide = true)
            // Zero or negative spare shows a lighter dash instead of a number.
            val spareStr = if (item.spare > 0) "+${item.spare}" else "-"
            cv.label(
                spareStr, xSpare + 4, cv.pen + 3, 8f,
                color = if (item.spare > 0) PdfColor(90, 90, 90) else PdfColor(170, 170, 170),
                wide = true
            )
            cv.label(item.total.toString(), xTotal + 4, cv.pen + 3, 8f, bold = true, wide = true)
            cv.pen += thisRowH
        }
    }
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
        // First header sits over the name column; the rest step by the data column width after it.
        val hx = if (ci == 0) bTblL + 4 else bTblL + bNameColW + (ci - 1) * bDataColW + 4
        cv.label(hdr, hx, cv.pen + 4, 6.5f, bold = true, color = hdrGray)
    }
    cv.pen += bHdrH
}

private fun mixLabel(mix: MixType): CharSequence = "${mix.label} ${mix.count}"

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
    cv.label("$prefix  ", phaseStartX, y, 11f, bold = true, color = color)
    // A phase missing from the map is treated the same as zero amps.
    val a = phaseAmpsForCard[p] ?: 0.0
    if (a <= 0.0) {
        cv.label("-", phaseNumRight - phaseW(cv, "-", 11f), y, 11f, bold = true, color = color)
        return
    }
    // Amps round up, so 12.1 prints as 13.
    val numStr = ceil(a).toInt().toString()
    cv.label(numStr, phaseNumRight - phaseW(cv, numStr, 11f), y, 11f, bold = true, color = color)
    // Unit suffix sits just right of the right-aligned number, smaller and lowered, and is omitted
    // for the dash.
    cv.label("A", phaseNumRight + 2f, y + 4f, 8f, bold = true, color = color)
}

private fun ScreenWall.mixFamily(): String = when (product) {
    // Custom and projector walls group by display name rather than by product family.
    ProductType.CUSTOM, ProductType.PROJECTOR -> productDisplayName
    else -> product.family
}
