package com.lorlanix.ui.screen

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.localOutputRaster

// ScreenGridView lays out the wall grid and keeps the committed offsets, scales and
// drag deltas for the pill, logo and SMPTE overlays.
@Composable
fun ScreenGridView(
    wall: ScreenWall,
    panelW: Float,
    modifier: Modifier = Modifier,
    groupWalls: List<ScreenWall> = emptyList(),
    sourceRowOffset: Int = 0,
    sourceColOffset: Int = 0,
    showProcessorZones: Boolean = false,
    shadeOutsideCanvas: Boolean = false,
    showDisabledTiles: Boolean = false,
    showTitle: Boolean = false,
    titleOverride: String? = null,   // overrides the pill text
    showLabels: Boolean = true,
    simplified: Boolean = false,     // compact overlays
    showGuideLines: Boolean = true,  // show faint between-tile guide lines
    showSmpte: Boolean = false,
    logoImageBitmap: ImageBitmap? = null,
    customColors: List<Int> = emptyList(),
    onPillOffsetChange: ((Double, Double) -> Unit)? = null,
    onLogoOffsetChange: ((Double, Double) -> Unit)? = null,
    onSmpteOffsetChange: ((Double, Double) -> Unit)? = null,
    onPillScaleChange: ((Double) -> Unit)? = null,
    onLogoScaleChange: ((Double) -> Unit)? = null,
    onSmpteScaleChange: ((Double) -> Unit)? = null,
    allowOverlayResize: Boolean = false,
    // When false, the per-screen manual output-canvas crop is skipped.
    useGroupCrop: Boolean = true,
) {
    // An empty wall composes nothing, so none of the remembered overlay state below is created for
    // it.
    if (wall.isEmpty) return
    // Apply the local output crop so the on-screen preview matches the local output.
    val effectiveWall = if (useGroupCrop) wall.localOutputRaster() else wall
    val textMeasurer = rememberTextMeasurer()

    val density = LocalDensity.current

    // Thin strip heuristic — used to pick the default logo position
    val isThin = effectiveWall.heightPanels < 2.0
    // Normalized canvas geometry — used for the default logo position
    val _csph  = effectiveWall.pixelHeight.coerceAtLeast(1)
    // Divides by a pixel height of at least 1, so a zero-height wall cannot divide by zero. For
    // example, offset 270 on a height of 1080 gives 0.25.
    val canvasTopFrac = effectiveWall.manualCanvasOffsetY.toFloat() / _csph
    val manCanvasH     = effectiveWall.manualCanvasHeight
    // With no manual canvas height, the canvas spans the full wall height (fraction 1).
    val canvasHFrac   = if (manCanvasH != null) manCanvasH.toFloat() / _csph else 1f

    // Thin strip: logo vertically centred.
    // Taller screens: logo near the top of the physical canvas area.
    val logoDefaultFX = if (isThin) -0.25 else 0.0
    // Places the logo 8% of the canvas height below the canvas top. For example, top 0.25 and
    // height 0.5 give 0.25 + 0.04 = 0.29.
    val logoDefaultFY = if (isThin) 0.5  else canvasTopFrac + canvasHFrac * 0.08

    // Committed fractional positions for each semi-transparent overlay.
    // remember(savedVal) auto-resets committed state when the underlying value changes.
    // Committed overlay offsets — re-initialise when wall data changes after a drag commit
    val pillCommittedFX  = remember(effectiveWall.pillOffsetFX)  { mutableStateOf(effectiveWall.pillOffsetFX) }
    // Each committed value is keyed on its saved value, so a new value arriving from the wall
    // replaces the local one, including after a drag commit.
    val pillCommittedFY  = remember(effectiveWall.pillOffsetFY)  { mutableStateOf(effectiveWall.pillOffsetFY) }
    // A saved logo position of exactly (0, 0) counts as unset and is replaced by the default. Both
    // axes read both saved values so they agree on that test.
    val logoCommittedFX  = remember(effectiveWall.logoOffsetFX)  { mutableStateOf(if (effectiveWall.logoOffsetFX == 0.0 && effectiveWall.logoOffsetFY == 0.0) logoDefaultFX else effectiveWall.logoOffsetFX) }
    val logoCommittedFY  = remember(effectiveWall.logoOffsetFY)  { mutableStateOf(if (effectiveWall.logoOffsetFX == 0.0 && effectiveWall.logoOffsetFY == 0.0) logoDefaultFY else effectiveWall.logoOffsetFY) }
    val smpteCommittedFX = remember(effectiveWall.smpteOffsetFX) { mutableStateOf(effectiveWall.smpteOffsetFX) }
    val smpteCommittedFY = remember(effectiveWall.smpteOffsetFY) { mutableStateOf(effectiveWall.smpteOffsetFY) }

    // Committed scales (persisted after resize drag)
    val pillCommittedScale  = remember(effectiveWall.pillScale)  { mutableStateOf(effectiveWall.pillScale) }
    val logoCommittedScale  = remember(effectiveWall.logoScale)  { mutableStateOf(effectiveWall.logoScale) }
    val smpteCommittedScale = remember(effectiveWall.smpteScale) { mutableStateOf(effectiveWall.smpteScale) }

    // Live drag deltas
    val pillDeltaX  = remember { mutableStateOf(0f) }
    val pillDeltaY  = remember { mutableStateOf(0f) }
    val logoDeltaX  = remember { mutableStateOf(0f) }
    val logoDeltaY  = remember { mutableStateOf(0f) }
    val smpteDeltaX = remember { mutableStateOf(0f) }
    val smpteDeltaY = remember { mutableStateOf(0f) }

    // Live resize deltas
    val pillScaleDelta  = remember { mutableStateOf(0f) }
    val logoScaleDelta  = remember { mutableStateOf(0f) }
    val smpteScaleDelta = remember { mutableStateOf(0f) }

    // Stable refs
    val onPillRef        = rememberUpdatedState(onPillOffsetChange)
    val onLogoRef        = rememberUpdatedState(onLogoOffsetChange)
    val onSmpteRef       = rememberUpdatedState(onSmpteOffsetChange)
    val onPillScaleRef   = rememberUpdatedState(onPillScaleChange)
    val onLogoScaleRef   = rememberUpdatedState(onLogoScaleChange)
    val onSmpteScaleRef  = rememberUpdatedState(onSmpteScaleChange)

    // BoxWithConstraints gives us the full available area for the grid.
    BoxWithConstraints(modifier = modifier) {
        // Constraints are in pixels, so w and h and all drag deltas are pixel values.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()

        // Drag via pointerInput(Unit) + rememberUpdatedState: the input handler is
        // registered once and reads live values through rememberUpdatedState refs.
        @Composable
        fun Modifier.overlay(
            committedFX: MutableState<Double>, committedFY: MutableState<Double>,
            onChangeRef: State<((Double, Double) -> Unit)?>,
            deltaX: MutableState<Float>, deltaY: MutableState<Float>
        ): Modifier {
            // Wraps the state object itself because remember(key) above can swap it. The
            // Unit-keyed handler then always writes into the current object.
            val fxR  = rememberUpdatedState(committedFX)
            val fyR  = rememberUpdatedState(committedFY); val wR = rememberUpdatedState(w); val hR = rememberUpdatedState(h)
            return this
                .pointerInput(Unit) {
                    // On drag end the pixel delta becomes a fraction of the grid size. For
                    // example, dx = 192 on w = 1920 adds 0.1. The result is clamped to 0..1, and
                    // the deltas are cleared before committing.
                    detectDragGestures(
                        onDrag = { change, amount -> change.consume(); deltaX.value += amount.x; deltaY.value += amount.y },
                        onDragEnd = {
                            val delta = deltaX.value to deltaY.value
                            deltaX.value = 0f; deltaY.value = 0f
                            val wv = wR.value; val hv = hR.value
                            val (dx, dy) = delta
                            fxR.value.value = (fxR.value.value + dx.toDouble() / wv.coerceAtLeast(1f)).coerceIn(0.0, 1.0)
                            fyR.value.value = (fyR.value.value + dy.toDouble() / hv.coerceAtLeast(1f)).coerceIn(0.0, 1.0)
                            onChangeRef.value?.invoke(fxR.value.value, fyR.value.value)
                        },
                        onDragCancel = { deltaX.value = 0f; deltaY.value = 0f }
                    )
                }
        }

        // Scale = drag the overlay's bottom-right corner area to resize.
        @Composable
        fun Modifier.overlayResize(scaleR: State<Double>, scaleDelta: MutableState<Float>, onChangeRef: State<((Double) -> Unit)?>): Modifier {
            // Same reason as in overlay: the remember(key) state object can be replaced, so the
            // handler reads it through this ref.
            val scaleRR = rememberUpdatedState(scaleR)
            return this
                .pointerInput(Unit) {
                    // Horizontal and vertical movement add together, and each pixel adds 0.01 to
                    // the scale. For example, 50 right plus 50 down adds 1.0, and the result is
                    // clamped to 0.25..4.0. The committed scale is not written here; it changes
                    // only when a new saved scale re-keys it.
                    detectDragGestures(
                        onDrag = { change, amount -> change.consume(); scaleDelta.value += amount.x + amount.y },
                        onDragEnd = { val d = scaleDelta.value; scaleDelta.value = 0f; onChangeRef.value?.invoke((scaleRR.value.value + d.toDouble() * 0.01).coerceIn(0.25, 4.0)) },
                        onDragCancel = { scaleDelta.value = 0f }
                    )
                }
        }

        // Transparent hit-area boxes — one per overlay, absolutely positioned.
        // Only rendered when the interaction callback is provided.
        if (onPillOffsetChange == null) Unit else run {
            // The committed fraction plus the pending pixel delta lets the hit area follow the
            // pointer before the drag is committed.
            val liveFX = pillCommittedFX.value + pillDeltaX.value / w
            val liveFY = pillCommittedFY.value + pillDeltaY.value / h
            // Width is 65% of the grid width plus 2.5 per unit of live resize delta. The size is
            // floored at 80 by 20 below.
            val ew = (w * 0.65f + pillScaleDelta.value * 2.5f).toInt()
            val eh = (72f + pillScaleDelta.value * 0.5f).toInt()
            // Only render the hitbox when the pill is visible
            if (showTitle) {
            Box(
                Modifier
                    .overlay(pillCommittedFX, pillCommittedFY, onPillRef, pillDeltaX, pillDeltaY)
                    .overlayResize(pillCommittedScale, pillScaleDelta, onPillScaleRef)
                    .absoluteOffset(with(density) { (liveFX * w).toFloat().coerceAtLeast(0f).toDp() }, with(density) { (liveFY * h).toFloat().coerceAtLeast(0f).toDp() })
                    .size(ew.coerceAtLeast(80).dp, eh.coerceAtLeast(20).dp)
            )
            }
        }

        // The logo hit area needs only its callback, not a bitmap. The pill also requires
        // showTitle, and SMPTE also requires showSmpte.
        if (onLogoOffsetChange == null) Unit else run {
            // Offsets are floored at 0, so the thin-strip default of -0.25 renders at the left
            // edge. The first drag commit clamps it into 0..1.
            val liveFX = logoCommittedFX.value + logoDeltaX.value / w
            val liveFY = logoCommittedFY.value + logoDeltaY.value / h
            val aspectRatio = if (logoImageBitmap != null)
                // A 160×80 bitmap gives an aspect ratio of 2. That makes the hit area (80 × 2) × 2
                // = 320 wide and 80 high with no resize delta.
                logoImageBitmap.width.toFloat() / logoImageBitmap.height.toFloat()
            else 1f
            val baseH = 80f
            val ew = ((baseH * aspectRatio + logoScaleDelta.value) * 2f).toInt()
            val eh = (baseH + logoScaleDelta.value).toInt()
            Box(
                Modifier
                    .overlay(logoCommittedFX, logoCommittedFY, onLogoRef, logoDeltaX, logoDeltaY)
                    .overlayResize(logoCommittedScale, logoScaleDelta, onLogoScaleRef)
                    .absoluteOffset(
                        with(density) { (liveFX * w).toFloat().coerceAtLeast(0f).toDp() },
                        with(density) { (liveFY * h).toFloat().coerceAtLeast(0f).toDp() }
                    )
                    .size(ew.coerceAtLeast(40).dp, eh.coerceAtLeast(20).dp)
            )
        }

        if (onSmpteOffsetChange == null) Unit else run {
            if (showSmpte) {
            val liveFX = smpteCommittedFX.value + smpteDeltaX.value / w
            val liveFY = smpteCommittedFY.value + smpteDeltaY.value / h
            // The base size is 140 by 36. A resize delta of 10 gives 160 by 42.
            val ew = (140 + smpteScaleDelta.value * 2f).toInt()
            val eh = (36 + smpteScaleDelta.value * 0.6f).toInt()
            Box(
                Modifier
                    .overlay(smpteCommittedFX, smpteCommittedFY, onSmpteRef, smpteDeltaX, smpteDeltaY)
                    .overlayResize(smpteCommittedScale, smpteScaleDelta, onSmpteScaleRef)
                    .absoluteOffset(with(density) { (liveFX * w).toFloat().coerceAtLeast(0f).toDp() }, with(density) { (liveFY * h).toFloat().coerceAtLeast(0f).toDp() })
                    .size(ew.coerceAtLeast(60).dp, eh.coerceAtLeast(20).dp)
            )
            }
        }

    }
}
