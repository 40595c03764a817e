package com.lorlanix.gear.rules

import kotlinx.serialization.Serializable

/**
 * The spare count one line carries. Nothing when the line has no quantity,
 * and never more than a million, whatever was typed.
 */
@Serializable
data class SpareSpec(
    val fixed: Int? = null,
    val percent: Double? = null,
    // A floor on the spares: 5% with min 6 never gives fewer than six.
    // min alone adds nothing; it applies only alongside a percentage or a
    // fixed count.
    val min: Int? = null,
    val sameAsQty: Boolean = false,
) {
    fun of(qty: Int): Int {
        if (qty <= 0) return 0
        if (sameAsQty) return qty
        // A NaN percentage counts as none. The rate is clamped to 0–1000% and the result is
        // rounded up, so 5% of 30 gives ceil(1.5) = 2.
        val pct = percent?.takeIf { !it.isNaN() }
            ?.let { kotlin.math.ceil(qty * it.coerceIn(0.0, 1000.0) / 100.0).toInt() }
            ?: 0
        val fix = fixed ?: 0
        // min raises the result only when a percent or fixed count is set.
        val minimum = if (percent != null || fixed != null) (min ?: 0) else 0
        // The largest of the three applies: fixed 2, 5% of 30 (2) and min 6 give 6.
        return maxOf(fix, pct, minimum).coerceIn(0, 1_000_000)
    }

    val label: String
        get() = when {
            sameAsQty -> "same as qty"
            percent != null && min != null -> "${fmt(percent)}%, at least $min"
            percent != null -> "${fmt(percent)}%"
            fixed != null -> "+$fixed"
            else -> "none"
        }

    private fun fmt(d: Double): String =
        if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()
}
