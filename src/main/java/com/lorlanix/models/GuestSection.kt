package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Assignment of an [XDSection] to the wall identified by [wallID].
 */
@Serializable
data class GuestSection(
    val wallID: String,
    val section: XDSection,
)
