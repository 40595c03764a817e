/*
 * Enumerates the quantity patterns a rule can choose between. Each constant carries a display
 * label and help text, while its @SerialName fixes the key that is written to and read from
 * serialized rules. Constant names and labels can therefore change without touching stored data,
 * but serial names cannot.
 */
package com.lorlanix.gear.rules

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The patterns a rule's quantity can follow, each with a label and a short
 * help text. The serial names are what serialized rules carry.
 */
@Serializable
enum class RuleTemplate(val label: String, val help: String) {

    @SerialName("per_tile") PER_TILE("Per tile", "One per panel of the screens it fits"),
    @SerialName("per_column") PER_COLUMN("Per column", "Per panel column; set Per to 6 for \"1 per 6 columns\""),
    @SerialName("bar_split") BAR_SPLIT("Bar split", "Bars of several widths share each screen's columns, widest first"),
    @SerialName("per_row") PER_ROW("Per row", "Per panel row of each screen"),
    @SerialName("per_column_row") PER_COLUMN_ROW("Per column per row", "Columns x rows, e.g. ballast up the height"),
    @SerialName("per_screen") PER_SCREEN("Per screen", "Per screen it fits"),
    @SerialName("per_data_port") PER_DATA_PORT("Per data port", "One per primary signal run"),
    @SerialName("per_backup_port") PER_BACKUP_PORT("Per backup port", "One per redundant signal run"),
    @SerialName("per_processor") PER_PROCESSOR("Per processor", "Per processor unit (fits can pick a family)"),
    @SerialName("per_box") PER_BOX("Per network box", "Per XD / QD-S box, Helios switch or CVT box"),
    @SerialName("per_fiber_run") PER_FIBER_RUN("Per fiber run", "Per processor-to-box fiber run"),
    @SerialName("per_circuit") PER_CIRCUIT("Per power circuit", "Per circuit after power routing"),
    /**
     * The serial key per_socapex differs from the constant name PER_SOCAPEX_RUN, and serialized
     * rules hold the key. kotlinx decoding rejects a name that is not in this list, so renaming
     * the key would stop existing rules from loading.
     */
    @SerialName("per_socapex") PER_SOCAPEX_RUN("Per Socapex run", "Per Socapex cable to the wall"),
    @SerialName("per_distro") PER_DISTRO("Per distro", "Per distro unit"),
    @SerialName("by_load") BY_LOAD("By load", "Per step of total amps (or kW)"),
    @SerialName("per_meter_width") PER_METER_WIDTH("Per metre of width", "Sections across each screen; Per = section length in m"),
    @SerialName("chain_motor") CHAIN_MOTOR("Chain motors", "Per hanging screen by weight and spacing, at least 2"),
    @SerialName("follows") FOLLOWS("Follows another line", "Same as another line's quantity, times n"),
    @SerialName("if_present") IF_PRESENT("If present", "A fixed number when a screen it fits is in the project"),
    @SerialName("fixed") FIXED("Fixed per show", "Always n"),
    /**
     * The semicolon after FORMULA closes the constant list. New patterns go above it, each with a
     * serial name no other constant uses.
     */
    @SerialName("formula") FORMULA("Formula", "An expression over project facts");
}
