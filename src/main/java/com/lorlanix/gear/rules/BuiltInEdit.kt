package com.lorlanix.gear.rules

import kotlinx.serialization.Serializable

/**
 * A per-rule delta stored for a built-in rule. Only spare, case pack and
 * enable/disable are supported, so the whole change is these three fields.
 */
@Serializable
data class BuiltInEdit(
    val spare: SpareSpec? = null,
    val casePack: Int? = null,
    val disabled: Boolean = false,
) {
    /** True when the edit no longer changes anything and can be dropped. */
    val isDefault: Boolean get() = spare == null && casePack == null && !disabled
}
