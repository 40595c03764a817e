/*
 * Holds one hand-added item for a client, with quantity, spares, category and an optional screen
 * unit link, serializable for storage or transfer.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The id goes through UuidSerializer, and each new instance gets a random id, zero spares and the
 * ADDITIONS category unless given others.
 */
@Serializable
data class ManualAddition(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var clientID: String,
    var itemName: String,
    var qty: Int,
    var spare: Int = 0,
    var category: GearItem.GearCategory = GearItem.GearCategory.ADDITIONS,
    var categoryByUser: Boolean = false,
    var screenUnitID: String? = null
)
