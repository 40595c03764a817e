/*
 * A composition local holding the active tour popover host, null by default.
 */
package com.lorlanix.ui

import androidx.compose.runtime.compositionLocalOf

val LocalTourPopover = compositionLocalOf<TourPopoverHost?> { null }
