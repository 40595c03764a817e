package com.lorlanix.mobile

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ManualAddition

/** One gear-list row, either calculated or a manual addition. */
internal sealed class GearRowModel {
    abstract val category: GearItem.GearCategory
    abstract val name: String
    abstract val qty: Int
    abstract val spare: Int
    abstract val key: String
    /**
     * Derived on each read, e.g. qty 12 with spare 2 gives a total of 14.
     */
    val total: Int get() = qty + spare

    /** A calculated line. `scope` is null for project lines. */
    data class Calculated(
        val item: GearItem,
        val override: GearOverride?,
        val scope: String?,
    ) : GearRowModel() {
        override val category get() = item.category
        override val name get() = item.name
        /**
         * Read through from [item] on every access, so the row never holds a stale copy.
         */
        override val qty get() = item.calculated
        override val spare get() = item.spare
        /**
         * Prefix "c-" and the scope part ("p" for project lines) keep calculated keys distinct
         * from addition keys and from the same item under another scope.
         */
        override val key = "c-${scope ?: "p"}-${item.category.name}-${item.key}-${item.name}"
    }

    /** Editable addition row; [merged] is shown in place of its [parts]. */
    data class Addition(
        val merged: ManualAddition,
        val parts: List<ManualAddition>,
        val note: String,
        val unitLabel: String?,
        val scope: String?,
    ) : GearRowModel() {
        override val category get() = merged.category
        override val name get() = merged.itemName
        override val qty get() = merged.qty
        override val spare get() = merged.spare
        /**
         * Keyed by the merged addition's id alone, so the row's identity follows [merged] and not
         * the [parts] it stands for.
         */
        override val key = "a-${scope ?: "p"}-${merged.id}"
    }
}
