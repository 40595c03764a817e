package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Direction along which a screen is split across processors: chosen
 * automatically, by columns or by rows. Serialized as the lowercase [rawValue].
 */
@Serializable
enum class ProcessorSplitAxis(val rawValue: String) {
    /**
     * Each SerialName must equal its rawValue, or serialized text and rawValue lookups will
     * disagree.
     */
    @SerialName("auto") AUTO("auto"),
    @SerialName("columns") COLUMNS("columns"),
    @SerialName("rows") ROWS("rows"),
}
