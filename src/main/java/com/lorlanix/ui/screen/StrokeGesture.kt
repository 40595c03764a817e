package com.lorlanix.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Observe a press-drag-release stroke on the image and commit the fitted
 * curve. Every down and move change is consumed so ancestors do not handle
 * the drag. While the pointer is down the stroke is refitted on each move and
 * reported as the live curve; on release the final fit is committed if one was
 * produced. Runs until the pointer lifts.
 *
 * [strip] is the stroke's alpha channel and [settle] the settle progress of
 * the transition after the stroke.
 */
internal suspend fun AwaitPointerEventScope.strokeGesture(
    stroke: SnapshotStateList<Offset>,
    scope: CoroutineScope,
    fitNowState: State<(List<Pair<Float, Float>>) -> List<Double>?>,
    commitNowState: State<(List<Double>) -> Unit>,
    onObservingChange: (Boolean) -> Unit,
    onLiveCurveChange: (List<Double>?) -> Unit,
    strip: Animatable<Float, AnimationVector1D>,
    settle: Animatable<Float, AnimationVector1D>,
) {
    val down = awaitFirstDown()
    down.consume()
    // Drop points left from the previous stroke so the fit sees only this gesture.
    stroke.clear()
    stroke.add(down.position)
    onObservingChange(true)
    // Clear any curve left over from a previous stroke before the first move reports a new one.
    onLiveCurveChange(null)
    // Show the stroke at full alpha and restart the settle progress from zero.
    scope.launch { strip.snapTo(1f) }
    scope.launch { settle.snapTo(0f) }
    while (true) {
        // An event with no changes ends the stroke the same as a release, so the cleanup below
        // still runs.
        val change = awaitPointerEvent().changes.firstOrNull() ?: break
        if (!change.pressed) break
        stroke.add(change.position)
        change.consume()
        // Each move refits every point collected so far, so the work grows with stroke length.
        onLiveCurveChange(fitNowState.value(stroke.map { it.x to it.y }))
    }
    onObservingChange(false)
    // Refit the whole stroke once more after release, since the last move's fit may not include
    // the final points; a null fit commits nothing.
    val curve = fitNowState.value(stroke.map { it.x to it.y })
    if (curve != null) commitNowState.value(curve)
    onLiveCurveChange(null)
    // Settle and fade the stroke out, whether or not a curve was committed.
    scope.launch { settle.animateTo(1f, tween(520, easing = FastOutSlowInEasing)) }
    scope.launch { strip.animateTo(0f, tween(700, delayMillis = 120)) }
}
