/*
 * Pairs a panel coordinate with absolute column and row indices; toString labels it AbsPanel.
 */
package com.lorlanix.routing

import com.lorlanix.models.PanelCoord

internal data class RoutedPanelsAbsPanel(val absCol: Int, val absRow: Int, val coord: PanelCoord) {
    override fun toString(): String = "AbsPanel(absCol=$absCol, absRow=$absRow, coord=$coord)"
}
