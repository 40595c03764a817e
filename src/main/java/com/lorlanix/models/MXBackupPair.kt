/*
 * Pairs a backup port number with its primary port, serializably.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class MXBackupPair(val backupPort: Int, val primaryPort: Int)
