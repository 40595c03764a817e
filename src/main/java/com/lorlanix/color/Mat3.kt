package com.lorlanix.color

import kotlin.math.abs

/**
 * A 3×3 matrix given by its [rows]. Entries are not checked, so a matrix built from a
 * division by zero holds infinities or NaN until [inverse] turns it away.
 */
data class Mat3(val rows: List<List<Double>>) {

    operator fun times(o: Mat3): Mat3 =
        Mat3(List(3) { r -> List(3) { c -> (0 until 3).sumOf { k -> rows[r][k] * o.rows[k][c] } } })

    operator fun times(v: XYZ): XYZ {
        val (x, y, z) = apply(v.x, v.y, v.z)
        return XYZ(x, y, z)
    }

    /** The matrix applied to the column vector (r, g, b). */
    fun apply(r: Double, g: Double, b: Double): Triple<Double, Double, Double> = Triple(
        rows[0][0] * r + rows[0][1] * g + rows[0][2] * b,
        rows[1][0] * r + rows[1][1] * g + rows[1][2] * b,
        rows[2][0] * r + rows[2][1] * g + rows[2][2] * b,
    )

    /**
     * Adjugate over determinant. Null when the matrix is singular (its determinant is
     * negligible against the size of its entries) or holds a non-finite entry.
     */
    fun inverse(): Mat3? {
        val (a, b, c) = rows[0]
        val (d, e, f) = rows[1]
        val (g, h, i) = rows[2]
        val det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g)
        val scale = rows.maxOf { row -> row.maxOf { abs(it) } }
        if (!det.isFinite() || !scale.isFinite() || abs(det) <= 1e-12 * scale * scale * scale) return null
        return Mat3(
            listOf(
                listOf((e * i - f * h) / det, (c * h - b * i) / det, (b * f - c * e) / det),
                listOf((f * g - d * i) / det, (a * i - c * g) / det, (c * d - a * f) / det),
                listOf((d * h - e * g) / det, (b * g - a * h) / det, (a * e - b * d) / det),
            )
        )
    }
}
