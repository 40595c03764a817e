/*
 * Serializable grid position that holds a column and a row as plain integers.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable

@Serializable
data class TileCell(val col: Int, val row: Int)
