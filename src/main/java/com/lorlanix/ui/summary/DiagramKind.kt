/*
 * Defines a file-private enum pairing each diagram kind with its display label.
 */
package com.lorlanix.ui.summary

private enum class DiagramKind(val label: String) {
    SIGNAL("Signal"),
    POWER("Power"),
}
