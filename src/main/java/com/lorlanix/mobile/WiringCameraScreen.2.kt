package com.lorlanix.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.round

private fun zoomLabel(z: Float): String {
    // One decimal max, drop a trailing ".0" so nice ratios read e.g. "2×", "0.5×".
    val v = round(z * 10f) / 10f
    // For example, 2.04 rounds to 2.0 and gives "2×", while 0.46 gives "0.5×".
    val s = if (v % 1f == 0f) "${v.toInt()}" else "$v"
    return "$s×"
}

/** Rotates the measured layout by [deg] degrees. */
private fun Modifier.rotateLayout(deg: Int): Modifier =
    layout { m, c ->
        val tiny = Constraints()
        // Measures with unbounded constraints and ignores the incoming ones. The reported size is
        // the unrotated child size.
        val p = m.measure(tiny)
        layout(p.width, p.height) {
            // Rotation is applied in the draw layer only, so it never changes measured bounds or
            // placement.
            p.placeWithLayer(0, 0) {
                rotationZ = deg.toFloat()
                transformOrigin = TransformOrigin.Center
            }
        }
    }

@Composable
private fun Pill(text: String, selected: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        color = if (selected) Color.Black else Color.White,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) Color.White else Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** ISO / shutter · slowest shutter that still resolves in a burst of this many shots. */
internal fun burstSlowestShutterNs(burstFrames: Int, handheld: Boolean): Long =
    (7_000_000_000L / burstFrames.coerceAtLeast(1)) * if (handheld) 1L else 2L

/** A shutter longer than one frame that still fits the burst budget. */
internal fun isMultiFrameLon(lonNs: Long, burstFrames: Int, handheld: Boolean): Boolean {
    // Duration of one preview frame in nanoseconds. For example, at 30 fps this is 33_333_333.
    // Kept at least 1 so it stays positive.
    val singleFrame = (1_000_000_000L / CAMERA_PREVIEW_TARGET_FPS).coerceAtLeast(1L)
    // The lower bound is strict and the upper bound inclusive. For example, 10 handheld frames
    // allow up to 700_000_000 ns.
    return lonNs > singleFrame && lonNs <= burstSlowestShutterNs(burstFrames, handheld)
}

/** ISO discrete stops — denser than ×2 doublings. */
internal val CameraUiState.isoLadder: List<Int> get() = listOf(75, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800)
