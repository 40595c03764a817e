/*
 * Immutable file-private record pairing a key and wall ids with text labels, numeric values and a
 * color index.
 */
package com.lorlanix.mobile

private data class Candidate(
    val key: String,
    val wallIds: List<String>,
    val name: String,
    val info: String,
    val ports: Double,
    val pixels: Int,
    val width: Int,
    val colorIndex: Int,
)
