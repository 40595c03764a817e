package com.lorlanix.mobile

import kotlinx.serialization.Serializable

/**
 * Opaque, persistable reference to a `.ledproject` file chosen via the platform
 * document picker.
 */
@Serializable
data class ProjectRef(
  val token: String,
  val displayName: String,
)
