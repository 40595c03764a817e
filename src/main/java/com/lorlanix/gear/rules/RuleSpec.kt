package com.lorlanix.gear.rules

import kotlinx.serialization.Serializable

// ---------- Rule DSL (serializable) ----------

/**
 * One rule. [template] picks the kind of rule; the other fields parameterize
 * it and fall back to their defaults when absent from the serialized form.
 */
@Serializable
data class RuleSpec(
    val template: RuleTemplate,
    val n: Double = 1.0,
    val per: Double = 1.0,
    val rigging: RiggingFilter = RiggingFilter.ANY,
    val tiles: TileFilter = TileFilter.ALL,
    val target: String? = null,
    val barColumns: Int? = null,
    val barGroup: String? = null,
    val perKw: Boolean = false,
    val loadLbs: Double? = null,
    val plus: Int = 0,
    val min: Int? = null,
    val max: Int? = null,
    val expr: String? = null,
    val eachScreen: Boolean = false,
)
