package com.lorlanix.color

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Derives the RGB to XYZ matrix for a set of primaries and a white point.
 *
 * The standard construction: find the scale factors S that make the three
 * primary vectors sum to the white point.
 *
 * Returns null when a primary has a non-positive y or the primary matrix
 * cannot be inverted.
 */
fun rgbToXyz(red: Chromaticity, green: Chromaticity, blue: Chromaticity, white: XYZ): Mat3? {
    val x = Mat3(
        listOf(
            listOf(red.x / red.y, green.x / green.y, blue.x / blue.y),
            listOf(1.0, 1.0, 1.0),
            listOf(red.z / red.y, green.z / green.y, blue.z / blue.y),
        )
    )
    // The y check runs after the divisions above; with a zero y those produce infinities or NaN,
    // which are discarded here rather than used.
    if (red.y <= 0 || green.y <= 0 || blue.y <= 0) return null

    // S solves x * S = white, so the scaled primary columns sum exactly to the white point.
    val s = (x.inverse() ?: return null) * white
    val scale = Mat3(
        listOf(
            listOf(s.x, 0.0, 0.0),
            listOf(0.0, s.y, 0.0),
            listOf(0.0, 0.0, s.z),
        )
    )
    return x * scale
}

/** The LAB companding function shared by the forward direction. */
private fun labF(t: Double): Double =
    if (t > 0.008856451679035631) cbrt(t) else (903.2962962962963 * t + 16.0) / 116.0

/** XYZ to CIE L*a*b*, normalised to a reference white rather than to 100. */
fun XYZ.toLab(whiteRef: XYZ): Lab {
    if (whiteRef.x <= 0 || whiteRef.y <= 0 || whiteRef.z <= 0) return Lab(0.0, 0.0, 0.0)
    val fx = labF(x / whiteRef.x)
    val fy = labF(y / whiteRef.y)
    val fz = labF(z / whiteRef.z)
    return Lab(l = 116.0 * fy - 16.0, a = 500.0 * (fx - fy), b = 200.0 * (fy - fz))
}

/** [XYZ.toLab] in call form; the JVM name keeps it apart from the extension's identical signature. */
@JvmName("toLabOf")
fun toLab(xyz: XYZ, whiteRef: XYZ): Lab = xyz.toLab(whiteRef)

/** 1976 colour difference. */
fun deltaE76(a: Lab, b: Lab): Double {
    val dl = a.l - b.l
    val da = a.a - b.a
    val db = a.b - b.b
    return sqrt(dl * dl + da * da + db * db)
}

/** CIEDE2000, at unit weights. */
fun deltaE2000(s1: Lab, s2: Lab): Double {
    var kL = 1.0; var kC = 1.0; var kH = 1.0
    val deg = PI / 180.0

    val c1 = sqrt(s1.a * s1.a + s1.b * s1.b)
    val c2 = sqrt(s2.a * s2.a + s2.b * s2.b)
    val cBar = (c1 + c2) / 2.0
    // G boosts a* for near-neutral colours; at cBar = 25, cBar^7 equals 25^7 and G = 0.5 * (1 -
    // sqrt(0.5)), about 0.146.
    val g = 0.5 * (1.0 - sqrt(cBar.pow7() / (cBar.pow7() + 25.0.pow7())))

    val a1p = (1.0 + g) * s1.a
    val a2p = (1.0 + g) * s2.a
    val c1p = sqrt(a1p * a1p + s1.b * s1.b)
    val c2p = sqrt(a2p * a2p + s2.b * s2.b)

    fun hue(ap: Double, b: Double): Double {
        // An achromatic sample has no defined hue and is pinned to 0 degrees.
        if (ap == 0.0 && b == 0.0) return 0.0
        var h = atan2(b, ap) / deg
        if (h < 0) h += 360.0
        return h
    }
    val h1p = hue(a1p, s1.b)
    val h2p = hue(a2p, s2.b)

    val dLp = s2.l - s1.l
    val dCp = c2p - c1p

    // Hue difference is wrapped into -180..180; e.g. h1p = 350 and h2p = 10 gives +20, not -340.
    val dhp = when {
        c1p * c2p == 0.0 -> 0.0
        abs(h2p - h1p) <= 180.0 -> h2p - h1p
        h2p - h1p > 180.0 -> h2p - h1p - 360.0
        else -> h2p - h1p + 360.0
    }
    val dHp = 2.0 * sqrt(c1p * c2p) * sin(dhp / 2.0 * deg)

    val lBarP = (s1.l + s2.l) / 2.0
    val cBarP = (c1p + c2p) / 2.0
    val hBarP = when {
        // When either chroma is zero the mean hue is the plain sum, since one hue is 0 by
        // convention.
        c1p * c2p == 0.0 -> h1p + h2p
        abs(h1p - h2p) <= 180.0 -> (h1p + h2p) / 2.0
        // Mean hue takes the short way round the circle; 350 and 10 average to 0 (360), not 180.
        h1p + h2p < 360.0 -> (h1p + h2p + 360.0) / 2.0
        else -> (h1p + h2p - 360.0) / 2.0
    }

    val t = 1.0 - 0.17 * cos((hBarP - 30.0) * deg) + 0.24 * cos(2.0 * hBarP * deg) +
        0.32 * cos((3.0 * hBarP + 6.0) * deg) - 0.20 * cos((4.0 * hBarP - 63.0) * deg)
    val dTheta = 30.0 * exp(-((hBarP - 275.0) / 25.0).let { it * it })
    val rc = 2.0 * sqrt(cBarP.pow7() / (cBarP.pow7() + 25.0.pow7()))
    // The rotation term couples chroma and hue differences, and only matters near the blue region
    // around 275 degrees.
    val rt = -rc * sin(2.0 * dTheta * deg)

    val lBarP50 = (lBarP - 50.0) * (lBarP - 50.0)
    val sL = 1.0 + 0.015 * lBarP50 / sqrt(20.0 + lBarP50)
    val sC = 1.0 + 0.045 * cBarP
    val sH = 1.0 + 0.015 * cBarP * t

    val tL = dLp / (kL * sL)
    val tC = dCp / (kC * sC)
    val tH = dHp / (kH * sH)
    return sqrt(tL * tL + tC * tC + tH * tH + rt * tC * tH)
}

/**
 * Three multiplications and one more give x^7 without calling pow.
 */
private fun Double.pow7(): Double = let { val x2 = it * it; val x3 = x2 * it; x3 * x3 * it }
