/*
 * Defines a serializable three-level alarm severity whose ordinal order runs INFO, WARNING,
 * CRITICAL.
 */
package com.lorlanix.livemonitor

import kotlinx.serialization.Serializable

@Serializable enum class AlarmLevel { INFO, WARNING, CRITICAL }
