package com.lorlanix.models

/**
 * Returns the family word(s) that precede the first token containing a digit.
 *
 *   "Standard 10-100mm T2.1"       → "Standard"
 *   "Midi 17-50mm T2.8"            → "Midi"
 *   "Canon Cinema Lens 50mm"       → "Canon Cinema Lens"
 *   "KOMODO 6K"                    → "KOMODO"
 *
 * If the first such token has letters before its digit, that prefix is returned.
 * Falls back to the trimmed name when nothing precedes the digit.
 */
fun deriveProductFamily(name: String): String {
    // Splitting on single spaces means a double space yields an empty token, which has no digit
    // and is appended as an extra space.
    val n = name.trim()
    val out = StringBuilder()
    for (token in n.split(" ")) {
        val firstDigit = token.indexOfFirst { it.isDigit() }
        // A token starting with a digit ends the family; with no words collected yet the whole
        // trimmed name is returned.
        if (firstDigit == 0) return out.toString().ifEmpty { n }
        if (firstDigit > 0) {
            // Letters glued to a digit count only when no word came before, so "KOMODO 6K" keeps
            // "KOMODO".
            return if (out.isEmpty()) token.substring(0, firstDigit) else out.toString()
        }
        if (out.isNotEmpty()) out.append(' ')
        out.append(token)
    }
    return out.toString().ifEmpty { n }
}
