/*
 * Draws a rounded label pill, centered in a box, showing a title and a resolution string, and lets
 * the user drag it, resize it or reset it with a double tap. Position is kept as fractions of the
 * box size and size as a scale factor. Both have a committed value plus a live gesture delta held
 * in local state. When a gesture ends, the delta is folded into the committed value, written back
 * to the wall through the store and cleared. Text size starts from a basis size, is shrunk to fit
 * the box, then multiplied by the live scale.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import kotlin.math.max
import kotlin.math.min

@Composable
private fun BoxScope.ClusterPill(
    store: ProjectStore,
    gPrimary: ScreenWall,
    panelPxBasis: Float,
    label: String,
    resolution: String,
    boxW: Float,
    boxH: Float,
    allowOverlayResize: Boolean,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val gIds = gPrimary.id.toString()

    // Committed values are keyed on the stored wall values too, so a store update re-seeds them.
    // Deltas are keyed only on the id, so they survive recomposition during a gesture.
    val pillCommittedFX = remember(gIds, gPrimary.pillOffsetFX) { mutableStateOf(gPrimary.pillOffsetFX) }
    val pillCommittedFY = remember(gIds, gPrimary.pillOffsetFY) { mutableStateOf(gPrimary.pillOffsetFY) }
    val pillDeltaX = remember(gIds) { mutableStateOf(0f) }
    val pillDeltaY = remember(gIds) { mutableStateOf(0f) }
    val pillCommittedScale = remember(gIds, gPrimary.pillScale) { mutableStateOf(gPrimary.pillScale) }
    val pillScaleDelta = remember(gIds) { mutableStateOf(0f) }

    // Uses the same 0.3 to 3 clamp as the commit step, so the live preview matches what gets
    // saved; for example, committed 1.0 plus delta 0.5 gives 1.5.
    val pillScaleLive = (pillCommittedScale.value.toFloat() + pillScaleDelta.value).coerceIn(0.3f, 3f)
    // The fit is computed from the size at scale 1, so the user's scale is applied on top of the
    // fit rather than being cancelled by it.
    val baseTitleUnscaled = TitlePillGeometry.titleSize(panelPxBasis, 1f)

    // Shrinks the pill so it takes at most 70% of the box width and 30% of its height.
    val fit = remember(label, resolution, baseTitleUnscaled, boxW, boxH) {
        with(density) {
            val titleStyle = TextStyle(
                fontSize = baseTitleUnscaled.toSp(),
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
            )
            val subStyle = TextStyle(
                fontSize = (baseTitleUnscaled * 0.65f).toSp(),
                fontFamily = FontFamily.Monospace,
            )
            // These styles mirror the two Text calls below, so the measured widths match the drawn
            // text before scaling.
            val titleW = textMeasurer.measure(label, titleStyle).size.width.toFloat()
            val subW = textMeasurer.measure(resolution, subStyle).size.width.toFloat()
            // Width is the wider line plus one title size of horizontal padding on each side.
            // Height is estimated from the title size rather than measured, plus the same 0.26
            // vertical padding used below.
            val pw = max(titleW, subW) + baseTitleUnscaled * 1.0f * 2f
            val ph = baseTitleUnscaled * 1.17f * 1.65f +
                baseTitleUnscaled * 0.26f * 2f
            // Example: boxW 400 and pw 200 give 1.4; boxH 300 and ph 150 give 0.6. The result is
            // min(1, 0.6) = 0.6, so the fit only ever shrinks. A zero size falls back to 1.
            min(1f, min(if (pw > 0) boxW * 0.7f / pw else 1f, if (ph > 0) boxH * 0.3f / ph else 1f))
        }
    }
    val fittedTitleSize = baseTitleUnscaled * fit * pillScaleLive

    // Converts the fraction to pixels from the box center and adds the live drag. For example, FX
    // 0.25, boxW 400 and delta 10 give 110 px. Applying it in graphicsLayer moves the pill without
    // re-layout.
    val pillOX = (pillCommittedFX.value * boxW + pillDeltaX.value).toFloat()
    val pillOY = (pillCommittedFY.value * boxH + pillDeltaY.value).toFloat()

    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .graphicsLayer {
                translationX = pillOX
                translationY = pillOY
            }
            .pointerInput(gIds) {
                detectTapGestures(
                    // A double tap resets the pill's offset and scale.
                    onDoubleTap = {
                        pillCommittedFX.value = 0.0
                        pillCommittedFY.value = 0.0
                        pillDeltaX.value = 0f
                        pillDeltaY.value = 0f
                        pillCommittedScale.value = 1.0
                        pillScaleDelta.value = 0f
                        store.transformWall(gIds) {
                            it.copy(pillOffsetFX = 0.0, pillOffsetFY = 0.0, pillScale = 1.0)
                        }
                    },
                )
            }
            .pointerInput(gIds) {
                // The first two lambdas accumulate and then commit the move. The next two do the
                // same for scale. allowOverlayResize is passed through to the detector.
                detectMoveOrResize(
                    { dx, dy ->
                        pillDeltaX.value += dx
                        pillDeltaY.value += dy
                    },
                    {
                        // The pixel delta is turned back into a fraction and clamped to ±0.5 so
                        // the pill's center stays inside the box. For example, FX 0.4 plus 80/400
                        // gives 0.6, which is clamped to 0.5.
                        val newFX = (pillCommittedFX.value + pillDeltaX.value / boxW).coerceIn(-0.5, 0.5)
                        val newFY = (pillCommittedFY.value + pillDeltaY.value / boxH).coerceIn(-0.5, 0.5)
                        pillCommittedFX.value = newFX
                        pillCommittedFY.value = newFY
                        store.transformWall(gIds) {
                            it.copy(pillOffsetFX = newFX, pillOffsetFY = newFY)
                        }
                        // Deltas are cleared only after the committed values take the new offset,
                        // so the drawn position does not jump back.
                        pillDeltaX.value = 0f
                        pillDeltaY.value = 0f
                    },
                    { d -> pillScaleDelta.value += d / boxW },
                    {
                        // The resize delta is pixel distance divided by box width, so a drag
                        // across the full width adds 1.0 to the scale.
                        val newScale = (pillCommittedScale.value.toFloat() + pillScaleDelta.value)
                            .coerceIn(0.3f, 3.0f).toDouble()
                        pillCommittedScale.value = newScale
                        store.transformWall(gIds) { it.copy(pillScale = newScale) }
                        pillScaleDelta.value = 0f
                    },
                    allowOverlayResize,
                )
            }
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF1A1A1A).copy(alpha = 0.78f))
            .padding(
                horizontal = with(density) { (fittedTitleSize * 1.0f).toDp() },
                vertical = with(density) { (fittedTitleSize * 0.26f).toDp() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = label,
                color = Color.White,
                fontSize = with(density) { fittedTitleSize.toSp() },
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif,
            )
            // The subtitle is 0.65 of the title size, the same ratio used for subStyle in the fit
            // measurement.
            Text(
                text = resolution,
                color = Color.White.copy(alpha = 0.80f),
                fontSize = with(density) { (fittedTitleSize * 0.65f).toSp() },
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
