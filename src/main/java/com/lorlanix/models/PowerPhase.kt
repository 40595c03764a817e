package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three-phase assignment.
 * `phase` is serialized as `"X"`, `"Y"`, or `"Z"`.
 */

@Serializable
enum class PowerPhase(val rawValue: String) {
    /**
     * The serial name and rawValue must stay equal so stored data round-trips.
     */
    @SerialName("X") X("X"),
    @SerialName("Y") Y("Y"),
    @SerialName("Z") Z("Z");

    companion object {
        /**
         * Assigns circuits to phases in rotation.
         * Pattern: circuit 1 → X, 2 → Y, 3 → Z, 4 → X, 5 → Y, 6 → Z
         */
        fun forCircuit(number: Int): PowerPhase = when ((number - 1) % 3) {
            0 -> X
            1 -> Y
            else -> Z
        }
    }
}
