package com.lorlanix.routing

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CurveSketchFitTest {

    private val detents = listOf(-15.0, -7.5, 0.0, 7.5, 15.0)

    @Test
    fun aDrawnArcOfSixtyDegreesGivesEqualTurnsAtEverySeam() {
        // Arc of radius 100 from 240° to 300° (screen y down): the heading turns 60° over the
        // four equal segments of three seams, i.e. 15° per seam.
        val stroke = (240..300).map { d ->
            val a = d * PI / 180.0
            Pair((100 + 100 * cos(a)).toFloat(), (200 + 100 * sin(a)).toFloat())
        }
        assertEquals(listOf(15.0, 15.0, 15.0), CurveSketchFit.fit(stroke, 3, false, detents, 500.0))
    }

    @Test
    fun aTapIsNotASketch() {
        assertNull(CurveSketchFit.fit(listOf(0f to 0f, 3f to 1f), 3, false, detents, 500.0))
    }
}
