/*
 * Defines two alignment modes, marker-based and manual, visible only within this module.
 */
package com.lorlanix.mobile

internal enum class AlignMode { MARKERS, MANUAL }
