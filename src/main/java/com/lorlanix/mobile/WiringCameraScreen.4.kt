package com.lorlanix.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.lorlanix.models.ScreenWall

// Row of controls placed in the FlowRow: close, wall menu, live toggle, zoom and alignment modes.
@Composable
private fun FlowRowScope.WiringControls(
    onClose: () -> Unit,
    size: Size,
    wall: ScreenWall?,
    screens: List<ScreenWall>,
    wallId: MutableState<String?>,
    pickedByUser: MutableState<Boolean>,
    corners: MutableState<List<Offset>?>,
    lastMarkers: MutableState<List<Offset?>>,
    tapped: MutableState<Offset?>,
    live: MutableState<Boolean>,
    zoom: MutableState<Float>,
    zoomMin: MutableState<Float>,
    zoomMax: MutableState<Float>,
    viewSize: MutableState<IntSize>,
    alignMode: MutableState<AlignMode>,
) {
    Pill("✕  Close", onClick = onClose)
    // ── Wall picker ──
    val menuOpen = remember { mutableStateOf(false) }
    // The Box anchors the DropdownMenu so it opens at the pill.
    Box(contentAlignment = Alignment.TopStart) {
        // A missing or blank wall name falls back to the prompt text.
        val name = wall?.name?.takeIf { it.isNotBlank() } ?: "Pick a screen"
        Pill("$name  ▾", onClick = { menuOpen.value = true })
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            screens.forEach { option ->
                val selected = option.id == wallId.value
                // Choosing any wall, even the one already selected, discards the corners, markers
                // and tap so no alignment state carries over, and records the choice as the user's
                // own.
                DropdownMenuItem(
                    text = { Text((if (selected) "✓ " else "   ") + option.name) },
                    onClick = {
                        wallId.value = option.id
                        pickedByUser.value = true
                        corners.value = null
                        lastMarkers.value = emptyList()
                        tapped.value = null
                        menuOpen.value = false
                    },
                )
            }
        }
    }

    // ── Live preview toggle
    Pill(if (live.value) "● Live" else "Live off", selected = live.value) { live.value = !live.value }

    // ── Digital zoom — only offered when the lens reports a range; tapping resets to 1×.
    if (zoomMax.value > zoomMin.value) {
        Pill(zoomLabel(zoom.value)) { applyZoom(zoomMin, zoomMax, zoom, corners, alignMode, viewSize, 1f) }
    }

    // ── Alignment mode ──────────────────────────────────────────────────────
    Pill("Markers", selected = alignMode.value == AlignMode.MARKERS) {
        alignMode.value = AlignMode.MARKERS
    }
    Pill("Corners", selected = alignMode.value == AlignMode.MANUAL) {
        alignMode.value = AlignMode.MANUAL
        // Default corners are seeded only when none exist, so placed corners survive a round trip
        // through Markers mode. After a wall change they were cleared and get reseeded here.
        if (corners.value == null) corners.value = defaultCorners(size, viewSize)
    }
}
