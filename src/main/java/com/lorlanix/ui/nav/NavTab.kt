/*
 * Navigation tabs, each pairing a display label with a short symbol shown as its icon.
 */
package com.lorlanix.ui.nav

enum class NavTab(val label: String, val icon: String) {
    SCREEN_EDITOR("Screen Editor", "⊞"),
    WIRING("Wiring",        "⇄"),
    GEAR_LIST("Gear List",      "☰"),
    SUMMARY("Summary",       "📋"),
}
