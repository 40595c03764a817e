/*
 * Serializable enum of video input connector types, where each constant's serialName matches its
 * @SerialName text. Each connector also has a family label and limits on width, height and pixel
 * throughput. fits and maxFpsFor combine the size limits with the throughput figure, either to
 * check a mode or to find the highest frame rate for a resolution. Every property is an exhaustive
 * when, so a new constant needs a branch in each of them.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Physical interface types for video inputs.
 */
@Serializable
enum class InputConnector(val serialName: String) {
    // Analog
    @SerialName("CVBS") CVBS("CVBS"),
    @SerialName("VGA") VGA("VGA"),

    // DVI
    @SerialName("Single-Link DVI") DVI_SL("Single-Link DVI"),
    @SerialName("Dual-Link DVI") DVI_DL("Dual-Link DVI"),
    @SerialName("DVI-I") DVI_I("DVI-I"),

    // HDMI
    @SerialName("HDMI 1.3") HDMI_1_3("HDMI 1.3"),
    @SerialName("HDMI 1.4") HDMI_1_4("HDMI 1.4"),
    @SerialName("HDMI 2.0") HDMI_2_0("HDMI 2.0"),
    @SerialName("HDMI 2.1") HDMI_2_1("HDMI 2.1"),

    // DisplayPort
    @SerialName("DisplayPort 1.1") DP_1_1("DisplayPort 1.1"),
    @SerialName("DisplayPort 1.2") DP_1_2("DisplayPort 1.2"),
    @SerialName("DisplayPort 1.4") DP_1_4("DisplayPort 1.4"),
    @SerialName("DisplayPort 2.1") DP_2_1("DisplayPort 2.1"),

    // SDI
    @SerialName("HD-SDI") SDI_HD("HD-SDI"),
    @SerialName("3G-SDI") SDI_3G("3G-SDI"),
    @SerialName("6G-SDI") SDI_6G("6G-SDI"),
    @SerialName("12G-SDI") SDI_12G("12G-SDI"),

    // IP / Fiber
    @SerialName("10Gb Optical Fiber") FIBER_10G("10Gb Optical Fiber"),
    @SerialName("SMPTE ST 2110 10Gb") ST2110_10G("SMPTE ST 2110 10Gb"),
    @SerialName("SMPTE ST 2110 100Gb") ST2110_100G("SMPTE ST 2110 100Gb");

    /**
     * True for exactly the four constants that family maps to "SDI".
     */
    val isSDI: Boolean get() = this == SDI_HD || this == SDI_3G || this == SDI_6G || this == SDI_12G

    val family: String get() = when (this) {
        CVBS, VGA -> "Analog"
        DVI_SL, DVI_DL, DVI_I -> "DVI"
        HDMI_1_3, HDMI_1_4, HDMI_2_0, HDMI_2_1 -> "HDMI"
        DP_1_1, DP_1_2, DP_1_4, DP_2_1 -> "DisplayPort"
        SDI_HD, SDI_3G, SDI_6G, SDI_12G -> "SDI"
        FIBER_10G -> "Fiber"
        ST2110_10G, ST2110_100G -> "ST 2110 (IP)"
    }

    /**
     * Approximate maximum pixel throughput (megapixels per second).
     * Used for capability checks.
     */
    val maxMegapixelsPerSecond: Double get() = when (this) {
        CVBS -> 21.0
        VGA -> 165.0
        DVI_SL -> 165.0
        DVI_DL -> 330.0
        DVI_I -> 165.0
        HDMI_1_3 -> 250.0
        HDMI_1_4 -> 300.0
        HDMI_2_0 -> 600.0
        HDMI_2_1 -> 2376.0
        DP_1_1 -> 340.0
        DP_1_2 -> 640.0
        DP_1_4 -> 1600.0
        DP_2_1 -> 3300.0
        SDI_HD -> 75.0
        SDI_3G -> 150.0
        SDI_6G -> 300.0
        SDI_12G -> 600.0
        FIBER_10G -> 600.0
        ST2110_10G -> 300.0
        ST2110_100G -> 3000.0
    }

    /** Maximum supported width in pixels. */
    val maxWidth: Int get() = when (this) {
        CVBS -> 720
        VGA, DVI_SL, DVI_I -> 1920
        DVI_DL, HDMI_1_3, DP_1_1 -> 2560
        HDMI_1_4, HDMI_2_0, DP_1_2, SDI_6G, SDI_12G, FIBER_10G, ST2110_10G -> 4096
        HDMI_2_1, DP_1_4 -> 7680
        DP_2_1, ST2110_100G -> 15360
        // Listed apart from the other 1920-wide connectors because their height limit is 1080, not
        // 1200.
        SDI_HD, SDI_3G -> 1920
    }

    val maxHeight: Int get() = when (this) {
        CVBS -> 576
        VGA, DVI_SL, DVI_I -> 1200
        DVI_DL, HDMI_1_3, DP_1_1 -> 1600
        HDMI_1_4, HDMI_2_0, DP_1_2, SDI_6G, SDI_12G, FIBER_10G, ST2110_10G -> 2160
        HDMI_2_1, DP_1_4 -> 4320
        DP_2_1, ST2110_100G -> 8640
        SDI_HD, SDI_3G -> 1080
    }

    /** Returns true if (w, h, fps) fit within this connector's capacity. */
    fun fits(width: Int, height: Int, fps: Int): Boolean {
        // Size is checked before throughput, so an oversized width or height fails even at a low
        // frame rate.
        if (width > maxWidth || height > maxHeight) return false
        // toLong keeps the product from overflowing Int. Example: 3840x2160 at 60 fps gives
        // 497.664 Mpix/s, which fits HDMI_2_0 (600) but not HDMI_1_4 (300.5 with tolerance).
        val mpixPerSec = width.toLong() * height * fps / 1_000_000.0
        // Small tolerance above the nominal throughput limit
        return mpixPerSec <= maxMegapixelsPerSecond + 0.5
    }

    /** Max refresh rate this connector can carry at the requested resolution. */
    fun maxFpsFor(width: Int, height: Int): Int {
        // Returns 0 rather than a rate when the resolution exceeds this connector's size limits.
        if (width > maxWidth || height > maxHeight) return 0
        val pixels = width.toLong() * height
        // Guards the division below when either dimension is zero or the product is negative.
        if (pixels <= 0) return 0
        // Truncates toward zero with no tolerance. Example: HDMI_2_0 at 3840x2160 gives
        // 600,000,000 / 8,294,400 ≈ 72.3, so 72.
        return ((maxMegapixelsPerSecond * 1_000_000) / pixels).toInt()
    }
}
