// Desktop stand-in for the camera feed: there is no camera here, so it shows nothing and never
// reports any codes (the wiring camera's corner markers can't be read on desktop).
package com.lorlanix.ui.arwiring

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Always false here; the setter is private so callers cannot turn it on.
 */
var wiringCameraSupported: Boolean = false
    private set

/**
 * No camera is used, so access is never denied.
 */
fun cameraAccessDenied(): Boolean = false

@Composable
fun CameraCodeFeed(
    modifier: Modifier,
    onCodes: (List<CameraCode>) -> Unit,
    zoom: Float = 1f,
    onZoomRange: ((min: Float, max: Float) -> Unit)? = { _, _ -> }
) = Unit

/** Desktop has no live camera preview, so no upright rotation to apply. */
@Composable
fun rememberUprightRotation(): Int = 0
