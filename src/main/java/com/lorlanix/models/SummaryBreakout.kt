/*
 * Serializable record pairing a name with a UUID id, encoded through UuidSerializer.
 */
package com.lorlanix.models

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable data class SummaryBreakout(
    @Serializable(with = UuidSerializer::class) val id: UUID,
    val name: String,
)
