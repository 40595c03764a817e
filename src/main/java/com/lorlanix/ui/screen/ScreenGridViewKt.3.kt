package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.hasCanvasOverride

// ── Full-window responsive screen grid ──

@Composable
private fun BoxWithConstraintsScope.ScreenGridViewBoxContent(
    panelWidth: Float,
    wall: ScreenWall,
    customColors: List<Int>,
    simplified: Boolean,
    sourceRowOffset: Int,
    sourceColOffset: Int,
    showGuideLines: Boolean,
    showLabels: Boolean,
    textMeasurer: TextMeasurer,
    groupWalls: List<ScreenWall>,
    shadeOutsideCanvas: Boolean,
    showProcessorZones: Boolean,
    showSmpte: Boolean,
    showDisabledTiles: Boolean,
    onSmpteOffsetChange: ((Double, Double) -> Unit)?,
    smpteCommittedFx: MutableState<Double>,
    smpteCommittedFy: MutableState<Double>,
    smpteCommittedScale: MutableState<Double>,
    onSmpteRef: State<((Double, Double) -> Unit)?>,
    onSmpteScaleRef: State<((Double) -> Unit)?>,
    allowOverlayResize: Boolean,
    logoImageBitmap: ImageBitmap?,
    density: Density,
    onLogoOffsetChange: ((Double, Double) -> Unit)?,
    logoCommittedFx: MutableState<Double>,
    logoDefaultFx: Double,
    logoCommittedFy: MutableState<Double>,
    logoDefaultFy: Double,
    logoCommittedScale: MutableState<Double>,
    onLogoRef: State<((Double, Double) -> Unit)?>,
    onLogoScaleRef: State<((Double) -> Unit)?>,
    showTitle: Boolean,
    titleOverride: String?,
    onPillOffsetChange: ((Double, Double) -> Unit)?,
    pillCommittedFx: MutableState<Double>,
    pillCommittedFy: MutableState<Double>,
    pillCommittedScale: MutableState<Double>,
    onPillRef: State<((Double, Double) -> Unit)?>,
    onPillScaleRef: State<((Double) -> Unit)?>,
    pillDeltaX: MutableState<Float>,
    pillDeltaY: MutableState<Float>,
    logoDeltaX: MutableState<Float>,
    logoDeltaY: MutableState<Float>,
    smpteDeltaX: MutableState<Float>,
    smpteDeltaY: MutableState<Float>,
    pillScaleDelta: MutableState<Float>,
    logoScaleDelta: MutableState<Float>,
    smpteScaleDelta: MutableState<Float>,
) {
    val gridW = constraints.maxWidth.toFloat()
    val gridH = constraints.maxHeight.toFloat()
    // Live committed offset (fraction of the grid) + in-flight drag delta, in grid pixels.
    val pillOX = (pillCommittedFx.value * gridW + pillDeltaX.value).toFloat()
    val pillOY = (pillCommittedFy.value * gridH + pillDeltaY.value).toFloat()
    val logoOX = (logoCommittedFx.value * gridW + logoDeltaX.value).toFloat()
    val logoOY = (logoCommittedFy.value * gridH + logoDeltaY.value).toFloat()
    val smpteOX = (smpteCommittedFx.value * gridW + smpteDeltaX.value).toFloat()
    val smpteOY = (smpteCommittedFy.value * gridH + smpteDeltaY.value).toFloat()

    // ── Canvas override: offset of the manual canvas centre from the grid centre ──
    val ovScaleX = panelWidth / wall.pixelsWide.toFloat().coerceAtLeast(1f)
    // The panel height in screen pixels is panelWidth × panelAspect. coerceAtLeast(1f) keeps a
    // zero pixel count from dividing by zero.
    val ovScaleY = panelWidth * wall.panelAspect.toFloat() / wall.pixelsTall.toFloat().coerceAtLeast(1f)
    val rasterWpx = (wall.manualCanvasWidth ?: wall.pixelWidth).toFloat()
    val rasterHpx = (wall.manualCanvasHeight ?: wall.pixelHeight).toFloat()
    // Negative manual offsets are clamped to a left edge of 0 before the centre is taken. For
    // offset -40 and width 200 the centre is (40 - 40 + 100) × ovScaleX; for offset 30 it is (0 +
    // 30 + 100) × ovScaleX.
    val shiftLeftPx = -minOf(0, wall.manualCanvasOffsetX)
    val shiftTopPx = -minOf(0, wall.manualCanvasOffsetY)
    val rasterCPx =
        (shiftLeftPx + wall.manualCanvasOffsetX + rasterWpx / 2f) * ovScaleX
    val rasterCPy =
        (shiftTopPx + wall.manualCanvasOffsetY + rasterHpx / 2f) * ovScaleY
    // Distance from the grid centre to the manual canvas centre. Overlays subtract it from their
    // translation so that an offset of 0 lands on the canvas centre rather than the grid centre.
    // Without an override it is 0.
    val rasterBaseX = if (wall.hasCanvasOverride) rasterCPx - gridW / 2f else 0f
    val rasterBaseY = if (wall.hasCanvasOverride) rasterCPy - gridH / 2f else 0f
    // Area available to overlays: the manual canvas, clipped to the grid.
    val rasterDrawW = if (wall.hasCanvasOverride)
        // Overlays fit inside the manual canvas, but never beyond the visible grid.
        minOf(gridW, rasterWpx * ovScaleX) else gridW
    val rasterDrawH = if (wall.hasCanvasOverride)
        minOf(gridH, rasterHpx * ovScaleY) else gridH

    // ── Live scale factors (committed + in-flight drag delta) ──
    val pillScaleLive = (pillCommittedScale.value.toFloat() + pillScaleDelta.value).coerceIn(0.3f, 3.0f)
    val logoScaleLive = (logoCommittedScale.value.toFloat() + logoScaleDelta.value).coerceIn(0.3f, 3.0f)
    val smpteScaleLive = (smpteCommittedScale.value.toFloat() + smpteScaleDelta.value).coerceIn(0.3f, 3.0f)

    // ── Panel colors; indices from 8 on refer to custom colors ──
    val panelLightColor = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        if (ci < customColors.size) Color(customColors[ci]) else wallLightColor(wall.colorIndex)
    } else wallLightColor(wall.colorIndex)
    val panelDarkColor = if (wall.colorIndex >= 8) {
        val ci = wall.colorIndex - 8
        if (ci < customColors.size) {
            val c = Color(customColors[ci])
            // The dark shade scales each channel to 65%, with alpha left at 1. For example, a red
            // channel of 1.0 becomes 0.65.
            Color(c.red * 0.65f, c.green * 0.65f, c.blue * 0.65f)
        } else wallDarkColor(wall.colorIndex)
    } else wallDarkColor(wall.colorIndex)

    Canvas(Modifier.fillMaxSize()) {
        // ══════════════════════════════════════════════════
        // Layer 1: Panel background (simplified or full pixel grid)
        // ══════════════════════════════════════════════════
        drawPixelPanel(wall, panelWidth, panelLightColor, panelDarkColor, simplified, sourceRowOffset, sourceColOffset)

        // Guide lines, labels, group walls, canvas shading, processor zones, disabled tiles
        drawPanelOverlays(wall, panelWidth, showGuideLines, showLabels, textMeasurer, groupWalls, shadeOutsideCanvas, showProcessorZones, showDisabledTiles)

        // ══════════════════════════════════════════════════
        // Layer 2: SMPTE color bars
        // ══════════════════════════════════════════════════
        if (showSmpte) {
            // The bars take 28% of the shorter side times the live scale. On a 1000×600 grid at
            // scale 1 that is 168 px.
            val smpteSize = minOf(size.width, size.height) * (0.28 * smpteScaleLive).toFloat()
            drawSmpteBars(size.width / 2f + smpteOX, size.height / 2f + smpteOY, smpteSize, textMeasurer)
        }
    }

    // ══════════════════════════════════════════════════
    // SMPTE drag hit area: double-click resets, drag moves (and resizes when allowed)
    // ══════════════════════════════════════════════════
    if (showSmpte && onSmpteOffsetChange != null) {
        // The hit area covers the whole grid, so while the bars are shown a drag anywhere moves
        // them.
        Box(
            Modifier
                .fillMaxSize()
                .combinedClickable(
                    onDoubleClick = remember(smpteCommittedFx, smpteCommittedFy, smpteCommittedScale, onSmpteRef, onSmpteScaleRef) {
                        {
                            // The local state is reset first so the next frame redraws at centre
                            // and scale 1 immediately. The callbacks then persist the same values.
                            smpteCommittedFx.value = 0.0
                            smpteCommittedFy.value = 0.0
                            smpteDeltaX.value = 0f; smpteDeltaY.value = 0f
                            smpteCommittedScale.value = 1.0
                            smpteScaleDelta.value = 0f
                            onSmpteRef.value?.invoke(0.0, 0.0)
                            onSmpteScaleRef.value?.invoke(1.0)
                        }
                    },
                    onClick = {},
                )
                .pointerInput(Unit, remember(smpteCommittedFx, gridW, smpteCommittedFy, gridH, onSmpteRef, smpteCommittedScale, onSmpteScaleRef, allowOverlayResize) {
                    // The remember keys include gridW and gridH. The handler is rebuilt when the
                    // grid resizes, so pixel deltas convert to fractions of the current size.
                    PointerInputEventHandler {
                        // One drag state per pointer session, shared by all four drag callbacks.
                        val dragState = dragOverlay(
                            allowResize = allowOverlayResize, gridW = gridW, gridH = gridH,
                            onRef = onSmpteRef, scaleRef = onSmpteScaleRef,
                            committedX = smpteCommittedFx, committedY = smpteCommittedFy,
                            deltaX = smpteDeltaX, deltaY = smpteDeltaY,
                            committedScale = smpteCommittedScale, scaleDelta = smpteScaleDelta,
                        )
                        detectDragGestures(
                            onDragStart = dragState.onDragStart,
                            onDrag = dragState.onDrag,
                            onDragEnd = dragState.onDragEnd,
                            onDragCancel = dragState.onDragCancel,
                        )
                    }
                })
        )
    }

    // ══════════════════════════════════════════════════
    // Logo and title pill: composables positioned through graphicsLayer
    // ══════════════════════════════════════════════════
    if (logoImageBitmap != null) {
        // The module size is computed in wall pixel units and converted to screen pixels with
        // ovScaleX.
        val logoModulePx = OverlayGeometry.modulePx(
            wall.pixelsWide, wall.pixelsWide.toFloat() * wall.panelAspect.toFloat(),
        ) * ovScaleX
        val (logoWPx, logoHPx) =
            OverlayGeometry.logoBox(rasterDrawW, rasterDrawH, logoModulePx, logoScaleLive)
        // widthIn and heightIn take dp, so the pixel box is converted through the current density.
        val logoMaxWDp = with(density) { logoWPx.toDp() }
        val logoMaxHDp = with(density) { logoHPx.toDp() }
        // Top-centre alignment with a graphicsLayer translation moves the logo without triggering
        // relayout on every drag frame.
        Image(
            bitmap = logoImageBitmap,
            contentDescription = null,
            modifier = Modifier
                // fixed location + graphicsLayer → position tracking without layout
                .align(Alignment.TopCenter)
                .graphicsLayer { translationX = logoOX - rasterBaseX; translationY = logoOY }
                .widthIn(max = logoMaxWDp)
                .heightIn(max = logoMaxHDp)
                .padding(4.dp)
                .then(
                    if (onLogoOffsetChange != null) Modifier.combinedClickable(
                        onDoubleClick = remember(logoCommittedFx, logoDefaultFx, logoCommittedFy, logoDefaultFy, logoCommittedScale, onLogoRef, onLogoScaleRef) {
                            {
                                // Double-click resets the logo to its default position and scale.
                                logoCommittedFx.value = logoDefaultFx
                                // Unlike the bars and pill, the logo resets to its default
                                // fractions rather than to 0.
                                logoCommittedFy.value = logoDefaultFy
                                logoDeltaX.value = 0f; logoDeltaY.value = 0f
                                logoCommittedScale.value = 1.0; logoScaleDelta.value = 0f
                                onLogoRef.value?.invoke(logoDefaultFx, logoDefaultFy)
                                onLogoScaleRef.value?.invoke(1.0)
                            }
                        },
                        onClick = {},
                    ).pointerInput(Unit, remember(logoCommittedFx, gridW, logoCommittedFy, gridH, onLogoRef, logoCommittedScale, onLogoScaleRef, allowOverlayResize) {
                        PointerInputEventHandler {
                            val dragState = dragOverlay(
                                allowResize = allowOverlayResize, gridW = gridW, gridH = gridH,
                                onRef = onLogoRef, scaleRef = onLogoScaleRef,
                                committedX = logoCommittedFx, committedY = logoCommittedFy,
                                deltaX = logoDeltaX, deltaY = logoDeltaY,
                                committedScale = logoCommittedScale, scaleDelta = logoScaleDelta,
                            )
                            detectDragGestures(
                                onDragStart = dragState.onDragStart,
                                onDrag = dragState.onDrag,
                                onDragEnd = dragState.onDragEnd,
                                onDragCancel = dragState.onDragCancel,
                            )
                        }
                    }) else Modifier
                ),
            contentScale = ContentScale.Fit,
        )
    }

    if (showTitle) {
        // The title override wins. Otherwise the wall name is used, falling back to
        // productShortName when the name is empty.
        val pillName = titleOverride ?: wall.name.ifEmpty { wall.productShortName }
        val manualW = wall.manualCanvasWidth ?: wall.pixelWidth
        val manualH = wall.manualCanvasHeight ?: wall.pixelHeight
        // Shows the manual canvas size when set, for example "1920×1080", else the wall's pixel
        // size.
        val canvasPx = "${manualW}×${manualH}"
        // Title size derives from pixelsTall scaled by ovScaleX.
        val panelPxForTitle = wall.pixelsTall * ovScaleX
        val baseTitle = TitlePillGeometry.titleSize(panelPxForTitle, 1f)

        // ── Fit check: the pill is scaled down to fit within 70% × 30% of the canvas area. ──
        val pillScale = remember(pillName, canvasPx, baseTitle, rasterDrawW, rasterDrawH) {
            // Measures at baseTitle without the user scale. The remember keys omit the live scale,
            // so dragging a resize does not re-measure.
            val mTitle = textMeasurer.measure(
                pillName,
                TextStyle(
                    fontSize = with(density) { baseTitle.toSp() },
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                )
            )
            val mCanvas = textMeasurer.measure(
                canvasPx,
                TextStyle(
                    fontSize = with(density) { (baseTitle * 0.65f).toSp() },
                    fontFamily = FontFamily.Monospace,
                )
            )
            // The wider of the two lines plus 1 × baseTitle of horizontal padding on each side,
            // the same padding the pill Box applies.
            val contentW = maxOf(
                mTitle.size.width.toFloat(), mCanvas.size.width.toFloat()
            ) + baseTitle * 1f * 2f
            // Two text lines at 1 and 0.65 of the title size (1.65) with a 1.17 line-height
            // factor, plus 0.26 vertical padding on each side. These factors must match the Text
            // sizes and padding used below.
            val contentH = baseTitle * 1.17f * 1.65f + baseTitle * 0.26f * 2f
            val maxW = rasterDrawW * 0.70f
            val maxH = rasterDrawH * 0.30f
            // Taking the minimum with 1 means the fit check only ever shrinks the pill. The > 0
            // guards skip a zero-sized axis. Example: maxW 700 and contentW 1000 give 0.7.
            minOf(
                1f,
                if (contentW > 0) maxW / contentW else 1f,
                if (contentH > 0) maxH / contentH else 1f,
            )
        }
        // The user's live scale is applied on top of the fit scale. An enlarged pill can therefore
        // exceed the 70% × 30% box, up to 3× the fitted size.
        val actualTitleSize = baseTitle * pillScale * pillScaleLive

        // Centre alignment plus translation by offset minus rasterBaseX/Y keeps the pill centred
        // on the manual canvas at zero offset.
        Box(
            // fixed location + graphicsLayer → centered pill position tracking without layout
            Modifier
                .align(Alignment.Center)
                .graphicsLayer { translationX = pillOX - rasterBaseX; translationY = pillOY - rasterBaseY }
                .then(
                    if (onPillOffsetChange != null) Modifier.pointerInput(Unit, remember(pillCommittedFx, pillCommittedFy, pillCommittedScale, onPillRef, onPillScaleRef) {
                        PointerInputEventHandler {
                            // Double-tap uses its own pointerInput, separate from the drag
                            // detector below, so both gestures are recognised on the pill.
                            detectTapGestures(onDoubleTap = {
                                // Double-tap resets the pill position and scale.
                                pillCommittedFx.value = 0.0
                                pillCommittedFy.value = 0.0
                                pillDeltaX.value = 0f; pillDeltaY.value = 0f
                                pillCommittedScale.value = 1.0; pillScaleDelta.value = 0f
                                onPillRef.value?.invoke(0.0, 0.0)
                                onPillScaleRef.value?.invoke(1.0)
                            })
                        }
                    }).pointerInput(Unit, remember(pillCommittedFx, gridW, pillCommittedFy, gridH, onPillRef, pillCommittedScale, onPillScaleRef, allowOverlayResize) {
                        PointerInputEventHandler {
                            val moveState = dragOverlay(
                                allowResize = allowOverlayResize, gridW = gridW, gridH = gridH,
                                onRef = onPillRef, scaleRef = onPillScaleRef,
                                committedX = pillCommittedFx, committedY = pillCommittedFy,
                                deltaX = pillDeltaX, deltaY = pillDeltaY,
                                committedScale = pillCommittedScale, scaleDelta = pillScaleDelta,
                            )
                            detectDragGestures(
                                onDragStart = moveState.onDragStart,
                                onDrag = moveState.onDrag,
                                onDragEnd = moveState.onDragEnd,
                                onDragCancel = moveState.onDragCancel,
                            )
                        }
                    }) else Modifier
                )
                .clip(RoundedCornerShape(50))
                .background(Color(0xFF1A1A1A).copy(alpha = 0.78f))
                .padding(
                    horizontal = with(density) { (actualTitleSize * 1f).toDp() },
                    vertical = with(density) { (actualTitleSize * 0.26f).toDp() }
                )
        ) {
            // Font sizes and weights here must match the measured styles above, or the fit check
            // scales for the wrong text.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    pillName,
                    color = Color.White,
                    fontSize = with(density) { actualTitleSize.toSp() },
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.SansSerif,
                )
                Text(
                    canvasPx,
                    color = Color.White.copy(alpha = 0.80f),
                    fontSize = with(density) { (actualTitleSize * 0.65f).toSp() },
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
