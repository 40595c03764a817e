package com.lorlanix.livemonitor

/**
 * path is the sequence of JSON object keys that locates this setting in the public API document.
 */
sealed class HeliosSetting(val label: String, val path: List<String>) {
    /**
     * range, step and decimals describe the allowed values; unit defaults to empty, and
     * fixtureRange and fieldOnly are optional.
     */
    class Number(
        label: String, path: List<String>,
        val range: ClosedFloatingPointRange<Double>,
        val step: Double,
        val decimals: Int,
        val unit: String = "",
        val fixtureRange: List<String>? = null,
        val fieldOnly: Boolean = false,
    ) : HeliosSetting(label, path)
    /** ON/OFF toggle for a bool path. */
    class Toggle(label: String, path: List<String>) : HeliosSetting(label, path)
    /** Choice setting: options from [source], falling back to [fallback]. */
    class Choice(
        label: String, path: List<String>,
        val source: ChoiceSource,
        val fallback: List<Pair<String, String>> = emptyList(),
    ) : HeliosSetting(label, path)
    /** Free-form text for a string path. */
    class Text(label: String, path: List<String>) : HeliosSetting(label, path)
    /** Colour value at a path. */
    class Color(label: String, path: List<String>) : HeliosSetting(label, path)
}
