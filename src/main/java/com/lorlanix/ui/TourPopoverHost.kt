/*
 * Carries, for one tour step, which popover should open, the card content to show inside it and a
 * callback for reporting whether it appeared. The companion constants are the popover ids that
 * openPopover is compared against.
 */
package com.lorlanix.ui

import androidx.compose.runtime.Composable

/** Where the tour drops its popovers (Edit tools panel, Develop curve panel). Provided through
 *  [LocalTourPopover]; null when no host is provided. */
class TourPopoverHost(
    /** id of the popover the current step wants open — [EDIT_TILES] or [CURVE]; null for none. */
    val openPopover: String?,
    /** Identifies the tour step this host belongs to. */
    val stepKey: Int,
    /** The controlling step's own card body, shown inside the popover. */
    val card: @Composable () -> Unit,
    /** Called with whether the popover is shown. */
    val reportShown: (Boolean) -> Unit,
) {
    companion object {
        /** Popover ids. */
        const val EDIT_TILES = "edit-tiles"
        const val CURVE = "curve"
    }
}
