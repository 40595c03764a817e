package com.lorlanix.ui.arwiring

import androidx.compose.ui.geometry.Offset

/** A camera code: its text and where its center lies. */
data class CameraCode(val text: String, val center: Offset)
