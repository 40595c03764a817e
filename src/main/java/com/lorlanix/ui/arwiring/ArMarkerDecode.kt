package com.lorlanix.ui.arwiring

import androidx.compose.ui.geometry.Offset
import com.lorlanix.models.ScreenWall
import java.util.UUID

/** Corner markers of one wall ([wallKey]) read from a camera frame: corner → code centre. */
class ArMarkerCorners(val wallKey: String, corners: Map<ArCorner, Offset>) : Map<ArCorner, Offset> by corners

/** A wall's outline solved from its markers, in [Homography.fromCorners] order (TL, TR, BR, BL). */
class ArSolvedCorners(val wallKey: String, corners: List<Offset>) : List<Offset> by corners

/** The markers in [codes] of the wall seen most often; codes that are not markers are dropped. */
fun decodeArMarkers(codes: List<CameraCode>): ArMarkerCorners {
    val found = codes.mapNotNull { c -> parseArMarker(c.text)?.let { it to c.center } }
    val key = found.groupingBy { it.first.wallKey }.eachCount().maxByOrNull { it.value }?.key ?: ""
    return ArMarkerCorners(key, found.filter { it.first.wallKey == key }.associate { it.first.corner to it.second })
}

/** The outline with each marker centre standing for its corner. With three corners the fourth
 *  completes the parallelogram (an affine fit); null with fewer than three. */
fun solveArMarkerCorners(markers: ArMarkerCorners): ArSolvedCorners? {
    if (markers.size < 3) return null
    val tl = markers[ArCorner.TL]; val tr = markers[ArCorner.TR]
    val br = markers[ArCorner.BR]; val bl = markers[ArCorner.BL]
    val corners = listOf(
        tl ?: (tr!! + bl!! - br!!),
        tr ?: (tl!! + br!! - bl!!),
        br ?: (tr!! + bl!! - tl!!),
        bl ?: (tl!! + br!! - tr!!),
    )
    return ArSolvedCorners(markers.wallKey, corners)
}

/** The screen the solved markers were printed for, or null when none of [screens] matches. */
fun arScreenIdAt(solved: ArSolvedCorners, screens: List<ScreenWall>): UUID? =
    screens.firstOrNull { arWallKey(it) == solved.wallKey }?.id
