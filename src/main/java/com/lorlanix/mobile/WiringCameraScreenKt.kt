package com.lorlanix.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize
import com.lorlanix.livemonitor.WallProcessor
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDPortID
import java.util.UUID

private fun onViewSizeChanged(viewSize: MutableState<IntSize>, size: IntSize) {
    setViewSize(viewSize, size)
}

private fun onZoomRangeChanged(
    zoomMin: MutableState<Float>,
    zoomMax: MutableState<Float>,
    lo: Float,
    hi: Float
) {
    setZoomMin(zoomMin, lo)
    setZoomMax(zoomMax, hi)
}

// Each corner handle: a translucent shadow, a ring (highlighted while dragged) and a center dot.
private fun DrawScope.drawMarkers(c: List<Offset>, dragIdx: MutableState<Int>) {
    c.forEachIndexed { i: Int, p: Offset ->
        drawCircle(
            color = Color.Black.copy(alpha = 0.35f),
            radius = 26f,
            center = p
        )
        // Drawn over the shadow: the 5f stroke centered on radius 22 reaches 24.5, leaving 1.5 of
        // the 26 shadow visible as an outline.
        drawCircle(
            color = (if (i == dragIndex(dragIdx))
            Color(0xFFFFD54FL)
        else
            Color.White),
            radius = 22f,
            center = p,
            style = Stroke(width = 5f)
        )
        drawCircle(Color.White, radius = 5f, center = p)
    }
}

// Switches to the chosen wall and clears the current detection state.
private fun onScreenSelected(
    w: ScreenWall,
    wallId: MutableState<UUID>,
    pickedByUser: MutableState<Boolean>,
    corners: MutableState<List<Offset>?>,
    lastMarkers: MutableState<Map<ArCorner, Offset>>,
    tapped: MutableState<PanelCoord?>,
    menu: MutableState<Boolean>
) {
    setWallId(wallId, w.id)
    setPickedByUser(pickedByUser, true)
    // Detection results from the previous wall are dropped so they are never applied to the newly
    // selected one.
    setCorners(corners, null)
    setLastMarkers(lastMarkers, emptyMap())
    setTapped(tapped, null)
    setMenuOpen(menu, false)
}

@Composable
private fun ScreenNameText(w: ScreenWall) {
    val name: String = w.name
    // Blank or whitespace-only names fall back to "Screen", so an item never shows empty text.
    androidx.compose.material3.Text(text = (name.ifBlank { "Screen" }))
}

@Composable
private fun ColumnScope.ScreenMenuItems(
    screens: List<ScreenWall>,
    wallId: MutableState<UUID>,
    pickedByUser: MutableState<Boolean>,
    corners: MutableState<List<Offset>?>,
    lastMarkers: MutableState<Map<ArCorner, Offset>>,
    tapped: MutableState<PanelCoord?>,
    menu: MutableState<Boolean>
) {
    screens.forEach { w: ScreenWall ->
        val onClick: () -> Unit = remember(w) { { -> onScreenSelected(w, wallId, pickedByUser, corners, lastMarkers, tapped, menu) } }
        androidx.compose.material3.DropdownMenuItem(
            text = {
                ScreenNameText(w)
            },
            onClick = onClick
        )
    }
}

private fun getMenuOpen(menu: MutableState<Boolean>): Boolean {
    return menu.value
}


private fun setMenuOpen(menu: MutableState<Boolean>, z: Boolean) {
    menu.value = z
}


private fun sectionOrder(it: XDPortID): Comparable<*> {
    // Sorting by ordinal means reordering the enum constants changes the display order.
    return it.xdSection.ordinal
}

private fun portNumberOrder(it: XDPortID): Comparable<*> {
    return it.portNumber
}

private fun shortLabelOf(it: XDPortID): CharSequence {
    return it.shortLabel
}

private fun ipOf(it: WallProcessor): CharSequence {
    return it.ip
}
