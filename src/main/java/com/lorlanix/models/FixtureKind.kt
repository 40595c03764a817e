/*
 * Lists three fixture shapes, each serialized under a camelCase name and shown by its label;
 * isHalf is false only for BIG_TRIANGLE.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FixtureKind(val label: String) {
    @SerialName("roundCorner") ROUND_CORNER("Round Corner"),
    @SerialName("triangle") TRIANGLE("Triangle"),
    @SerialName("bigTriangle") BIG_TRIANGLE("Big Triangle");

    val isHalf: Boolean get() = this != BIG_TRIANGLE
}
