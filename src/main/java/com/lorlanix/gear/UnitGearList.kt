package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ScreenWall

/** One unit's contribution to the aggregate gear list. */
data class UnitGearList(
    val unitKey: String,
    val unit: ScreenWall,
    val items: List<GearItem>,
)
