/*
 * Helpers for a panel-grid layout canvas. The restart functions re-invoke the ClusterPill,
 * TileLabel and VerticalGapOverlay composables with the caller's arguments. Two edge helpers
 * measure walls in panel-grid pixels. A DrawScope extension scales a wall's grid position onto the
 * canvas and draws it as a text label.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

// Restart callback for ClusterPill: re-runs it with the caller's arguments.
private fun couterZoomRestartForClusterPill(
    boxScope: BoxScope,
    store: ProjectStore,
    gPrimary: ScreenWall,
    panelPxBasis: Float,
    label: String,
    resolution: String,
    boxW: Float,
    boxH: Float,
    allowOverlayResize: Boolean,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Or-ing 1 into the changed mask sets Compose's force bit, so the re-run recomposes instead of
    // skipping on unchanged arguments.
    ClusterPill(boxScope, store, gPrimary, panelPxBasis, label, resolution, boxW, boxH, allowOverlayResize, composer, updateChangedFlags(changed or 1))
}

// Restart callback for TileLabel: re-runs it with the caller's arguments.
private fun couterZoomRestartForTileLabel(
    label: String,
    panelW: Float,
    alignment: Alignment,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    // The default mask is passed through untouched, so parameters the caller omitted still take
    // their declared defaults on restart.
    TileLabel(label, panelW, alignment, composer, updateChangedFlags(changed or 1), default)
}

// Horizontal overlap between the span [wL, wR) and the wall [o].
private fun verticalGapsRestartForAltRightEdge(wR: Int, wL: Int, o: ScreenWall): Comparable<*> {
    // Worked case: wL=100, wR=300, col=250, width=200 gives min(300,450)-max(100,250)=50. A wall
    // at col 400 gives 300-400=-100, so a result of zero or less means no overlap.
    return kotlin.comparisons.minOf(wR, o.groupPanelCol + o.pixelWidth) - kotlin.comparisons.maxOf(wL, o.groupPanelCol)
}

// Bottom edge of the wall [o] in panel-grid pixels.
private fun verticalGapsRestartForAltBottomEdge(o: ScreenWall): Comparable<*> {
    // Row 100 with height 50 gives 150, the first row below the wall.
    return o.groupPanelRow + o.pixelHeight
}

// Restart callbacks for VerticalGapOverlay: re-run it with the caller's arguments.
private fun couterZoomRestartForVerticalGapOverlayFirst(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    VerticalGapOverlay(walls, pw, refPixelsWide, useMetric, composer, updateChangedFlags(changed or 1), default)
}

/**
 * Forwards the same arguments and flags as the first VerticalGapOverlay callback.
 */
private fun couterZoomRestartForVerticalGapOverlaySecond(
    walls: List<ScreenWall>,
    pw: Float,
    refPixelsWide: Int,
    useMetric: Boolean,
    changed: Int,
    default: Int,
    composer: Composer,
    force: Int
) {
    VerticalGapOverlay(walls, pw, refPixelsWide, useMetric, composer, updateChangedFlags(changed or 1), default)
}

// Draws the wall's "(col, row)" position on a translucent rounded backdrop at its top-left corner.
private fun DrawScope.drawScreenCoordLabel(
    refPixelsWide: Int,
    panelW: Float,
    measurer: TextMeasurer,
    style: TextStyle,
    pad: Float,
    w: ScreenWall
) {
    // Both axes use the same panelW/refPixelsWide factor, so grid pixels stay square. Col 960 with
    // refPixelsWide 1920 and panelW 800 gives 400. refPixelsWide must be nonzero, or the position
    // becomes infinite or NaN.
    val posX = w.groupPanelCol.toFloat() / refPixelsWide * panelW
    val posY = w.groupPanelRow.toFloat() / refPixelsWide * panelW
    // The text is measured first because the backdrop's size depends on it.
    val layout: TextLayoutResult = measurer.measure("(${w.groupPanelCol}, ${w.groupPanelRow})", style)
    // The backdrop is drawn before the text so it sits underneath, and it extends pad beyond the
    // text on every side.
    drawRoundRect(
        color = Color.Black.copy(alpha = 0.65f),
        topLeft = Offset(posX + 4f - pad, posY + 4f - pad),
        size = Size(layout.size.width + pad * 2, layout.size.height + pad * 2),
        cornerRadius = CornerRadius(3f, 3f),
    )
    // This 4px inset matches the backdrop's origin plus pad.
    drawText(layout, topLeft = Offset(posX + 4f, posY + 4f))
}
