/*
 * Pairs a position of any type P with integer col and vRow values.
 */
package com.lorlanix.models

data class FixtureSpot<P>(
    val pos: P,
    val col: Int,
    val vRow: Int
)
