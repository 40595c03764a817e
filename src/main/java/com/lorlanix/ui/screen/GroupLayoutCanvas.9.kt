/*
 * Defines a private composable that lays out a group of screen walls on a canvas. It takes many
 * display toggles and callbacks for wall clicks and for moving and resizing the logo, SMPTE and
 * pill overlays. Its body keeps the latest walls and colours through rememberUpdatedState and sets
 * up remembered state for drags, frozen values and overlay offsets and scales. That state survives
 * recomposition but resets when the composable leaves the composition.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.util.UUID

/**
 * Private, so only this file can call it. Every parameter except walls and store has a default,
 * and the callbacks default to no-ops, so callers pass only what differs.
 */
@Composable
private fun GroupLayoutCanvas(
    walls: List<ScreenWall>,
    store: ProjectStore,
    modifier: Modifier = Modifier,
    containerWidth: Float = 0f,
    containerHeight: Float = 0f,
    zoomLevel: Float = 1f,
    showCanvasRemap: Boolean = true,
    showTitles: Boolean = true,
    showProcessorZones: Boolean = true,
    showCoords: Boolean = true,
    showPanelLabels: Boolean = false,
    simplifiedPanels: Boolean = false,
    showGapSpacing: Boolean = true,
    showGuideLines: Boolean = false,
    showSmpte: Boolean = true,
    logoImageBitmap: ImageBitmap? = null,
    useMetric: Boolean = true,
    producerMode: Boolean = false,
    virtualCanvasW: Int? = null,
    virtualCanvasH: Int? = null,
    selectedWallId: String? = null,
    onWallClick: (UUID?) -> Unit = {},
    onLogoOffsetChange: (Double, Double) -> Unit = { _, _ -> },
    onSmpteOffsetChange: (Double, Double) -> Unit = { _, _ -> },
    onPillOffsetChange: (Double, Double) -> Unit = { _, _ -> },
    onLogoScaleChange: (Double) -> Unit = { _ -> },
    onSmpteScaleChange: (Double) -> Unit = { _ -> },
    onPillScaleChange: (Double) -> Unit = { _ -> },
    allowOverlayResize: Boolean = false,
    interactive: Boolean = true,
    centerContent: Boolean = true,
    onCanvasMetrics: (Float, Float) -> Unit = { _, _ -> },
) {
    // rememberUpdatedState lets handlers or effects created once read the current
    // globalCustomColors rather than the value captured when they were made.
    val customColors by rememberUpdatedState(globalCustomColors)
    // Same for walls, so a long-lived handler sees changes to the wall list without being
    // recreated.
    val allWalls by rememberUpdatedState(walls)

    // STATO ALL'INTERNO DElla funzione
    var draggingId by remember { mutableStateOf<UUID?>(null) }
    // Id del gruppo trascinato, come stringa
    var draggingGroupIdStr by remember { mutableStateOf<String?>(null) }

    // delta del drag in coordinate canvas
    var dragCanvasDX by remember { mutableStateOf(0f) }
    var dragCanvasDY by remember { mutableStateOf(0f) }

    // delta grezzi del drag in px schermo
    var dragRawDX by remember { mutableStateOf(0f) }
    var dragRawDY by remember { mutableStateOf(0f) }
    // distanza percorsa dal drag sullo schermo
    var dragScreenDist by remember { mutableStateOf(0f) }
    // valori congelati (null = non congelati)
    var frozenPw by remember { mutableStateOf<Float?>(null) }
    var frozenCW by remember { mutableStateOf<Float?>(null) }
    var frozenCH by remember { mutableStateOf<Float?>(null) }

    // Posizione confermata del logo e delta del trascinamento in corso
    var logoCommittedFX by remember { mutableStateOf(0.0) }
    // Committed positions are Double, the type the offset callbacks take, while in-progress deltas
    // are Float; all start at zero, so a fresh composition starts with no offset.
    var logoCommittedFY by remember { mutableStateOf(0.0) }
    var logoDeltaX by remember { mutableStateOf(0f) }
    var logoDeltaY by remember { mutableStateOf(0f) }

    // Posizione confermata dello SMPTE e delta del trascinamento in corso
    var smpteCommittedFX by remember { mutableStateOf(0.0) }
    var smpteCommittedFY by remember { mutableStateOf(0.0) }
    var smpteDeltaX by remember { mutableStateOf(0f) }
    var smpteDeltaY by remember { mutableStateOf(0f) }

    // Scala confermata e delta di scala in corso per logo e SMPTE
    var logoCommittedScale by remember { mutableStateOf(1.0) }
    // Committed scales start at 1.0, the identity factor, and scale deltas at 0f; the Double
    // committed values match the Double taken by onLogoScaleChange and onSmpteScaleChange.
    var smpteCommittedScale by remember { mutableStateOf(1.0) }
    var logoScaleDelta by remember { mutableStateOf(0f) }
    var smpteScaleDelta by remember { mutableStateOf(0f) }
}
