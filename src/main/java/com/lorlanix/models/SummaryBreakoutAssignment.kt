/*
 * Serializable pair of UUIDs linking a screenID to a breakoutID, each encoded through
 * UuidSerializer.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SummaryBreakoutAssignment(
    @Serializable(with = UuidSerializer::class) val screenID: UUID,
    @Serializable(with = UuidSerializer::class) val breakoutID: UUID,
)
