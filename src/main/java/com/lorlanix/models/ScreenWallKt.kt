@file:JvmName("ScreenWallKt")

package com.lorlanix.models

import java.util.UUID

// MARK: - Group raster helper

/// True when any manual canvas size or offset is set on this wall.
val ScreenWall.hasCanvasOverride: Boolean
    get() = manualCanvasWidth != null || manualCanvasHeight != null ||
            manualCanvasOffsetX != 0 || manualCanvasOffsetY != 0

/// Two-pass: (1) compute per-member crops from the group override; (2) return copies with
/// `groupCanvasCrop` applied. Projectors and groups without a canvas override leave members at null.
fun applyGroupCanvasCrops(walls: List<ScreenWall>): List<ScreenWall> {
    val crops = mutableMapOf<UUID, CanvasCrop>()
    for (gid in walls.mapNotNull { it.processorGroupID }.distinct()) {
        // Empty walls are excluded, and the first remaining member supplies the group override.
        val members = walls.filter { it.processorGroupID == gid && !it.isEmpty }
        val primary = members.firstOrNull() ?: continue
        if (primary.isProjector || !primary.hasCanvasOverride) continue
        val gx1 = primary.manualCanvasOffsetX
        val gy1 = primary.manualCanvasOffsetY
        // Without a manual width, the group rect runs from the offset to the members' bounding
        // edge, so a missing size keeps the far edge fixed rather than the width.
        val gx2 = gx1 + (primary.manualCanvasWidth  ?: (members.boundingPixelWidth  - gx1))
        val gy2 = gy1 + (primary.manualCanvasHeight ?: (members.boundingPixelHeight - gy1))
        for (m in members) {
            // Crop corners are shifted into each member's local pixels by its panel column and
            // row, so they may go negative or past the wall.
            crops[m.id] = CanvasCrop(
                x1 = gx1 - m.groupPanelCol,
                y1 = gy1 - m.groupPanelRow,
                x2 = gx2 - m.groupPanelCol,
                y2 = gy2 - m.groupPanelRow,
            )
        }
    }
    var changed = false
    val out = walls.map { w ->
        val c = crops[w.id]
        if (w.groupCanvasCrop == c) w else {
            changed = true
            w.copy(groupCanvasCrop = c)
        }
    }
    // The original list is returned when no crop changed, so callers can detect a no-op by
    // identity.
    return if (changed) out else walls
}

/// Intersect this wall's local pixel rect with its `groupCanvasCrop`.
/// A wall with no group crop returns its manual canvas rect, defaulting to the full pixel size.
val ScreenWall.outputRect: OutputRect
    get() {
        val c = groupCanvasCrop ?: return OutputRect(
            manualCanvasOffsetX, manualCanvasOffsetY,
            manualCanvasWidth ?: pixelWidth,
            manualCanvasHeight ?: pixelHeight,
        )
        val x1 = c.x1.coerceIn(0, pixelWidth)
        val x2 = c.x2.coerceIn(0, pixelWidth)
        val y1 = c.y1.coerceIn(0, pixelHeight)
        val y2 = c.y2.coerceIn(0, pixelHeight)
        // Coordinates are clamped to the wall, and each size is kept at least 1 even when the crop
        // misses it entirely.
        return OutputRect(x1, y1, maxOf(1, x2 - x1), maxOf(1, y2 - y1))
    }

/// Local rect clipped to `groupCanvasCrop`, returned as a temporary `ScreenWall` whose
/// `manualCanvasWidth/Height` / `manualCanvasOffsetX/Y` describe the visible slice.
val ScreenWall.localOutputRaster: ScreenWall
    get() {
        if (groupCanvasCrop == null) return this
        val r = outputRect
        return copy(
            manualCanvasWidth = r.w,
            manualCanvasHeight = r.h,
            manualCanvasOffsetX = r.x,
            manualCanvasOffsetY = r.y,
        )
    }

/// Position of this wall's pixel origin in the group's virtual raster.
/// For a group member, that's `groupPanelCol/Row + groupCanvasCrop.x1/y1`;
/// for a solo wall, it's just `manualCanvasOffsetX/Y`.
val ScreenWall.groupRasterOriginX: Int
    get() = groupCanvasCrop?.x1?.plus(groupPanelCol) ?: manualCanvasOffsetX

val ScreenWall.groupRasterOriginY: Int
    get() = groupCanvasCrop?.y1?.plus(groupPanelRow) ?: manualCanvasOffsetY

/**
 * A wall with no group crop is always visible; otherwise the crop must overlap its pixel rect on
 * both axes.
 */
val ScreenWall.hasVisibleOutput: Boolean
    get() = groupCanvasCrop?.let { it.x1 < pixelWidth && it.x2 > 0 && it.y1 < pixelHeight && it.y2 > 0 } ?: true

fun ScreenWall.withCanvasOverrideOff(): ScreenWall {
    return copy(
        manualCanvasWidth = null,
        manualCanvasHeight = null,
        manualCanvasOffsetX = 0,
        manualCanvasOffsetY = 0,
        savedCanvasOverride = if (hasCanvasOverride)
            SavedCanvasOverride(manualCanvasWidth, manualCanvasHeight, manualCanvasOffsetX, manualCanvasOffsetY)
        else savedCanvasOverride,
    )
}

fun ScreenWall.withCanvasOverrideOn(nativeW: Int?, nativeH: Int?): ScreenWall {
    val s = savedCanvasOverride
    return if (s != null) {
        copy(
            manualCanvasWidth = s.width,
            manualCanvasHeight = s.height,
            manualCanvasOffsetX = s.offsetX,
            manualCanvasOffsetY = s.offsetY,
        )
    } else {
        // Without a saved override, the native size is applied and the offsets stay as they are.
        copy(
            manualCanvasWidth = nativeW,
            manualCanvasHeight = nativeH,
        )
    }
}

/**
 * Unlike turning off, this also clears the saved override.
 */
fun ScreenWall.withCanvasOverrideReset(): ScreenWall {
    return copy(
        manualCanvasWidth = null,
        manualCanvasHeight = null,
        manualCanvasOffsetX = 0,
        manualCanvasOffsetY = 0,
        savedCanvasOverride = null,
    )
}
