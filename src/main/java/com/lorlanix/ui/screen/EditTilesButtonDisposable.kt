/*
 * Disposal result that calls reportShown(false) on the tour host, doing nothing when there is no
 * host.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.lorlanix.ui.TourPopoverHost

class EditTilesButtonDisposable(private val tourHost: TourPopoverHost?) : DisposableEffectResult {
    override fun dispose() {
        tourHost?.reportShown(false)
    }
}
