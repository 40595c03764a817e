package com.lorlanix.ui.exports.pdf

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextMeasurer
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.wiring.layoutPalette
import kotlin.math.max

// Dashed outline around the whole raster, scaled to its larger side.
private fun drawRasterBoundary(s: RasterSurface, rasterW: Int, rasterH: Int) {
    // Stroke width and dash lengths scale with the larger side so the outline looks alike across
    // raster sizes; a 2000 px side gives a 2.4 px line with 20/12 px dashes.
    val bigDim = max(rasterW, rasterH).toFloat()
    s.canvas.drawRect(
        Rect(0f, 0f, rasterW.toFloat(), rasterH.toFloat()),
        strokePaint(
            color = 0x55FFFFFF,
            width = max(2f, bigDim * 0.0012f),
            dashed = true,
            dash = floatArrayOf(bigDim * 0.010f, bigDim * 0.006f)
        )
    )
}

/** Dark pill with white title text at the top-center of a processor free-body.
 *  Returns its rect so the annotation callouts can dodge it. */
private fun drawTitlePill(s: RasterSurface, cx: Float, minY: Float, rasterH: Int, title: String): Rect {
    // Title size tracks raster height but is clamped: a 1000 px raster gives 30 px, while 300 px
    // and 2000 px clamp to 14 and 44.
    val titleFs = (rasterH * 0.030f).coerceIn(14f, 44f)
    val tw     = s.measureTextWidth(title, titleFs, bold = true)
    // Horizontal padding is 0.6 font size on each side of the measured text.
    val pillW  = tw + titleFs * 1.2f
    val pillH  = titleFs * 1.5f
    val pillX  = cx - pillW / 2f
    // The pill is inset half a font size below the top of the topmost screen, so it sits inside
    // the free-body rather than above it.
    val pillY  = minY + titleFs * 0.5f
    s.canvas.drawRoundRect(
        pillX, pillY, pillX + pillW, pillY + pillH, pillH / 2f, pillH / 2f,
        fillPaint(0xC8000000.toInt(), antiAlias = true)
    )
    // The baseline at 1.1 font sizes below the pill top centres the text vertically within a pill
    // 1.5 font sizes tall.
    s.drawString(title, cx - tw / 2f, pillY + titleFs * 1.1f, titleFs, 0xFFFFFFFF.toInt(), bold = true)
    return rectXYWH(pillX, pillY, pillW, pillH)
}


/**
 * Render one processor's free-body into a single raster — its own screens at
 * full opacity plus any ghost screens drawn dimmed underneath, the free-body
 * boundary, the "Processor N" title, and the screen-annotation callouts.
 * Returns null when the raster would be empty.
 */
fun renderProcessorRaster(
    unit: ProcessorUnit,
    rasterW: Int, rasterH: Int,
    allWalls: List<ScreenWall>,
    text: TextMeasurer,
    coordFontPx: Float? = null
): RasterPixels? {
    // A non-positive size returns null before any surface is allocated.
    if (rasterW <= 0 || rasterH <= 0) return null
    val s = rasterSurfaceFor(rasterW, rasterH, text)
    val bigDim = max(rasterW, rasterH).toFloat()
    val wallById = allWalls.associateBy { it.id }
    val ownScreens = unit.screens.filter { !it.isGhost }
    val ghostScreens = unit.screens.filter { it.isGhost }

    // Ghost screens — dimmed underneath with a dashed outline.
    ghostScreens.forEach { sc ->
        val wall = wallById[sc.wallID] ?: return@forEach
        // Ghosts are painted before own screens, so any overlap leaves the processor's own screens
        // on top.
        drawProcScreen(s, sc, wall, ghostFactor = 0.28f)
        s.canvas.drawRect(
            rectXYWH(
                sc.rasterX.toFloat(), sc.rasterY.toFloat(),
                sc.pixelWidth.toFloat(), sc.pixelHeight.toFloat()
            ),
            strokePaint(
                0x66FFFFFF, width = max(1.5f, bigDim * 0.0008f), dashed = true,
                dash = floatArrayOf(bigDim * 0.006f, bigDim * 0.004f)
            )
        )
    }
    // This processor's own screens.
    ownScreens.forEach { sc ->
        val wall = wallById[sc.wallID] ?: return@forEach
        drawProcScreen(s, sc, wall, pair = layoutPalette(unit, sc))
    }
    // The boundary goes over the screens so it stays visible where screens reach the raster edge.
    drawRasterBoundary(s, rasterW, rasterH)

    // Centered "Processor N" label — painted FIRST so the annotation
    // callouts know where it sits and can dodge around it instead of crossing.
    // Sits at the top-center of the freebody bounding rect.
    var titleRect: Rect? = null
    // Without own screens there is no bounding rect, so no title is drawn and titleRect stays null
    // for the callouts.
    if (ownScreens.isNotEmpty()) {
        val minX = ownScreens.minOf { it.rasterX }.toFloat()
        val maxX = ownScreens.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val cx = (minX + maxX) / 2f
        val minY = ownScreens.minOf { it.rasterY }.toFloat()
        titleRect = drawTitlePill(s, cx, minY, rasterH, "Processor ${procNumLabel(unit.number)}")
    }

    // Annotations: ghosts (source P-label or "clone", dimmed) then the processor's own.
    // Pass the title rect so the callouts route around it.
    val ghostTag = unit.cloneOfNumber?.let { n -> "P${procNumLabel(n)}" } ?: "clone"
    drawProcAnnotations(
        s,
        ghostScreens.map { listOf(it) to ghostTag },
        rasterH, dim = true, fontPx = coordFontPx, avoid = titleRect
    )
    // Own annotations are drawn after the dimmed ghost ones so they are painted on top.
    drawProcAnnotations(s, ownScreens.map { listOf(it) to null }, rasterH, fontPx = coordFontPx, avoid = titleRect)

    return s.pixels()
}

/**
 * Render ≥1 processors sharing one clone network into a single raster — each
 * processor with its own palette, no ghosts, the free-body frame, and a shared
 * "Processors …" title. The annotation callouts name each screen with its
 * processor. Returns null for an empty input.
 */
fun renderCloneFamilyRaster(
    units: List<ProcessorUnit>,
    rasterW: Int, rasterH: Int,
    allWalls: List<ScreenWall>,
    text: TextMeasurer,
    coordFontPx: Float? = null
): RasterPixels? {
    // An empty unit list returns null, as does a non-positive size.
    if (rasterW <= 0 || rasterH <= 0 || units.isEmpty()) return null
    val s = rasterSurfaceFor(rasterW, rasterH, text)
    val wallById = allWalls.associateBy { it.id }
    units.forEach { u ->
        u.screens.filter { !it.isGhost }.forEach { sc ->
            val wall = wallById[sc.wallID] ?: return@forEach
            drawProcScreen(s, sc, wall, pair = layoutPalette(u, sc))
        }
    }
    drawRasterBoundary(s, rasterW, rasterH)

    // Family title first so callouts know its rect and can dodge. Centered over
    // the union of the cloned screens at the top edge.
    var titleRect: Rect? = null
    // Ghost screens are left out here to match the drawing loop above, so the title centres only
    // over drawn screens.
    val all = units.flatMap { u -> u.screens.filter { !it.isGhost } }
    if (all.isNotEmpty()) {
        val minX = all.minOf { it.rasterX }.toFloat()
        val maxX = all.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val cx = (minX + maxX) / 2f
        val minY = all.minOf { it.rasterY }.toFloat()
        val title = "Processors " +
            units.joinToString(" + ") { procNumLabel(it.number) } + "  ·  one shared feed"
        titleRect = drawTitlePill(s, cx, minY, rasterH, title)
    }

    // Annotations: every cloned screen, named by its processor.
    val blocks = units.flatMap { u ->
        u.screens.filter { !it.isGhost }.map { sc -> listOf(sc) to "P${procNumLabel(u.number)}" }
    }
    drawProcAnnotations(s, blocks, rasterH, fontPx = coordFontPx, avoid = titleRect)
    return s.pixels()
}
