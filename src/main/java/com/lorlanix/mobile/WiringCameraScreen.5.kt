package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.lorlanix.models.ScreenWall
import com.lorlanix.platform.currentEpochMillis
import com.lorlanix.ui.arwiring.ArCorner
import com.lorlanix.ui.arwiring.CameraCode
import com.lorlanix.ui.arwiring.arFitFromCodes
import com.lorlanix.ui.arwiring.arMarkerPayload
import com.lorlanix.ui.arwiring.arWallKey
import com.lorlanix.ui.arwiring.arWallSize
import com.lorlanix.ui.arwiring.parseArMarker
import java.util.UUID

// Handles the codes read from one camera frame: matches the markers to a wall, fits the wall
// outline to them and updates the smoothed corners.
private fun onCodes(
    screens: List<ScreenWall>,
    modeState: MutableState<AlignMode>,
    pickedByUserState: MutableState<Boolean>,
    wallIdState: MutableState<UUID>,
    cornersState: MutableState<List<Offset>?>,
    lastMarkersState: MutableState<Map<ArCorner, Offset>>,
    markerCountState: MutableState<Int>,
    lastLockMsState: MutableState<Long>,
    codes: List<com.lorlanix.ui.arwiring.CameraCode>,
) {
    val mode by modeState
    val pickedByUser by pickedByUserState
    var wallId by wallIdState
    var corners by cornersState
    var lastMarkers by lastMarkersState
    var markerCount by markerCountState
    var lastLockMs by lastLockMsState

    if (mode != AlignMode.MARKERS) return
    if (codes.isEmpty()) {
        return
    }
    // Codes on a different wall mean a different set-piece is in view: follow the wall
    // with the most matching codes. A manual pick pauses the auto-follow.
    if (!pickedByUser) {
        val seen = codes.mapNotNull { parseArMarker(it.text)?.wallKey }
        val majority = screens.maxByOrNull { w -> seen.count { it == arWallKey(w) } }
        // maxByOrNull still returns the first wall when no code matches any wall, so this check
        // keeps the current wall in that case.
        majority?.takeIf { m -> seen.any { it == arWallKey(m) } }?.let { m ->
            if (m.id != wallId) {
                wallId = m.id
                // Clear the smoothed corners and the stored markers so neither the easing nor the
                // fill mixes points from two walls.
                corners = null
                lastMarkers = emptyMap()
            }
        }
    }
    val wall = screens.firstOrNull { it.id == wallId } ?: return
    val size = arWallSize(wall)
    val key = arWallKey(wall)
    val fresh = codes.mapNotNull { c ->
        val m = parseArMarker(c.text) ?: return@mapNotNull null
        if (m.wallKey != key) return@mapNotNull null
        m.corner to c.center
    }.toMap()
    // Temporal fill: three corners seen this frame and all four known from before ->
    // carry the missing corner over by the average drift of the three seen ones.
    val seen = fresh
    val merged = if (seen.size == 3 && lastMarkers.size == 4) {
        // Since lastMarkers holds all four corners, every seen corner has a previous point. Drifts
        // of (2,0), (4,0) and (6,0) give a shift of (4,0).
        val deltas = seen.keys.mapNotNull { c -> lastMarkers[c]?.let { prev -> seen[c]!! - prev } }
        val shift = deltas.fold(Offset.Zero) { acc, d -> acc + d } / deltas.size.toFloat()
        val carried = lastMarkers.filterKeys { it !in seen }.mapValues { it.value + shift }
        seen + carried
    } else {
        seen
    }
    // Only complete sets are stored, so the fill above always has four earlier points.
    if (merged.size == 4) lastMarkers = merged
    val sources = merged.map { (corner, center) ->
        com.lorlanix.ui.arwiring.CameraCode(arMarkerPayload(wall, corner), center)
    }
    // Without a fit, the corners and the lock time keep their last values.
    val frame = arFitFromCodes(wall, sources) ?: return
    val w = size.width
    val h = size.height
    val target = listOf(
        Offset(0f, 0f), Offset(w, 0f), Offset(w, h), Offset(0f, h),
    ).map { frame.map(it) }
    // Move each corner 45% of the way toward the new fit instead of jumping to it.
    val prev = corners
    corners = if (prev != null && prev.size == 4) {
        // A corner at x=100 with a target of 200 moves to 145.
        prev.zip(target) { p, t -> p + (t - p) * 0.45f }
    } else {
        target
    }
    // This counts only corners seen this frame, not the carried one.
    markerCount = seen.size
    lastLockMs = currentEpochMillis()
}
