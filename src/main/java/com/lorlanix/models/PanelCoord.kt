/*
 * Serializable grid position of a panel: column, row and the owning wall's UUID.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class PanelCoord(
    var col: Int,
    var row: Int,
    @Serializable(with = UuidSerializer::class)
    var wallID: UUID
)
