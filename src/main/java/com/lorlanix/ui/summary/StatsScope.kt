package com.lorlanix.ui.summary

/** Stats scope: the whole project or only the current screen. */
enum class StatsScope(val label: String) {
    /**
     * label holds the display text, separate from the constant's name.
     */
    PROJECT("Entire Project"),
    SCREEN("This Screen"),
}
