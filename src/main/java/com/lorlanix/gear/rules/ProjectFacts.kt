/*
 * Carries the per-wall facts of a project together with a map of named project totals that rules
 * can branch on. value() reads that map and returns 0.0 for a name that has no entry, so a rule
 * asking for an unknown or missing total sees zero rather than a null. The companion pairs each
 * total's name with a human-readable meaning. Y_LEG_FACT_MAX sets the highest leg count with its
 * own y_legs_N name; the descriptions put Y circuits with more legs under y_legs_more.
 */
package com.lorlanix.gear.rules

/** Highest leg count that has its own `y_legs_N` fact. */
const val Y_LEG_FACT_MAX = 8

/** Per-wall facts, plus the project totals a rule can branch on. */
data class ProjectFacts(
    val walls: List<WallFacts>,
    val values: Map<String, Double>,
) {
    /** The named value, or 0 when it isn't known. */
    fun value(name: String): Double = values[name] ?: 0.0

    /**
     * described is a list of pairs, not a map, so its order is kept as written and a repeated name
     * would not be merged. It is not checked against the keys of values; a name listed here but
     * absent from a project still reads as 0.0 through value(). y_legs_6 up to the cap get no rows
     * of their own and are named only inside the y_legs_5 text. Those texts build the cap in from
     * Y_LEG_FACT_MAX, so changing the constant updates them.
     */
    companion object {
        /**
         * What each value means.
         */
        val described: List<Pair<String, String>> = listOf(
            "tiles" to "All LED panels",
            "tiles_full" to "Full panels",
            "tiles_half" to "Half panels",
            "columns" to "Panel columns",
            "rows" to "Panel rows (summed over screens)",
            "hanging_columns" to "Columns carrying hanging hardware",
            "stacked_columns" to "Columns standing on the floor",
            "screens" to "LED screens",
            "hanging_screens" to "Hanging screens",
            "floor_screens" to "Ground-stacked screens",
            "data_ports" to "Primary signal runs",
            "backup_ports" to "Redundant signal runs",
            "signal_ports" to "All signal runs",
            "processors" to "Processor units",
            "network_boxes" to "XD / QD-S / switch / CVT boxes",
            "xd_boxes" to "Brompton XD boxes",
            "fiber_runs" to "Processor-to-box fiber runs",
            "power_circuits" to "Power circuits",
            "socapex_runs" to "Socapex runs",
            "distros" to "Distros",
            "y_circuits" to "Y-cable circuits (2+ legs)",
            "y_legs_2" to "Y circuits with exactly 2 legs",
            "y_legs_3" to "Y circuits with exactly 3 legs",
            "y_legs_4" to "Y circuits with exactly 4 legs",
            "y_legs_5" to "Y circuits with exactly 5 legs (y_legs_6 to y_legs_$Y_LEG_FACT_MAX also exist)",
            "y_legs_more" to "Y circuits with more than $Y_LEG_FACT_MAX legs",
            "y_extra_legs" to "Legs past 2, summed over Y circuits (chained 2fers needed)",
            "total_amps" to "Total amps at 208 V",
            "total_kw" to "Total kilowatts",
            "width_m" to "Total screen width, m",
            "weight_lbs" to "Total screen weight, lb",
            "lateral_tubes" to "ROE lateral support tubes (stacks 4 m and taller)",
            "lateral_trusses" to "Base trusses on stacks needing lateral support (4 m and taller)",
            "lateral_span_ft" to "Lateral support span, ft (first to last truss, stacks 4 m and taller)",
            "lateral_pipes_12ft" to "12 ft pipes to cover the lateral support span, per screen",
        )
    }
}
