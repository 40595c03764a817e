/*
 * Two application modes, parsed back from their names.
 */
package com.lorlanix.ui.nav

enum class AppMode {
    PRODUCER, ENGINEER;

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other string, including a lower-case name,
         * yields ENGINEER.
         */
        fun fromString(s: String) = entries.firstOrNull { it.name == s } ?: ENGINEER
    }
}
