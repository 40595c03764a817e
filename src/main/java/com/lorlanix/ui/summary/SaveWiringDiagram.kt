package com.lorlanix.ui.summary

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.lorlanix.platform.saveImageToPhotos

internal suspend fun saveWiringDiagram(
    captureLayer: GraphicsLayer,
    savedFlash: MutableState<Boolean>,
) {
    // Capture the layer, save it, then flag whether the save succeeded.
    val bitmap = captureLayer.toImageBitmap()
    val saved = saveImageToPhotos(bitmap, "LorlaNix Wiring")
    // A failed save sets the flag to false, so a true value left by an earlier save does not stay
    // shown.
    savedFlash.value = saved
}
