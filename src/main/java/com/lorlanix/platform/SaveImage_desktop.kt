/*
 * Converts a Compose bitmap to an AWT image and writes it as a PNG into the home Pictures folder,
 * returning false on any failure.
 */
package com.lorlanix.platform

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import java.io.File
import javax.imageio.ImageIO

/** Best-effort: writes the PNG to ~/Pictures. */
suspend fun saveImageToPhotos(image: ImageBitmap, suggestedName: String): Boolean {
    return try {
        val dir = File(System.getProperty("user.home"), "Pictures")
        dir.mkdirs()
        // ImageIO.write's result is returned, which is false when no PNG writer is found.
        ImageIO.write(image.toAwtImage(), "png", File(dir, "$suggestedName.png"))
    } catch (_: Throwable) {
        false
    }
}
