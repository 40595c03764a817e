@file:JvmName("LengthDisplayKt")

package com.lorlanix.ui

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.lorlanix.models.ScreenWall

/**
 * Physical wall size in [units]: panel count × panel size. Projector areas
 * and empty walls fall back to their own dimensions text.
 */
fun ScreenWall.dimensions(units: LengthDisplay): String =
    if (isProjector || isEmpty) dimensions(units == LengthDisplay.METERS)
    else units.formatSize(widthPanels * panelWidthMM, heightPanels * panelHeightMM)

/**
 * One tap on anything this returns cycles the unit view; hovering shows a
 * hand pointer.
 */
fun Modifier.cyclesLengthUnits(useMetric: Boolean): Modifier =
    pointerHoverIcon(PointerIcon.Hand).clickable { LengthDisplay.cycle(useMetric) }
