/*
 * Checks Homography.fit, which solves a perspective map from four point pairs, together with map
 * and inverse. A 2 × 2 square is sent onto a trapezoid and back, and three pairs are rejected.
 */
package com.lorlanix.routing

import androidx.compose.ui.geometry.Offset
import com.lorlanix.ui.arwiring.Homography
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class HomographyTest {

    /**
     * Both coordinates are compared within 1e-3, because the fitted matrix is solved in floating
     * point and is not exact.
     */
    private fun assertNear(expected: Offset, actual: Offset) {
        assertEquals(expected.x, actual.x, 1e-3f)
        assertEquals(expected.y, actual.y, 1e-3f)
    }

    @Test
    fun fitMapsASquareOntoATrapezoidAndInverseMapsBack() {
        val src = listOf(Offset(0f, 0f), Offset(2f, 0f), Offset(2f, 2f), Offset(0f, 2f))
        val dst = listOf(Offset(0f, 0f), Offset(4f, 0f), Offset(3f, 2f), Offset(1f, 2f))
        val hm = assertNotNull(Homography.fit(src, dst))
        src.zip(dst).forEach { (s, d) -> assertNear(d, hm.map(s)) }
        // With u = x/2, v = y/2 the map is ((4u + 2v) / (v + 1), 4v / (v + 1)), so the centre goes
        // to (2, 4/3).
        assertNear(Offset(2f, 4f / 3f), hm.map(Offset(1f, 1f)))
        assertNear(Offset(1f, 1f), assertNotNull(hm.inverse()).map(Offset(2f, 4f / 3f)))
    }

    @Test
    fun threePointsAreTooFewForAPerspectiveFit() {
        val pts = listOf(Offset(0f, 0f), Offset(1f, 0f), Offset(0f, 1f))
        // Three point pairs do not fix a perspective map, so fit returns null.
        assertNull(Homography.fit(pts, pts))
    }
}
