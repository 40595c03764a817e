package com.lorlanix.livemonitor

/**
 * Where the values of a dynamic choice come from.
 */
sealed interface ChoiceSource {
    data object Inputs : ChoiceSource
    data object TestPatterns : ChoiceSource
    /**
     * No values come from the probed data or live state.
     */
    data object Static : ChoiceSource

    /** Values read from a path in the probed document. */
    data class Fixture(val path: List<String>) : ChoiceSource
}
