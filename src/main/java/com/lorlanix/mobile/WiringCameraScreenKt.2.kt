package com.lorlanix.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.arwiring.ArCorner
import java.util.UUID
import kotlin.math.min

/**
 * These helpers only read or write the state's value. Reads made during composition are tracked,
 * so writing through a setter recomposes those readers.
 */
private fun getDragIdx(dragIdxState: MutableState<Int>): Int = dragIdxState.value

private fun setDragIdx(dragIdxState: MutableState<Int>, value: Int) {
    dragIdxState.value = value
}

private fun getAllWalls(allWallsState: State<List<ScreenWall>>): List<ScreenWall> = allWallsState.value

private fun getConfigs(configsState: State<List<ProcessorConfig>>): List<ProcessorConfig> = configsState.value

private fun getWallId(wallIdState: MutableState<UUID?>): UUID? = wallIdState.value

private fun setWallId(wallIdState: MutableState<UUID?>, value: UUID?) {
    wallIdState.value = value
}

private fun getPickedByUser(pickedByUserState: MutableState<Boolean>): Boolean = pickedByUserState.value

private fun setPickedByUser(pickedByUserState: MutableState<Boolean>, value: Boolean) {
    pickedByUserState.value = value
}

private fun getMode(modeState: MutableState<AlignMode>): AlignMode = modeState.value

private fun setMode(modeState: MutableState<AlignMode>, value: AlignMode) {
    modeState.value = value
}

private fun getViewSize(viewSizeState: MutableState<IntSize>): IntSize = viewSizeState.value

private fun setViewSize(viewSizeState: MutableState<IntSize>, value: IntSize) {
    viewSizeState.value = value
}

private fun getCorners(cornersState: MutableState<List<Offset>>): List<Offset> = cornersState.value

private fun setCorners(cornersState: MutableState<List<Offset>>, value: List<Offset>) {
    cornersState.value = value
}

private fun getMarkerCount(markerCountState: MutableState<Int>): Int = markerCountState.value

private fun setMarkerCount(markerCountState: MutableState<Int>, value: Int) {
    markerCountState.value = value
}

private fun getLastMarkers(lastMarkersState: MutableState<Map<ArCorner, Offset>>): Map<ArCorner, Offset> =
    lastMarkersState.value

private fun setLastMarkers(lastMarkersState: MutableState<Map<ArCorner, Offset>>, value: Map<ArCorner, Offset>) {
    lastMarkersState.value = value
}

private fun getLastLockMs(lastLockMsState: MutableState<Long>): Long = lastLockMsState.value

private fun setLastLockMs(lastLockMsState: MutableState<Long>, value: Long) {
    lastLockMsState.value = value
}

private fun getNowMs(nowMsState: MutableState<Long>): Long = nowMsState.value

private fun setNowMs(nowMsState: MutableState<Long>, value: Long) {
    nowMsState.value = value
}

private fun getTapped(tappedState: MutableState<PanelCoord?>): PanelCoord? = tappedState.value

private fun setTapped(tappedState: MutableState<PanelCoord?>, value: PanelCoord?) {
    tappedState.value = value
}

/**
 * Unlike its neighbours this is internal, so other files in the module can read the zoom.
 */
internal fun getZoom(zoomState: MutableState<Float>): Float = zoomState.value

private fun setZoom(zoomState: MutableState<Float>, value: Float) {
    zoomState.value = value
}

private fun getZoomMin(zoomMinState: MutableState<Float>): Float = zoomMinState.value

private fun setZoomMin(zoomMinState: MutableState<Float>, value: Float) {
    zoomMinState.value = value
}

private fun getZoomMax(zoomMaxState: MutableState<Float>): Float = zoomMaxState.value

private fun setZoomMax(zoomMaxState: MutableState<Float>, value: Float) {
    zoomMaxState.value = value
}

private fun getLive(liveState: MutableState<Boolean>): Boolean = liveState.value

private fun setLive(liveState: MutableState<Boolean>, value: Boolean) {
    liveState.value = value
}

private fun getProcLive(procLiveState: MutableState<List<ProcLive>>): List<ProcLive> = procLiveState.value

private fun setProcLive(procLiveState: MutableState<List<ProcLive>>, value: List<ProcLive>) {
    procLiveState.value = value
}

// Fits a rectangle with the wall's aspect ratio into 80% of the view width / 60% of the
// view height, centred, and returns its corners clockwise from top-left.
private fun defaultCorners(size: Size?, viewSizeState: MutableState<IntSize>): List<Offset>? {
    // With no wall size there is no aspect ratio to fit, so the caller gets no default.
    if (size == null) return null
    // A zero width means the view has not been measured yet. With no early return, the scale would
    // be 0 and all four corners would sit at the origin.
    if (getViewSize(viewSizeState).width == 0) return null
    val vw = getViewSize(viewSizeState).width.toFloat()
    val vh = getViewSize(viewSizeState).height.toFloat()
    // The smaller of the two factors decides, so the wall fits both bounds and keeps its aspect
    // ratio. Example: a 1000×2000 view and a 16×9 wall give min(800/16, 1200/9) = min(50, 133.3) =
    // 50, so the rectangle is 800×450.
    val scale = min(vw * 0.8f / size.width, vh * 0.6f / size.height)
    val w = size.width * scale
    val h = size.height * scale
    // Half the leftover space on each side centres it; the example above gives x = 100, y = 775.
    val x = (vw - w) / 2
    val y = (vh - h) / 2
    return listOf(
        Offset(x, y),
        Offset(x + w, y),
        Offset(x + w, y + h),
        Offset(x, y + h),
    )
}
