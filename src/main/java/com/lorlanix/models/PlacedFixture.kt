package com.lorlanix.models

import kotlinx.serialization.Serializable

// MARK: - PlacedFixture

@Serializable
data class PlacedFixture(
    val col: Int,
    val row: Int,
    val kind: FixtureKind,
    val corner: CornerPosition,
)
