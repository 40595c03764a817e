/*
 * Draws one wall's SMPTE cluster grid and optional logo inside a box, lets the user drag and
 * resize each layer, and saves the results to the project store. Each layer keeps a committed
 * value taken from the wall model plus a delta for the gesture in progress. Drawing uses committed
 * plus delta. Gesture-end callbacks add the delta into the committed value, save it with
 * transformWall and set the delta to zero. Children stack in order (grid, grid hit area, logo,
 * pill), so later ones sit on top and get touches first.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

/**
 * Offsets are stored as fractions of the box size and scales as multipliers clamped to 0.3..3, so
 * saved placement does not depend on the box's pixel size.
 */
@Composable
private fun ClusterOverlays(
    store: ProjectStore,
    gPrimary: ScreenWall,
    panelPxBasis: Float,
    label: String,
    resolution: String,
    boxLeft: Float,
    boxTop: Float,
    boxW: Float,
    boxH: Float,
    logoImageBitmap: ImageBitmap?,
    showSmpte: Boolean,
    allowOverlayResize: Boolean,
) {
    val density = LocalDensity.current
    // This key is used by every remember and pointerInput below, so switching walls drops pending
    // deltas and restarts the gesture handlers.
    val wallId = gPrimary.id.toString()

    // Committed-значения пересоздаются при смене стены или значения в модели; дельты держат
    // текущий незавершённый drag / resize.
    var logoCommittedX by remember(wallId, gPrimary.logoOffsetFX) { mutableStateOf(gPrimary.logoOffsetFX) }
    var logoCommittedY by remember(wallId, gPrimary.logoOffsetFY) { mutableStateOf(gPrimary.logoOffsetFY) }
    // Deltas are keyed only on the wall, so a model update that recreates the committed values
    // does not clear a gesture that is still running.
    var logoDragDeltaX by remember(wallId) { mutableStateOf(0f) }
    var logoDragDeltaY by remember(wallId) { mutableStateOf(0f) }
    var logoCommittedScale by remember(wallId, gPrimary.logoScale) { mutableStateOf(gPrimary.logoScale) }
    var logoScaleDelta by remember(wallId) { mutableStateOf(0f) }

    // Example: committed 1.0 with delta 0.25 shows 1.25, while committed 2.9 with delta 0.5 is
    // clamped to 3.0.
    val logoScaleDisplay = (logoCommittedScale.toFloat() + logoScaleDelta).coerceIn(0.3f, 3f)

    var smpteCommittedX by remember(wallId, gPrimary.smpteOffsetFX) { mutableStateOf(gPrimary.smpteOffsetFX) }
    var smpteCommittedY by remember(wallId, gPrimary.smpteOffsetFY) { mutableStateOf(gPrimary.smpteOffsetFY) }
    var smpteDragDeltaX by remember(wallId) { mutableStateOf(0f) }
    var smpteDragDeltaY by remember(wallId) { mutableStateOf(0f) }
    var smpteCommittedScale by remember(wallId, gPrimary.smpteScale) { mutableStateOf(gPrimary.smpteScale) }
    var smpteScaleDelta by remember(wallId) { mutableStateOf(0f) }
    val smpteScaleDisplay = (smpteCommittedScale.toFloat() + smpteScaleDelta).coerceIn(0.3f, 3f)

    // размер "модуля" cluster-пикселя в canvas-px — общий для SMPTE и лого.
    val clusterModulePx = OverlayGeometry.modulePx(
        panelPxBasis / gPrimary.panelAspect.toFloat().coerceAtLeast(0.01f),
        panelPxBasis,
    )

    // The box is placed and sized in canvas px converted to dp, so the children's offsets and
    // deltas can all stay in px.
    Box(
        modifier = Modifier
            .offset(with(density) { boxLeft.toDp() }, with(density) { boxTop.toDp() })
            .width(with(density) { boxW.toDp() })
            .height(with(density) { boxH.toDp() }),
    ) {
        if (showSmpte) {
            // Смещение SMPTE-слоя в px бокса: committed-доля размера бокса плюс текущая drag-дельта.
            val smpteOX = (smpteCommittedX * boxW + smpteDragDeltaX).toFloat()
            // Example: committed 0.1 on an 800 px wide box with a 40 px drag in progress gives a
            // translation of 120 px.
            val smpteOY = (smpteCommittedY * boxH + smpteDragDeltaY).toFloat()
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationX = smpteOX; translationY = smpteOY },
            ) {
                // Takes the display scale rather than the committed scale, so the grid follows a
                // resize live.
                drawClusterGrid(
                    rows = 9, cols = 2,
                    foreground = Color.White,
                    background = Color.Black,
                    displayScale = smpteScaleDisplay,
                    module = clusterModulePx,
                )
            }
            // SMPTE drag-target поверхность; лого рисуется после, поэтому лежит сверху.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .combinedClickable(
                        onDoubleClick = {
                            store.transformWall(wallId) {
                                // Saves the committed offsets, not the pending drag delta, which
                                // the reset below then drops. The scale includes its delta and
                                // uses the same clamp as the display.
                                it.copy(
                                    smpteOffsetFX = smpteCommittedX,
                                    smpteOffsetFY = smpteCommittedY,
                                    smpteScale = (smpteCommittedScale.toFloat() + smpteScaleDelta)
                                        .coerceIn(0.3f, 3f).toDouble(),
                                )
                            }
                            // Сбрасываем drag-дельты.
                            smpteDragDeltaX = 0f; smpteDragDeltaY = 0f; smpteScaleDelta = 0f
                        },
                        onClick = {},
                    )
                    .pointerInput(wallId) {
                        // The arguments are, in order: move step, move end, resize step, resize
                        // end and the resize flag. Only move end and resize end write to the
                        // store.
                        detectMoveOrResize(
                            { dx, dy -> smpteDragDeltaX += dx; smpteDragDeltaY += dy },
                            {
                                // Converts the px delta back to a fraction, e.g. 0.1 + 40/800 =
                                // 0.15, clamped to -1..1 so the grid cannot be moved more than a
                                // full box away.
                                val relFx = (smpteCommittedX + smpteDragDeltaX / boxW).coerceIn(-1.0, 1.0)
                                val relFy = (smpteCommittedY + smpteDragDeltaY / boxH).coerceIn(-1.0, 1.0)
                                // The local committed value is set along with the store write and
                                // the delta is cleared afterwards, so the displayed position stays
                                // committed plus zero and does not count the drag twice.
                                smpteCommittedX = relFx; smpteCommittedY = relFy
                                store.transformWall(wallId) { it.copy(smpteOffsetFX = relFx, smpteOffsetFY = relFy) }
                                smpteDragDeltaX = 0f; smpteDragDeltaY = 0f
                            },
                            { d -> smpteScaleDelta += d / boxW },
                            {
                                // Resize steps were divided by box width, so 80 px on an 800 px
                                // box added 0.1. The same 0.3..3 clamp as the display keeps the
                                // saved value equal to what was shown.
                                val newScale = (smpteCommittedScale.toFloat() + smpteScaleDelta)
                                    .coerceIn(0.3f, 3f).toDouble()
                                smpteCommittedScale = newScale
                                store.transformWall(wallId) { it.copy(smpteScale = newScale) }
                                smpteScaleDelta = 0f
                            },
                            allowOverlayResize,
                        )
                    },
            )
        }

        // Лого — ContentScale.Fit, ограничено размером из OverlayGeometry.logoBox.
        if (logoImageBitmap != null) {
            // The same committed-fraction-plus-delta scheme as the grid, measured from the logo's
            // TopCenter alignment.
            val logoOX = (logoCommittedX * boxW + logoDragDeltaX).toFloat()
            val logoOY = (logoCommittedY * boxH + logoDragDeltaY).toFloat()
            // Максимальный размер лого с учётом текущего масштаба.
            val basis = OverlayGeometry.logoBox(boxW, boxH, clusterModulePx, logoScaleDisplay)
            // These are px limits for the current display scale. Converted to dp they bound
            // widthIn/heightIn, and ContentScale.Fit keeps the bitmap's aspect within them.
            val logoBaseW = basis.first.toFloat(); val logoBaseH = basis.second.toFloat()
            val logoMaxW = with(density) { logoBaseW.toDp() }
            val logoMaxH = with(density) { logoBaseH.toDp() }
            // The translation comes before the padding in the modifier chain, so the top padding
            // (8% of box height, e.g. 40 px on a 500 px box) moves with the logo.
            Image(
                bitmap = logoImageBitmap,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .graphicsLayer { translationX = logoOX; translationY = logoOY }
                    .padding(top = with(density) { (boxH * 0.08f).toDp() })
                    .widthIn(max = logoMaxW)
                    .heightIn(max = logoMaxH)
                    .combinedClickable(
                        onDoubleClick = {
                            store.transformWall(wallId) {
                                it.copy(
                                    logoOffsetFX = logoCommittedX,
                                    logoOffsetFY = logoCommittedY,
                                    logoScale = (logoCommittedScale.toFloat() + logoScaleDelta)
                                        .coerceIn(0.3f, 3f).toDouble(),
                                )
                            }
                            logoDragDeltaX = 0f; logoDragDeltaY = 0f; logoScaleDelta = 0f
                        },
                        onClick = {},
                    )
                    .pointerInput(wallId) {
                        detectMoveOrResize(
                            { dx, dy -> logoDragDeltaX += dx; logoDragDeltaY += dy },
                            {
                                // The logo gets tighter limits than the grid: X within ±0.45 and Y
                                // within -0.25..0.75. Example: 0.4 + 80/800 = 0.5 is clamped to
                                // 0.45.
                                val relX = (logoCommittedX + logoDragDeltaX / boxW).coerceIn(-0.45, 0.45)
                                val relY = (logoCommittedY + logoDragDeltaY / boxH).coerceIn(-0.25, 0.75)
                                logoCommittedX = relX; logoCommittedY = relY
                                store.transformWall(wallId) { it.copy(logoOffsetFX = relX, logoOffsetFY = relY) }
                                logoDragDeltaX = 0f; logoDragDeltaY = 0f
                            },
                            { d -> logoScaleDelta += d / boxW },
                            {
                                // Uses the same clamp as logoScaleDisplay, so the saved scale
                                // matches the size shown when the gesture ended.
                                val newScale = (logoCommittedScale.toFloat() + logoScaleDelta)
                                    .coerceIn(0.3f, 3f).toDouble()
                                logoCommittedScale = newScale
                                store.transformWall(wallId) { it.copy(logoScale = newScale) }
                                logoScaleDelta = 0f
                            },
                            allowOverlayResize,
                        )
                    },
            )
        }

        // Placed last inside the box, so it is drawn above both overlays and takes touches before
        // them.
        ClusterPill(
            store,
            gPrimary,
            panelPxBasis,
            label,
            resolution,
            boxW,
            boxH,
            allowOverlayResize,
        )
    }
}
