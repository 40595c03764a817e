/*
 * Lists the converter box models, each serialized by its raw label. Each model maps to fixed
 * power, weight and port figures, plus display and cable names that depend on fiber type.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MXCvtBox(val rawValue: String) {
    /**
     * Each SerialName matches rawValue, so CVT10_PRO serializes as "CVT10 Pro".
     */
    @SerialName("CVT10")
    CVT10("CVT10"),

    @SerialName("CVT10 Pro")
    CVT10_PRO("CVT10 Pro"),

    @SerialName("CVT4K")
    CVT4K("CVT4K"),

    @SerialName("CVT8-5G")
    CVT8_5G("CVT8-5G");

    val watts: Double
        get() = when (this) {
            CVT10 -> 18.0
            CVT10_PRO -> 22.0
            CVT4K -> 21.0
            CVT8_5G -> 33.0
        }

    val weightKg: Double
        get() = when (this) {
            CVT10 -> 2.1
            CVT10_PRO -> 5.9
            CVT4K -> 4.6
            CVT8_5G -> 2.26
        }

    val usablePortsPerOpt: Int
        get() = when (this) {
            CVT10 -> 10
            CVT10_PRO -> 10
            CVT4K -> 8
            CVT8_5G -> 8
        }

    val optsPerBox: Int
        get() = when (this) {
            CVT10 -> 1
            CVT10_PRO -> 1
            CVT4K -> 2
            CVT8_5G -> 1
        }

    val isFiveGig: Boolean
        get() = this == CVT8_5G

    /**
     * Follows isFiveGig, so only CVT8_5G reports "5G".
     */
    val portSpeedLabel: String
        get() = if (isFiveGig) "5G" else "1GbE"

    val needsFirmwareNote: Boolean
        get() = this == CVT4K

    fun displayName(fiber: MXFiberType): String {
        // CVT8_5G drops a leading dash from the suffix. For a suffix "-X", CVT10 gives "CVT10-X"
        // while CVT8_5G gives "CVT8-5GX".
        return if (this == CVT8_5G) rawValue + fiber.suffix.removePrefix("-") else rawValue + fiber.suffix
    }

    fun fiberCableName(fiber: MXFiberType): String {
        // Only CVT8_5G on multimode fiber gets the MPO-8 cable. Every other pairing uses the fiber
        // type's own cable name.
        return if (this == CVT8_5G && fiber == MXFiberType.MULTI_MODE) {
            "MPO-8 Multimode Fiber Cable (OM3/OM4)"
        } else {
            fiber.cableName
        }
    }
}
