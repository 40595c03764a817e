/*
 * Renders the captured graphics layer to a bitmap, saves it to photos under saveName, and stores
 * the save result in saved.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.layer.GraphicsLayer
import com.lorlanix.platform.saveImageToPhotos

suspend fun captureGridPreview(captureLayer: GraphicsLayer, saveName: String, saved: MutableState<Boolean>) {
    val bitmap = captureLayer.toImageBitmap()
    val ok = saveImageToPhotos(bitmap, saveName)
    saved.value = ok
}
