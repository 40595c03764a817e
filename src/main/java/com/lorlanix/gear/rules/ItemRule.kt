/*
 * Holds one item's rule record as an immutable value for kotlinx.serialization, requiring only
 * item.
 */
package com.lorlanix.gear.rules

import kotlinx.serialization.Serializable

/**
 * Omitted input fields fall back to defaults: null, empty lists, or priority 0.
 */
@Serializable
data class ItemRule(
    val item: String,
    val fills: String? = null,
    val rule: RuleSpec? = null,
    val replaces: List<String> = emptyList(),
    val spare: SpareSpec? = null,
    val casePack: Int? = null,
    val fits: List<String> = emptyList(),
    val priority: Int = 0,
    val lengthFt: Double? = null,
    val kit: List<KitLine> = emptyList(),
    val category: String? = null,
    val weightLbs: Double? = null
)
