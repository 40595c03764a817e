/*
 * Enumerates frequencies, each serialized under its rawValue text. Every other property derives
 * from the whole-number hz: a short label, a drop-frame flag, a Double rate and an integer
 * millihertz rate.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Frequency(val rawValue: String) {
    @SerialName("23.98 Hz") HZ23_98("23.98 Hz"),
    @SerialName("24 Hz") HZ24("24 Hz"),
    @SerialName("25 Hz") HZ25("25 Hz"),
    @SerialName("29.97 Hz") HZ29_97("29.97 Hz"),
    @SerialName("30 Hz") HZ30("30 Hz"),
    @SerialName("47.95 Hz") HZ47_95("47.95 Hz"),
    @SerialName("48 Hz") HZ48("48 Hz"),
    @SerialName("50 Hz") HZ50("50 Hz"),
    @SerialName("59.94 Hz") HZ59_94("59.94 Hz"),
    /**
     * Only this entry carries the "(default)" suffix in its raw and serialized text; hzLabel still
     * gives "60".
     */
    @SerialName("60 Hz (default)") HZ60("60 Hz (default)"),
    @SerialName("71.93 Hz") HZ71_93("71.93 Hz"),
    @SerialName("72 Hz") HZ72("72 Hz"),
    @SerialName("75 Hz") HZ75("75 Hz"),
    @SerialName("100 Hz") HZ100("100 Hz"),
    @SerialName("119.88 Hz") HZ119_88("119.88 Hz"),
    @SerialName("120 Hz") HZ120("120 Hz"),
    @SerialName("143.86 Hz") HZ143_86("143.86 Hz"),
    @SerialName("144 Hz") HZ144("144 Hz"),
    @SerialName("150 Hz") HZ150("150 Hz"),
    @SerialName("180 Hz") HZ180("180 Hz"),
    @SerialName("192 Hz") HZ192("192 Hz"),
    @SerialName("200 Hz") HZ200("200 Hz"),
    @SerialName("240 Hz") HZ240("240 Hz"),
    @SerialName("250 Hz") HZ250("250 Hz");

    // Nominal whole-number rate; fractional rates round up to their base rate.
    val hz: Int
        get() = when (this) {
            HZ23_98 -> 24
            HZ24 -> 24
            HZ25 -> 25
            HZ29_97 -> 30
            HZ30 -> 30
            HZ47_95 -> 48
            HZ48 -> 48
            HZ50 -> 50
            HZ59_94 -> 60
            HZ60 -> 60
            HZ71_93 -> 72
            HZ72 -> 72
            HZ75 -> 75
            HZ100 -> 100
            HZ119_88 -> 120
            HZ120 -> 120
            HZ143_86 -> 144
            HZ144 -> 144
            HZ150 -> 150
            HZ180 -> 180
            HZ192 -> 192
            HZ200 -> 200
            HZ240 -> 240
            HZ250 -> 250
        }
        
    /**
     * Drop-frame rates keep the two-decimal text from their names; all others print hz, so HZ250
     * gives "250".
     */
    val hzLabel: String
        get() = when (this) {
            HZ23_98 -> "23.98"
            HZ29_97 -> "29.97"
            HZ47_95 -> "47.95"
            HZ59_94 -> "59.94"
            HZ71_93 -> "71.93"
            HZ119_88 -> "119.88"
            HZ143_86 -> "143.86"
            else -> hz.toString()
        }

    /**
     * True for exactly the seven rates that hzLabel spells out, which hzValue and lpCvtRate treat
     * as hz * 1000 / 1001.
     */
    val isDropFrame: Boolean
        get() = when (this) {
            HZ23_98, HZ29_97, HZ47_95, HZ59_94, HZ71_93, HZ119_88, HZ143_86 -> true
            else -> false
        }

    /**
     * Other drop-frame rates are computed, e.g. HZ47_95 gives 48000 / 1001 ≈ 47.952; non-drop
     * rates are exact.
     */
    val hzValue: Double
        get() = when (this) {
            // These fixed values sit just below the formula result, e.g. 29.97 against 30000 /
            // 1001 ≈ 29.97003.
            HZ23_98 -> 23.976
            HZ29_97 -> 29.97
            HZ59_94 -> 59.94
            else -> if (isDropFrame) (hz * 1000.0) / 1001.0 else hz.toDouble()
        }

    // Rate in millihertz; drop-frame rates are hz * 1000 / 1001, rounded.
    val lpCvtRate: Int
        get() = when (this) {
            // These three equal what the else branch would give; e.g. HZ71_93 yields (72000000 +
            // 500) / 1001 = 71928, while HZ250 yields 250000.
            HZ23_98 -> 23976
            HZ29_97 -> 29970
            HZ59_94 -> 59940
            else -> if (isDropFrame) (hz * 1000000 + 500) / 1001 else hz * 1000
        }
}
