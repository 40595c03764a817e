package com.lorlanix.ui.arwiring

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Matrix
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * A perspective (8-DOF) transform between two 2-D point sets, stored as a row-major 3x3 matrix [h].
 *
 * Two fit modes are available:
 *  - **Affine** ([affine], first 3 points): the exact 6-DOF fit. Handles translation / zoom /
 *    rotation / shear, but no perspective.
 *  - **Homography** ([fit], ≥ 4 points): normalised DLT solved by Gaussian elimination; with more
 *    than four points the system is over-determined and solved in the least-squares sense.
 *
 * [map] transforms a single point; [toMatrix] gives the equivalent Compose [Matrix].
 */
class Homography(val h: DoubleArray) {

    /** Maps a point through the projective transform. */
    fun map(p: Offset): Offset {
        // Points on the line where w is zero map to infinite or NaN coordinates, so callers should
        // keep inputs off the horizon.
        val x = p.x.toDouble()
        val y = p.y.toDouble()
        val w = h[6] * x + h[7] * y + h[8]
        val xp = (h[0] * x + h[1] * y + h[2]) / w
        val yp = (h[3] * x + h[4] * y + h[5]) / w
        return Offset(xp.toFloat(), yp.toFloat())
    }

    /**
     * Builds a Compose [Matrix] equivalent to this transform, where input coordinates are first
     * divided by [unitScale].
     */
    fun toMatrix(unitScale: Float = 1f): Matrix {
        val invU = 1.0 / unitScale
        // Embed the 3x3 into the 4x4: x/y columns scaled by invU, translation and w in the last column.
        val m = Matrix()
        val v = m.values
        // Compose stores values column-major, so index 4 is row 0, column 1, and index 12 is the x
        // translation. Only the x and y input columns are divided by unitScale.
        v[0] = (h[0] * invU).toFloat(); v[4] = (h[1] * invU).toFloat(); v[12] = h[2].toFloat()
        v[1] = (h[3] * invU).toFloat(); v[5] = (h[4] * invU).toFloat(); v[13] = h[5].toFloat()
        // The bottom row (indices 3, 7, 15) carries the perspective terms, so Compose performs the
        // divide by w itself.
        v[3] = (h[6] * invU).toFloat(); v[7] = (h[7] * invU).toFloat(); v[15] = h[8].toFloat()
        // Without this, z would collapse to zero and the 4x4 would become singular.
        v[10] = 1f // z passes through untouched
        return m
    }

    /** Inverse transform (adjugate / determinant, rescaled so h9 = 1), or null if singular. */
    fun inverse(): Homography? {
        val a = h
        val det = a[0] * (a[4] * a[8] - a[5] * a[7]) - a[1] * (a[3] * a[8] - a[5] * a[6]) +
            a[2] * (a[3] * a[7] - a[4] * a[6])
        // Near-singular matrices are rejected rather than inverted, because dividing by a tiny
        // determinant would blow the entries up.
        if (abs(det) < 1e-12) return null
        val inv = doubleArrayOf(
            a[4] * a[8] - a[5] * a[7],
            -(a[1] * a[8] - a[2] * a[7]),
            a[1] * a[5] - a[2] * a[4],
            -(a[3] * a[8] - a[5] * a[6]),
            a[0] * a[8] - a[2] * a[6],
            -(a[0] * a[5] - a[2] * a[3]),
            a[3] * a[7] - a[4] * a[6],
            -(a[0] * a[7] - a[1] * a[6]),
            a[0] * a[4] - a[1] * a[3],
        ).map { it / det }.toDoubleArray()
        // Inverses are only defined up to scale, so this normalises them to the same h9 = 1
        // convention that fit uses.
        return Homography(inv.map { it / inv[8] }.toDoubleArray())
    }

    companion object {

        /**
         * Build the homography that maps [src] → [dst] using their first n shared points, or null
         * if there are fewer than four or the configuration is degenerate. Extra points make the
         * fit over-determined, so it settles on the least-squares transform.
         */
        fun fit(src: List<Offset>, dst: List<Offset>): Homography? {
            // Surplus points in the longer list are ignored, so pairs stay aligned by index.
            val n = minOf(src.size, dst.size)
            if (n < 4) return null
            return dlt(
                from = src.take(n),
                to = dst.take(n),
            )
        }

        /**
         * Exact 6-DOF affine fit from the first three correspondences. Each correspondence gives
         * two equations on (a, b, c, d, e, f); null with fewer than three points or if singular.
         */
        fun affine(src: List<Offset>, dst: List<Offset>): Homography? {
            if (src.size < 3 || dst.size < 3) return null
            // Build the 6x6 system A x = b.
            // Each correspondence (X, Y) -> (u, v) yields two equations:
            //   u = a*X + b*Y + c
            //   v = d*X + e*Y + f
            val rows = Array(6) { DoubleArray(6) }
            val rhs = DoubleArray(6)
            for (k in 0 until 3) {
                val X = src[k].x.toDouble(); val Y = src[k].y.toDouble()
                rows[2 * k] = doubleArrayOf(X, Y, 1.0, 0.0, 0.0, 0.0)
                rhs[2 * k] = dst[k].x.toDouble()
                rows[2 * k + 1] = doubleArrayOf(0.0, 0.0, 0.0, X, Y, 1.0)
                rhs[2 * k + 1] = dst[k].y.toDouble()
            }
            val sol = solve(rows, rhs) ?: return null
            // The bottom row is fixed at (0, 0, 1), so map always gets w = 1 and no perspective
            // comes out of this path.
            return Homography(doubleArrayOf(sol[0], sol[1], sol[2], sol[3], sol[4], sol[5], 0.0, 0.0, 1.0))
        }

        /**
         * Homography mapping the [w] x [h] rectangle's corners (clockwise from the origin) onto
         * [corners]. Returns null unless exactly four corners are given.
         */
        fun fromCorners(w: Float, h: Float, corners: List<Offset>): Homography? {
            if (corners.size != 4) return null
            val rect = listOf(
                Offset(0f, 0f), Offset(w, 0f),
                Offset(w, h), Offset(0f, h),
            )
            // Corner order must match rect: (0,0), (w,0), (w,h), (0,h). Swapping two corners would
            // fold the quad.
            return fit(rect, corners)
        }

        /** True if every point lies on the same side of the horizon line (no fold-over). */
        private fun isSane(h: Homography, from: List<Offset>): Boolean {
            // Three or more points are needed before a sign disagreement can mean a fold.
            if (from.size < 3) return true
            val signs = from.map { p ->
                h.h[6] * p.x.toDouble() + h.h[7] * p.y.toDouble() + h.h[8]
            }
            // A point with w exactly zero fails both checks, so it counts as a fold-over.
            return signs.all { it > 0 } || signs.all { it < 0 }
        }

        /**
         * The normalised Direct Linear Transform: translate each point set to its centroid, scale
         * so the mean distance from it is √2, fit the in-normalised homography Ĥ (8-DOF, h9 = 1),
         * then de-normalise H = T_to⁻¹ · Ĥ · T_from. This conditions the 8×8 system so it stays
         * well-posed. With four points it's exact; with more it's the least-squares fit.
         */
        private fun dlt(from: List<Offset>, to: List<Offset>): Homography? {
            val nFrom = normaliser(from) ?: return null
            val nTo = normaliser(to) ?: return null
            val (fromN, t1) = nFrom
            val (toN, t2) = nTo

            // Accumulate the 8x8 normal matrix + 8-vector in place; we only need the normal
            // equations, so we never materialise the 2N x 8 Jacobian.
            val ata = Array(8) { DoubleArray(8) }
            val atb = DoubleArray(8)
            for (k in from.indices) {
                // from and to have equal length because fit trims both lists to n.
                val (x, y) = fromN(from[k])
                val (u, v) = toN(to[k])
                // Ĥ · [x, y, 1]^T  =  [u·(h31·x + h32·y + 1),  v·(h31·x + h32·y + 1)]^T
                fitAddRow(atb, ata, doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y), u)
                fitAddRow(atb, ata, doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y), v)
            }
            val sol = solve(ata, atb) ?: return null
            val hNorm = doubleArrayOf(sol[0], sol[1], sol[2], sol[3], sol[4], sol[5], sol[6], sol[7], 1.0)

            // De-normalise; the overall scale is meaningless, so bring h9 to 1.
            val hFull = mul(mul(invertSimilarity(t2), hNorm), t1)
            // A zero h9 cannot be rescaled to 1, because the h9 = 1 form cannot represent it.
            if (abs(hFull[8]) < 1e-12) return null
            val out = Homography(DoubleArray(9) { hFull[it] / hFull[8] })
            // Fits that send some input point across the horizon are discarded instead of
            // returned.
            return if (isSane(out, from)) out else null
        }

        /** Adds one DLT row r·x = b to the normal equations (accumulating into atb + ata). */
        private fun fitAddRow(atb: DoubleArray, ata: Array<DoubleArray>, r: DoubleArray, b: Double) {
            for (i in 0 until 8) {
                atb[i] += r[i] * b
                for (j in 0 until 8) ata[i][j] += r[i] * r[j]
            }
        }

        /** Normalising transform for a point set: (p) → ((p - c) * s) with s = √2 / meanDist. */
        private fun normaliser(p: List<Offset>): Pair<(Offset) -> Pair<Double, Double>, DoubleArray>? {
            val cx = p.sumOf { it.x.toDouble() } / p.size
            val cy = p.sumOf { it.y.toDouble() } / p.size
            // For the square (0,0), (2,0), (2,2), (0,2), the centroid is (1,1), meanDist is √2,
            // and so s is 1.
            val meanDist = p.sumOf {
                val dx = it.x.toDouble() - cx
                val dy = it.y.toDouble() - cy
                sqrt(dx * dx + dy * dy)
            } / p.size
            // All points coincide, so there is no scale to normalise by and the fit is impossible.
            if (meanDist < 1e-9) return null
            val s = sqrt(2.0) / meanDist
            val fn: (Offset) -> Pair<Double, Double> = { q -> Pair((q.x - cx) * s, (q.y - cy) * s) }
            val m = doubleArrayOf(s, 0.0, -s * cx, 0.0, s, -s * cy, 0.0, 0.0, 1.0)
            return Pair(fn, m)
        }

        /** 3x3 inverse of a 9-element [DoubleArray] similarity (row-major). */
        private fun invertSimilarity(t: DoubleArray): DoubleArray {
            val s = t[0]
            // This is valid only for the uniform-scale, no-rotation matrices that normaliser
            // builds: it reads s from t[0] alone.
            return doubleArrayOf(1 / s, 0.0, -t[2] / s, 0.0, 1 / s, -t[5] / s, 0.0, 0.0, 1.0)
        }

        /** 3x3 row-major matrix product a·b (both 9-element). */
        private fun mul(a: DoubleArray, b: DoubleArray): DoubleArray {
            val out = DoubleArray(9)
            for (i in 0 until 9) {
                // Flat index i is (row, col). For example, i = 5 gives r = 1 and c = 2.
                val r = i / 3; val c = i % 3
                out[i] = a[r * 3 + 0] * b[0 * 3 + c] + a[r * 3 + 1] * b[1 * 3 + c] + a[r * 3 + 2] * b[2 * 3 + c]
            }
            return out
        }

        /** Solves a small dense linear system M·x = rhs via Gauss-Jordan; null on singular input. */
        private fun solve(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
            val n = b.size
            // Builds an augmented copy, so the caller's arrays are never modified.
            val m = Array(n) { a[it].copyOf() + b[it] }
            for (col in 0 until n) {
                // Pick a strong pivot to avoid divide-by-zero on degenerate inputs.
                val pivot = (col until n).maxByOrNull { kotlin.math.abs(m[it][col]) } ?: return null
                if (kotlin.math.abs(m[pivot][col]) < 1e-12) return null
                // Partial pivoting moves the largest remaining entry onto the diagonal before
                // eliminating.
                val tmp = m[col]; m[col] = m[pivot]; m[pivot] = tmp
                for (row in 0 until n) {
                    if (row == col) continue
                    val factor = m[row][col] / m[col][col]
                    if (factor == 0.0) continue
                    // Columns before col are already zero in both rows, so starting at col is
                    // enough.
                    for (j in col..n) m[row][j] -= factor * m[col][j]
                }
            }
            // Gauss-Jordan leaves a diagonal matrix without normalising it, so each row still
            // needs dividing by its pivot.
            return DoubleArray(n) { m[it][n] / m[it][it] }
        }
    }
}
