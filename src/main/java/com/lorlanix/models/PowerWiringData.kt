package com.lorlanix.models

import kotlinx.serialization.Serializable

/** Power calculator data. */
@Serializable
data class PowerWiringData(
    /** Any number of power distros. */
    var distros: List<PowerDistro> = emptyList(),
)
