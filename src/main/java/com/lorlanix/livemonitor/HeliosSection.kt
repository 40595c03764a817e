package com.lorlanix.livemonitor

/** A titled group of settings. */
data class HeliosSection(val title: String, val settings: List<HeliosSetting>)
