package com.lorlanix.models

import kotlinx.serialization.Serializable

/** Distribution box section (XD / OD box) of a processor, A–H; rawValue is the letter. */
@Serializable
enum class XDSection(val rawValue: String) {
    A("A"), B("B"), C("C"), D("D"), E("E"), F("F"), G("G"), H("H"),
}
