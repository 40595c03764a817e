package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How gaps below hanging panels are treated. */
@Serializable
enum class HangGapMode(val label: String) {
    /** Leave gaps as dark structure. */
    @SerialName("structure") STRUCTURE("Keep as dark structure"),

    /** Move hanging bars down to each column's top tile. */
    @SerialName("rehang") REHANG("Move hanging bars down to each column's top tile");
}
