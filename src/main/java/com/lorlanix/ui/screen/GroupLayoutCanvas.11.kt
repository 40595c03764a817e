/*
 * Supplies the graphicsLayer and draw helpers for a wall's group canvas: a perspective tilt for
 * previz views, plus pan translations for the SMPTE, logo and pill overlays. Each overlay keeps a
 * committed pan and scale, and in-progress deltas, in Compose MutableState. The reset helpers
 * clear those states and then write matching zeroed fields into the wall through
 * ProjectStore.transformWall, so the screen and the stored wall agree. The private extension
 * properties at the end only rename MutableState.value so each reset line names the overlay field
 * it clears.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.lorlanix.models.PrevizOrientation
import com.lorlanix.models.ProjectStore

/** Previz tilt for floor / ceiling / angled views; upright stays flat. */
private fun GraphicsLayerScope.applyPrevizTilt(orientation: PrevizOrientation) {
    // This is set before the branch, so every tilted case shares one perspective depth. Scaling by
    // density keeps the foreshortening similar across screen densities.
    cameraDistance = 10f * density
    when (orientation) {
        PrevizOrientation.UPRIGHT -> Unit
        PrevizOrientation.FLOOR -> {
            // The pivot sits on one edge, so that edge stays in place while the opposite edge tips
            // away. Ceiling and the angled views mirror this with the other edge and the opposite
            // sign.
            transformOrigin = TransformOrigin(0.5f, 0f)
            rotationX = 62f
        }
        PrevizOrientation.CEILING -> {
            transformOrigin = TransformOrigin(0.5f, 1f)
            rotationX = -62f
        }
        PrevizOrientation.ANGLED_LEFT -> {
            transformOrigin = TransformOrigin(1f, 0.5f)
            rotationY = 58f
        }
        PrevizOrientation.ANGLED_RIGHT -> {
            transformOrigin = TransformOrigin(0f, 0.5f)
            rotationY = -58f
        }
    }
}

/** SMPTE layer offset: translates the overlay by its pan. */
private fun GraphicsLayerScope.applySmpteOffset(smpteOX: Float, smpteOY: Float) {
    // The pan passed in is applied as-is in pixels, with no clamping here.
    translationX = smpteOX
    translationY = smpteOY
}

/** Draws the group SMPTE pattern at the live overlay scale and cluster module size. */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawSmpteCanvas(
    smpteScaleLive: Float,
    clusterModule: Float,
) {
    // This only forwards the live overlay scale and the cluster module to the shared pattern
    // drawer.
    drawGroupSmpte(smpteScaleLive, clusterModule)
}

/** Reset only the SMPTE: zero its committed pan + scale and all SMPTE deltas. */
private fun ProjectStore.resetSmpte(
    wallId: String,
    smpteCommittedFX: MutableState<Double>, smpteCommittedFY: MutableState<Double>,
    smpteDeltaX: MutableState<Float>, smpteDeltaY: MutableState<Float>,
    smpteCommittedScale: MutableState<Double>, smpteScaleDelta: MutableState<Float>,
) {
    // The local states are cleared first, so the overlay redraws at rest at once. Scale returns to
    // 1.0 and every delta to 0.
    smpteCommittedFX.smpteCommittedFX = 0.0; smpteCommittedFY.smpteCommittedFY = 0.0
    smpteDeltaX.smpteDeltaX = 0f; smpteDeltaY.smpteDeltaY = 0f
    smpteCommittedScale.smpteCommittedScale = 1.0; smpteScaleDelta.smpteScaleDelta = 0f
    // Only the three SMPTE fields change. The copy carries the logo and pill fields in the wall
    // over unchanged.
    transformWall(wallId) { it.copy(smpteCanvasPanX = 0.0, smpteCanvasPanY = 0.0, cellSmpteScale = 1.0) }
}

/** Logo layer offset: translates the overlay by its pan. */
private fun GraphicsLayerScope.applyLogoOffset(logoOX: Float, logoOY: Float) {
    translationX = logoOX
    translationY = logoOY
}

/** Reset only the LOGO: zero its committed free pan + scale and all logo deltas. The SMPTE and pill
 *  have independent committed offsets/scales and are untouched. */
private fun ProjectStore.resetLogo(
    wallId: String,
    logoCommittedFX: MutableState<Double>, logoCommittedFY: MutableState<Double>,
    logoDeltaX: MutableState<Float>, logoDeltaY: MutableState<Float>,
    logoCommittedScale: MutableState<Double>, logoScaleDelta: MutableState<Float>,
) {
    // This mirrors resetSmpte with the logo fields. For example, a logo scaled to 1.8 and panned
    // returns to scale 1.0 at offset 0,0, both locally and in the stored wall.
    logoCommittedFX.logoCommittedFX = 0.0; logoCommittedFY.logoCommittedFY = 0.0
    logoDeltaX.logoDeltaX = 0f; logoDeltaY.logoDeltaY = 0f
    logoCommittedScale.logoCommittedScale = 1.0; logoScaleDelta.logoScaleDelta = 0f
    transformWall(wallId) { it.copy(clusterLogoCanvasOffsetX = 0.0, clusterLogoCanvasOffsetY = 0.0, clusterLogoScale = 1.0) }
}

/** Pill layer offset: translates the pill by its pan. */
private fun GraphicsLayerScope.applyPillOffset(pillOX: Float, pillOY: Float) {
    // As with the other overlays, the pill pan is applied as a pixel translation on its own layer,
    // independent of the SMPTE and logo layers.
    translationX = pillOX
    translationY = pillOY
}

/**
 * This is a plain alias for value, so reads and writes go straight to the state and trigger
 * recomposition as usual. The name does not bind it to one state object: any MutableState<Double>
 * accepts it.
 */
private var MutableState<Double>.logoCommittedFX: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.logoCommittedFY: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.logoDeltaX: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.logoDeltaY: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.logoCommittedScale: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.logoScaleDelta: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.smpteCommittedFX: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.smpteCommittedFY: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.smpteDeltaX: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.smpteDeltaY: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.smpteCommittedScale: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.smpteScaleDelta: Float
    get() = value
    set(newValue) { value = newValue }

/**
 * The pill aliases follow the same pattern: one each for the committed pan axes, the delta axes,
 * the committed scale and the scale delta.
 */
private var MutableState<Double>.pillCommittedFX: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.pillCommittedFY: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.pillDeltaX: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.pillDeltaY: Float
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Double>.pillCommittedScale: Double
    get() = value
    set(newValue) { value = newValue }

private var MutableState<Float>.pillScaleDelta: Float
    get() = value
    set(newValue) { value = newValue }
