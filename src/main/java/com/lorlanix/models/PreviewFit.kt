package com.lorlanix.models

import kotlin.math.roundToInt

/**
 * Zero or negative sizes are clamped to 1 so the scale divisions never divide by zero. Pan is
 * clamped to -1..1.
 */
fun placePreview(srcW: Int, srcH: Int, rasterW: Int, rasterH: Int, mode: PreviewFitMode, panX: Float = 0f, panY: Float = 0f): PreviewPlacement {
    val sw = srcW.coerceAtLeast(1).toFloat()
    val sh = srcH.coerceAtLeast(1).toFloat()
    val rw = rasterW.coerceAtLeast(1).toFloat()
    val rh = rasterH.coerceAtLeast(1).toFloat()
    val px = panX.coerceIn(-1f, 1f)
    val py = panY.coerceIn(-1f, 1f)
    return when (mode) {
        PreviewFitMode.STRETCH -> PreviewPlacement(0f, 0f, rw, rh)
        // The smaller factor keeps both axes inside. A 200x100 source in a 100x100 raster gets
        // s=0.5, a 100x50 image at y=25.
        PreviewFitMode.FIT -> { val s = minOf(rw / sw, rh / sh); centered(rw, px, rh, py, sw * s, sh * s) }
        // The larger factor covers both axes. The same case gets s=1, a 200x100 image at x=-50.
        PreviewFitMode.CROP -> { val s = maxOf(rw / sw, rh / sh); centered(rw, px, rh, py, sw * s, sh * s) }
        PreviewFitMode.CENTER -> centered(rw, px, rh, py, sw, sh)
    }
}

/** Drag pixels → pan fraction, mapped so 1.0 reaches the crop/letterbox edge exactly.
 *  `slack` is the placement's room on that axis (raster minus image). ~0 slack yields no pan.
 */
fun previewPanDelta(slack: Float, dragPx: Float): Float =
    if (kotlin.math.abs(slack) < 0.5f) 0f else dragPx / (slack / 2f)

/** Effective preview scale as a percent of the source. */
fun previewScalePercent(p: PreviewPlacement, srcW: Int, srcH: Int): Int {
    // Reports the larger axis, so a stretched preview shows its bigger scale.
    val sx = if (srcW > 0) p.w / srcW else 1f
    val sy = if (srcH > 0) p.h / srcH else 1f
    return (maxOf(sx, sy) * 100f).roundToInt()
}

/** True once the preview sits at 1:1 with the source. */
fun previewIsPixelPerfect(p: PreviewPlacement, srcW: Int, srcH: Int): Boolean =
    srcW > 0 && srcH > 0 && kotlin.math.abs(p.w - srcW) < 0.5f && kotlin.math.abs(p.h - srcH) < 0.5f

/** % of the placed image area that falls outside the raster. */
fun previewCroppedPercent(p: PreviewPlacement, rasterW: Int, rasterH: Int): Int {
    val area = p.w * p.h
    if (area <= 0f) return 0
    val vis = overlapArea(p, rasterW, rasterH)
    return ((area - vis) / area * 100f).roundToInt().coerceIn(0, 100)
}

/** % of the raster left uncovered — fit's letterbox bars. 0 for an empty raster. */
fun previewUncoveredPercent(p: PreviewPlacement, rasterW: Int, rasterH: Int): Int {
    val area = rasterW.toFloat() * rasterH
    if (area <= 0f) return 0
    val vis = overlapArea(p, rasterW, rasterH)
    return ((area - vis) / area * 100f).roundToInt().coerceIn(0, 100)
}

private fun overlapArea(p: PreviewPlacement, rasterW: Int, rasterH: Int): Float {
    val w = (minOf(p.right, rasterW.toFloat()) - maxOf(p.x, 0f)).coerceAtLeast(0f)
    val h = (minOf(p.bottom, rasterH.toFloat()) - maxOf(p.y, 0f)).coerceAtLeast(0f)
    return w * h
}

/** The raster's aspect as a ratio reduced by gcd, with a decimal fallback for large terms.
 *  "-" when a dimension is empty.
 */
fun aspectLabel(w: Int, h: Int): String {
    if (w <= 0 || h <= 0) return "-"
    var a = w
    var b = h
    // Euclid's gcd. 1920x1080 gives 120, so the label is 16:9. 1366x768 reduces to 683:384, so it
    // falls back to 1.78:1.
    while (b != 0) { val t = a % b; a = b; b = t }
    val g = a.coerceAtLeast(1)
    val rw = w / g
    val rh = h / g
    // Ratios only read cleanly in small terms, so larger ones fall back to a decimal ratio.
    return if (rw <= 64 && rh <= 64) "$rw:$rh"
            else "${(w.toDouble() / h * 100).roundToInt() / 100.0}:1"
}

/** Source-pixel slice for one destination tile.
 *
 *  Returns the (source px, clipped dst) pair for the part of the tile at
 *  [dstX, dstY] with size [dstW, dstH] that actually holds image.
 *  Null when nothing is left.
 */
fun previewSourceSlice(
    p: PreviewPlacement,
    srcW: Int,
    srcH: Int,
    dstX: Float,
    dstY: Float,
    dstW: Float,
    dstH: Float,
): Pair<PreviewPlacement, PreviewPlacement>? {
    if (srcW <= 0 || srcH <= 0 || p.w <= 0f || p.h <= 0f || dstW <= 0f || dstH <= 0f) return null
    val vx = maxOf(dstX, p.x)
    val vy = maxOf(dstY, p.y)
    val vr = minOf(dstX + dstW, p.right)
    val vb = minOf(dstY + dstH, p.bottom)
    if (vr <= vx || vb <= vy) return null
    val visible = PreviewPlacement(vx, vy, vr - vx, vb - vy)
    // Maps the visible part proportionally into source pixels. For example, a 50-wide visible span
    // of a 100-wide placement over a 400-px source is 200 px.
    return PreviewPlacement(
        (vx - p.x) / p.w * srcW,
        (vy - p.y) / p.h * srcH,
        visible.w / p.w * srcW,
        visible.h / p.h * srcH,
    ) to visible
}

/**
 * Pan scales the centered offset: -1 pins the image's left/top edge at 0, and +1 moves it the full
 * slack. With raster 100 and image 60, px=0 gives x=20 and px=1 gives x=40.
 */
private fun centered(rw: Float, px: Float, rh: Float, py: Float, w: Float, h: Float): PreviewPlacement =
    PreviewPlacement((rw - w) / 2f * (1f + px), (rh - h) / 2f * (1f + py), w, h)
