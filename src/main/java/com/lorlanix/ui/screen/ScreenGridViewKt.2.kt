/*
 * Renders one screen wall as a Compose canvas of panels, each panel panelW pixels wide, with
 * SMPTE, logo and title overlays stacked above it. Every canvas layer is drawn inside one
 * translation that pushes the raster right and down when the wall's manual canvas offset is
 * negative. The logo and title add that same shift so they stay aligned with the raster. Each
 * overlay's position is its committed value times panelW plus a live pixel delta, and its size is
 * a committed scale plus a live scale delta. Double-tapping resets the SMPTE overlay or logo:
 * local state is reset first, then the new values go out through the latest callbacks.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer
import com.lorlanix.models.ScreenWall
import kotlin.math.min

@Composable
fun ScreenGridView(
    wall: ScreenWall,
    panelW: Float,
    modifier: Modifier = Modifier,
    // ── Group layout ──
    groupWalls: List<ScreenWall>     = emptyList(),
    sourceRowOffset: Int             = 0,
    sourceColOffset: Int             = 0,
    // ── Layer visibility ──
    showProcessorZones: Boolean      = false,
    shadeOutsideCanvas: Boolean      = false,
    showDisabledTiles: Boolean       = false,
    showTitle: Boolean               = true,
    titleOverride: String?           = null,
    showLabels: Boolean              = true,
    simplified: Boolean              = false,
    showGuideLines: Boolean          = false,
    showSmpte: Boolean               = false,
    logoImageBitmap: ImageBitmap?    = null,
    customColors: List<Color>        = emptyList(),
    // ── Overlay drag / scale callbacks (canvas fraction coords) ──
    onPillOffsetChange: ((cx: Double, cy: Double) -> Unit)?  = null,
    onLogoOffsetChange: ((cx: Double, cy: Double) -> Unit)?  = null,
    onSmpteOffsetChange: ((cx: Double, cy: Double) -> Unit)? = null,
    onPillScaleChange: ((scale: Double) -> Unit)?            = null,
    onLogoScaleChange: ((scale: Double) -> Unit)?            = null,
    onSmpteScaleChange: ((scale: Double) -> Unit)?           = null,
    allowOverlayResize: Boolean = false,
    useGroupCrop: Boolean       = false
) {
    // Latest callbacks, read from gesture handlers without restarting them.
    val onLogoRef       = rememberUpdatedState(onLogoOffsetChange)
    // The pointerInput(Unit) keys never change, so without these holders the double-tap handlers
    // would keep invoking the callbacks captured in the first composition.
    val onSmpteRef      = rememberUpdatedState(onSmpteOffsetChange)
    val onLogoScaleRef  = rememberUpdatedState(onLogoScaleChange)
    val onSmpteScaleRef = rememberUpdatedState(onSmpteScaleChange)

    // The logo starts at, and resets to, 0.5 on both axes, while the pill and SMPTE overlays start
    // at 0.0.
    val logoDefaultFX = 0.5
    val logoDefaultFY = 0.5

    // Committed overlay positions in canvas fraction coords.
    var pillCommittedFX  by remember { mutableStateOf(0.0) }
    var pillCommittedFY  by remember { mutableStateOf(0.0) }
    var logoCommittedFX  by remember { mutableStateOf(logoDefaultFX) }
    var logoCommittedFY  by remember { mutableStateOf(logoDefaultFY) }
    var smpteCommittedFX by remember { mutableStateOf(0.0) }
    var smpteCommittedFY by remember { mutableStateOf(0.0) }
    // Committed overlay sizes — 1.0 = unscaled.
    var pillCommittedScale  by remember { mutableStateOf(1.0) }
    var logoCommittedScale  by remember { mutableStateOf(1.0) }
    var smpteCommittedScale by remember { mutableStateOf(1.0) }
    // Active-drag deltas in screen pixels.
    var pillDeltaX  by remember { mutableStateOf(0f) }
    var pillDeltaY  by remember { mutableStateOf(0f) }
    var logoDeltaX  by remember { mutableStateOf(0f) }
    var logoDeltaY  by remember { mutableStateOf(0f) }
    var smpteDeltaX by remember { mutableStateOf(0f) }
    var smpteDeltaY by remember { mutableStateOf(0f) }
    // Active scale deltas.
    var pillScaleDelta  by remember { mutableStateOf(0f) }
    var logoScaleDelta  by remember { mutableStateOf(0f) }
    var smpteScaleDelta by remember { mutableStateOf(0f) }

    // The measurer is remembered so label and processor-zone drawing reuse it across
    // recompositions instead of creating a new one on every recomposition.
    val textMeasurer = rememberTextMeasurer()

    // These two shades are passed to drawPanels together with simplified and the source offsets.
    val panelLightColor = Color(0xFFD0D0D0)
    val panelDarkColor  = Color(0xFF303030)

    // Screen offset of the raster when the manual canvas offset is negative.
    val rasterScale = panelW / wall.pixelsWide
    // Example: panelW 40 and pixelsWide 200 give a scale of 0.2, and a manual offset of -100 gives
    // -min(0, -100) * 0.2 = 20 px. Any offset of zero or more gives no shift.
    val rasterBaseX = -min(0, wall.manualCanvasOffsetX) * rasterScale
    val rasterBaseY = -min(0, wall.manualCanvasOffsetY) * rasterScale

    // Example: pillCommittedFX 0.25 with panelW 40 and a live drag of 3 px puts the pill at 13 px,
    // before the raster shift is added where the pill is placed.
    val pillOX  = (pillCommittedFX * panelW).toFloat() + pillDeltaX
    val pillOY  = (pillCommittedFY * panelW).toFloat() + pillDeltaY
    val logoOX  = (logoCommittedFX * panelW).toFloat() + logoDeltaX
    val logoOY  = (logoCommittedFY * panelW).toFloat() + logoDeltaY
    val smpteOX = (smpteCommittedFX * panelW).toFloat() + smpteDeltaX
    val smpteOY = (smpteCommittedFY * panelW).toFloat() + smpteDeltaY
    // The committed and live scales are summed, so a committed 1.0 with a delta of 0.5 draws the
    // SMPTE overlay at 1.5.
    val smpteScaleLive = (smpteCommittedScale + smpteScaleDelta).toFloat()

    // Children stack in declaration order, so the SMPTE tap layer, logo and title sit above the
    // canvas, each later one above the earlier.
    Box(modifier = modifier) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The black fill is drawn before the translation, so it covers the whole canvas,
            // including any strip the shift leaves empty.
            drawRect(Color.Black)
            // These values repeat rasterBaseX/Y, so the drawn raster and the overlay layers move
            // by identical amounts.
            val pxScale = panelW / wall.pixelsWide
            val shiftX = -min(0, wall.manualCanvasOffsetX) * pxScale
            val shiftY = -min(0, wall.manualCanvasOffsetY) * pxScale
            // Each later call paints over the earlier ones. Disabled tiles and the canvas boundary
            // therefore land above the labels, zones and SMPTE overlay.
            translate(shiftX, shiftY) {
                drawPanels(wall, panelW, panelLightColor, panelDarkColor, simplified, sourceRowOffset, sourceColOffset)
                drawGridLines(wall, panelW)
                if (showGuideLines) {
                    drawGuideLines(wall, panelW)
                }
                drawCornerArcs(wall, panelW)
                drawTriangleArcs(wall, panelW)
                drawBigTriangleCutouts(wall, panelW)
                // Labels are unreadable on simplified or very small panels.
                if (showLabels && !simplified && panelW >= 18f) {
                    drawLabels(wall, panelW, textMeasurer, groupWalls, sourceRowOffset, sourceColOffset)
                }
                if (shadeOutsideCanvas) {
                    drawOutsideCanvasShade(wall, panelW)
                }
                if (showProcessorZones) {
                    drawProcessorZones(wall, panelW, textMeasurer)
                }
                if (showSmpte) {
                    drawSmpteOverlay(wall, panelW, smpteOX, smpteOY, smpteScaleLive)
                }
                // This call runs on every frame, whatever showDisabledTiles is; the flag is passed
                // in as an argument.
                drawDisabledTiles(wall, panelW, showDisabledTiles)
                drawCanvasBoundary(wall, panelW)
            }
        }

        // Returns the SMPTE overlay to the canvas origin at its calibrated size.
        val resetSmpte: () -> Unit = {
            smpteCommittedFX    = 0.0
            smpteCommittedFY    = 0.0
            smpteDeltaX         = 0f
            smpteDeltaY         = 0f
            smpteCommittedScale = 1.0
            smpteScaleDelta     = 0f
            onSmpteRef.value?.invoke(0.0, 0.0)
            onSmpteScaleRef.value?.invoke(1.0)
        }
        // While the SMPTE overlay is shown, this full-size empty layer over the canvas catches a
        // double tap anywhere on the wall and resets the overlay.
        if (showSmpte) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures(onDoubleTap = { resetSmpte() }) }
            )
        }

        // The logo layer and its reset exist only while a bitmap is supplied; with null, none of
        // the logo state is shown.
        if (logoImageBitmap != null) {
            // Returns the logo to its default position and size.
            val resetLogo: () -> Unit = {
                logoCommittedFX    = logoDefaultFX
                logoCommittedFY    = logoDefaultFY
                logoDeltaX         = 0f
                logoDeltaY         = 0f
                logoCommittedScale = 1.0
                logoScaleDelta     = 0f
                onLogoRef.value?.invoke(logoDefaultFX, logoDefaultFY)
                onLogoScaleRef.value?.invoke(1.0)
            }
            // graphicsLayer shifts the image without changing its layout position. Because
            // pointerInput comes after the layer, the double-tap target moves with the drawn
            // image.
            Image(
                bitmap = logoImageBitmap,
                contentDescription = null,
                modifier = Modifier
                    .graphicsLayer {
                        // rasterBaseX/Y keep the logo moving with the canvas shift on both axes.
                        translationX = logoOX + rasterBaseX
                        translationY = logoOY + rasterBaseY
                    }
                    .pointerInput(Unit) { detectTapGestures(onDoubleTap = { resetLogo() }) }
            )
        }

        if (showTitle) {
            // The pill is positioned the same way as the logo: its committed-plus-live offset plus
            // the raster shift.
            Box(
                modifier = Modifier.graphicsLayer {
                    translationX = pillOX + rasterBaseX
                    translationY = pillOY + rasterBaseY
                }
            ) {
                // When titleOverride is null, the pill shows an empty Text.
                Text(text = titleOverride ?: "")
            }
        }
    }
}
