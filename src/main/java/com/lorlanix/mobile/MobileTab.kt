/*
 * Lists the mobile app's tabs, each pairing its shown label with a Material icon; entries and
 * ordinals follow declaration order.
 */
package com.lorlanix.mobile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class MobileTab(val label: String, val icon: ImageVector) {
    SCREENS("Screens", Icons.Filled.GridView),
    GEAR("Gear", Icons.AutoMirrored.Filled.List),
    SUMMARY("Summary", Icons.Filled.Summarize),
    /**
     * The label shown here is "Live", not the constant's name.
     */
    MONITOR("Live", Icons.Filled.Podcasts),
}
