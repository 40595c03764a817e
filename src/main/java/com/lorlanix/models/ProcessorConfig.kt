package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * The defaults let serialized data that omits these fields still decode.
 */
@Serializable
data class ProcessorConfig(
    val groupKey: String,
    val localIndex: Int,
    val inputConnector: InputConnector? = null,
    val inputWidth: Int? = null,
    val inputHeight: Int? = null,
    val inputFps: Int? = null,
    val inputCount: Int = 1,
    val inputCustom: Boolean = false,
    val displayNumber: Double? = null,
    val cloneParentKey: String? = null,
    val screenPositions: List<ScreenPlacement>? = null,
    val guestSections: List<GuestSection> = emptyList(),
    val includedScreens: List<String> = emptyList(),
    val isManual: Boolean = false,
    val ipAddress: String? = null
) {
    /** True if this processor has an input connector or input resolution set. */
    val hasInput: Boolean
        get() = inputConnector != null || inputWidth != null

    /** Grid position of a given screen, or null if not placed yet. */
    fun positionOf(wallID: String): ScreenPlacement? =
        screenPositions?.find { it.wallID == wallID }

    /** XD section assigned to a guest screen, if any. */
    fun sectionOf(wallID: String): XDSection? =
        guestSections.find { it.wallID == wallID }?.section

    /** Returns a copy with the section for [wallID] replaced, or removed when [section] is null. */
    fun withSection(wallID: String, section: XDSection?): ProcessorConfig {
        // Dropping every existing entry for wallID first keeps at most one section per screen,
        // even if the list already held duplicates; the kept entries stay in their order and the
        // new one goes last.
        val remaining = guestSections.filterNot { it.wallID == wallID }
        val updated = if (section == null) remaining else remaining + GuestSection(wallID, section)
        return copy(guestSections = updated)
    }

    /** Returns a copy with the position for [wallID] set to ([x], [y]). */
    fun withPosition(wallID: String, x: Int, y: Int): ProcessorConfig {
        // A null screenPositions is treated as empty, so the first placement turns null into a
        // one-element list; any earlier entry for wallID is dropped so each screen keeps a single
        // position.
        val existing = screenPositions.orEmpty().filterNot { it.wallID == wallID }
        return copy(screenPositions = existing + ScreenPlacement(wallID, x, y))
    }
}
