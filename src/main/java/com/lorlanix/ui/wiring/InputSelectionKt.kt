@file:JvmName("InputSelectionKt")

package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.VideoStandards
import com.lorlanix.models.bestInputConnector
import com.lorlanix.models.hasCanvasRemapFold
import com.lorlanix.models.inputConnectors

/** The input selected by default: the best connector for this processor and the feed size. */
fun defaultInputSelection(u: ProcessorUnit, walls: List<ScreenWall> = emptyList()): InputSelection {
    val c = u.processorType.bestInputConnector
    val (w, h) = if (u.screens.isEmpty()) Pair(u.rasterWidth, u.rasterHeight) else feedSize(u, walls)
    // With no connector there is nothing to match, so the selection is always marked custom.
    val std = c != null && VideoStandards.forConnector(c).any { it.width == w && it.height == h }
    return InputSelection(c, w, h, 60, 1, custom = !std)
}

/**
 * Feed size (raster pixels). Normally the screens' bounding box. A lone, non-ghost screen covering
 * its whole wall takes the wall's manual canvas size when one is set. Multi-screen / ghost keeps
 * the bbox.
 */
fun feedSize(u: ProcessorUnit, walls: List<ScreenWall>): Pair<Int, Int> {
    val bbox = feedBboxSize(u.screens)
    if (u.screens.any { it.isGhost }) return bbox
    val s = u.screens.singleOrNull() ?: return bbox
    val w = walls.firstOrNull { it.id == s.wallID } ?: return bbox
    // One set dimension is enough to apply the canvas. An unset dimension falls back to the
    // matching side of the bbox.
    if (w.manualCanvasWidth == null && w.manualCanvasHeight == null) return bbox  // no canvas → no fold
    // Full-wall only: apply the manual canvas size.
    return if (s.pixelWidth == w.pixelWidth && s.pixelHeight == w.pixelHeight) {
        Pair(w.manualCanvasWidth ?: bbox.first, w.manualCanvasHeight ?: bbox.second)
    } else bbox
}

/**
 * The selection to display: the saved contract when present ([ProcessorConfig.hasInput]) — but a
 * saved single-input resolution equal to the feed's own bounding box whose feed size differs is
 * stale, so the corrected feed is shown as Custom; otherwise the default.
 */
fun effectiveInputSelection(
    u: ProcessorUnit, walls: List<ScreenWall>, configs: List<ProcessorConfig>,
): InputSelection {
    val cfg = configs.firstOrNull { it.groupKey == u.groupKey && it.localIndex == u.localIndex }
    // A non-ghost screen on a wall with an applied Canvas Remap uses the default selection,
    // keeping only the saved connector and fps.
    val foldWallFlow = u.screens.filter { !it.isGhost }.firstNotNullOfOrNull { s ->
        walls.firstOrNull { it.id == s.wallID }?.takeIf { it.hasCanvasRemapFold }
    }
    val vc = u.processorType.inputConnectors.map { it.connector }
    // A Canvas Remap fold takes priority over any saved resolution. The saved connector is kept
    // only if this processor still offers it.
    if (foldWallFlow != null) {
        val def = defaultInputSelection(u, walls)
        return def.copy(
            connector = cfg?.inputConnector?.takeIf { it in vc } ?: def.connector,
            fps = cfg?.inputFps ?: def.fps,
        )
    }
    if (cfg != null && cfg.hasInput) {
        // Keep the saved resolution / count, but drop a connector this processor doesn't offer
        // in favour of the best available one.
        val conn = cfg.inputConnector?.takeIf { it in vc } ?: u.processorType.bestInputConnector
        val saved = InputSelection(
            connector = conn,
            width = cfg.inputWidth ?: u.rasterWidth,
            height = cfg.inputHeight ?: u.rasterHeight,
            fps = cfg.inputFps ?: 60,
            inputCount = cfg.inputCount,
            custom = cfg.inputCustom,
        )
        // Multi-input contracts are returned unchanged, since their size is not compared with a
        // single feed.
        if (u.screens.isNotEmpty() && saved.inputCount == 1) {
            val bbox = feedBboxSize(u.screens)
            val feed = feedSize(u, walls)
            // Only a saved size equal to the bounding box counts as stale. A size chosen to differ
            // from both is kept. For example, with a bbox of 3840x1080 and a canvas of 3840x2160,
            // a saved 3840x1080 becomes 3840x2160 and is marked Custom.
            if (feed != bbox && (saved.width to saved.height) == bbox) {
                return saved.copy(width = feed.first, height = feed.second, custom = true)
            }
        }
        return saved
    }
    return defaultInputSelection(u, walls)
}

/** Bounding box of the unit's screens. */
fun feedBboxSize(screens: List<ProcUnitScreen>): Pair<Int, Int> {
    // An empty list returns 0x0, because minOf would throw on it.
    if (screens.isEmpty()) return Pair(0, 0)
    val minX = screens.minOf { it.rasterX }
    val minY = screens.minOf { it.rasterY }
    val maxX = screens.maxOf { it.rasterX + it.pixelWidth }
    val maxY = screens.maxOf { it.rasterY + it.pixelHeight }
    // For example, two 1920-wide screens at x=0 and x=1920 give a width of 3840.
    return Pair(maxX - minX, maxY - minY)
}
