package com.lorlanix.color

/**
 * Defaults to available, so only unavailable options need the flag passed.
 */
data class ResolutionOption(val title: String, val detail: String, val available: Boolean = true)
