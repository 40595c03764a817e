package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * PowerStandard — configures the details of the electrical standard in use.
 * `rawValue` strings are serialized verbatim.
 */

@Serializable
enum class PowerStandard(val rawValue: String) {
    /**
     * The SerialName strings are the stored form; renaming a constant is safe, but changing these
     * breaks saved data.
     */
    @SerialName("USA") USA("USA"),
    @SerialName("EU16") EURO_LIGHT("EU16"),
    @SerialName("EU32") EURO_HEAVY("EU32"),
    @SerialName("USA1P") USA_1P("USA1P"),
    @SerialName("EU16_1P") EURO_LIGHT_1P("EU16_1P"),
    @SerialName("EU32_1P") EURO_HEAVY_1P("EU32_1P");

    /**
     * Only the three base standards are three-phase; each _1P variant is its single-phase twin.
     */
    val isThreePhase: Boolean get() = when (this) {
        USA, EURO_LIGHT, EURO_HEAVY -> true
        USA_1P, EURO_LIGHT_1P, EURO_HEAVY_1P -> false
    }

    /** Short human-readable label. */
    val displayName: String get() = when (this) {
        USA, USA_1P -> "USA / Canada"
        EURO_LIGHT, EURO_LIGHT_1P -> "Europe 16A"
        EURO_HEAVY, EURO_HEAVY_1P -> "Europe 32A"
    }

    /** Compact spec summary. */
    val detail: String get() = when (this) {
        USA -> "20A \u00b7 208V 3\u03c6"
        EURO_LIGHT -> "230V \u00b7 16A \u00b7 400V 3\u03c6"
        EURO_HEAVY -> "230V \u00b7 32A \u00b7 400V 3\u03c6"
        USA_1P -> "120V \u00b7 20A \u00b7 1\u03c6"
        EURO_LIGHT_1P -> "230V \u00b7 16A \u00b7 1\u03c6"
        EURO_HEAVY_1P -> "230V \u00b7 32A \u00b7 1\u03c6"
    }

    /** Circuit voltage — the voltage available at each SOCAPEX circuit output. */
    val circuitVoltage: Double get() = when (this) {
        // USA three-phase circuits use 208V, while USA_1P drops to 120V; Europe uses 230V in both.
        USA -> 208.0
        EURO_LIGHT, EURO_HEAVY, EURO_LIGHT_1P, EURO_HEAVY_1P -> 230.0
        USA_1P -> 120.0
    }

    /** Amperage of each SOCAPEX circuit output. */
    val circuitAmps: Double get() = when (this) {
        // Each _1P variant keeps the same circuit amperage as its three-phase twin.
        USA, USA_1P -> 20.0
        EURO_LIGHT, EURO_LIGHT_1P -> 16.0
        EURO_HEAVY, EURO_HEAVY_1P -> 32.0
    }

    /** Line-to-line voltage on a 3-phase system, or nominal voltage for single-phase systems. */
    val lineVoltage: Double get() = when (this) {
        // For three-phase USA the line and circuit voltage are both 208V. Europe's line voltage is
        // 400V against 230V per circuit.
        USA -> 208.0
        EURO_LIGHT, EURO_HEAVY -> 400.0
        USA_1P -> 120.0
        EURO_LIGHT_1P, EURO_HEAVY_1P -> 230.0
    }

    /**
     * Safe working watts for a single SOCAPEX circuit at 0.8 derate.
     * `0.80 × circuitAmps × circuitVoltage`
     *
     * Examples: 208V/20A → 3,328W  |  230V/16A → 2,944W  |  230V/32A → 5,888W
     */
    val safeWatts: Double get() = 0.80 * circuitAmps * circuitVoltage
}
