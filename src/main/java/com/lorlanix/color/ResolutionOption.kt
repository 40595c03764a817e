package com.lorlanix.color

/**
 * Defaults to available and not recommended, so only the flags that differ need passing.
 */
data class ResolutionOption(
    val title: String,
    val detail: String,
    val available: Boolean = true,
    val recommended: Boolean = false,
)
