/*
 * Lists the ways a quantity can be counted, each serialized by kotlinx under its @SerialName text
 * and each also carrying a rawValue string. For most constants the two strings match. For the
 * SX40, SQ200, M2B, S8 and MCTRL4K screen modes and for PER_PROJECTOR_SCREEN the constant name,
 * serialized name and rawValue differ, so code must pick the right one of the three.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class QuantityMode(val rawValue: String) {
    @SerialName("Per Panel") PER_PANEL("Per Panel"),
    @SerialName("Per Row") PER_ROW("Per Row"),
    @SerialName("Per Column") PER_COLUMN("Per Column"),
    @SerialName("Per Screen") PER_SCREEN("Per Screen"),
    @SerialName("Per Kilowatt") PER_KILOWATT("Per Kilowatt"),
    @SerialName("Fixed") FIXED("Fixed"),
    @SerialName("Chain Motor (Auto)") CHAIN_MOTOR("Chain Motor (Auto)"),
    @SerialName("Socapex Distro (Auto)") SOCAPEX_DISTRO("Socapex Distro (Auto)"),
    @SerialName("Socapex Cable (Auto)") SOCAPEX_CABLE("Socapex Cable (Auto)"),
    @SerialName("Per Screen Width") PER_SCREEN_WIDTH("Per Screen Width"),
    @SerialName("Per Projector") PER_PROJECTOR_SCREEN("Per Projector"),
    @SerialName("Per LED Panel (excl. Carbon)") PER_NON_CARBON_PANEL("Per LED Panel (excl. Carbon)"),
    /**
     * Serialized as "Per SX40 Screen" but rawValue reads "Per SX40 Unit"; the next three constants
     * differ the same way.
     */
    @SerialName("Per SX40 Screen") PER_SX40_SCREEN("Per SX40 Unit"),
    @SerialName("Per SQ200 Screen") PER_SQ200_SCREEN("Per SQ200 Unit"),
    @SerialName("Per M2B Screen") PER_M2B_SCREEN("Per M2B Unit"),
    @SerialName("Per S8 Screen") PER_S8_SCREEN("Per S8 Unit"),
    /**
     * Shares rawValue "Per MCTRL4K Unit" with PER_MCTRL4K_UNIT; only the serialized names "Per
     * MCTRL4K Screen" and "Per MCTRL4K Unit" tell the two apart.
     */
    @SerialName("Per MCTRL4K Screen") PER_MCTRL4K_SCREEN("Per MCTRL4K Unit"),
    @SerialName("Per MCTRL4K Unit") PER_MCTRL4K_UNIT("Per MCTRL4K Unit"),
    @SerialName("Per VX1000 Unit") PER_VX1000_UNIT("Per VX1000 Unit"),
    @SerialName("Per VX4S Unit") PER_VX4S_UNIT("Per VX4S Unit"),
    @SerialName("Per MCTRL660 Unit") PER_MCTRL660_UNIT("Per MCTRL660 Unit"),
    @SerialName("Per CL-X4 Unit") PER_CLX4_UNIT("Per CL-X4 Unit"),
    @SerialName("Per CL-X16 Unit") PER_CLX16_UNIT("Per CL-X16 Unit"),
    @SerialName("Per CL-X20 Unit") PER_CLX20_UNIT("Per CL-X20 Unit"),
    @SerialName("Per CL-X26 Unit") PER_CLX26_UNIT("Per CL-X26 Unit"),
    @SerialName("Per CL-X40 Unit") PER_CLX40_UNIT("Per CL-X40 Unit"),
    @SerialName("Per Helios Unit") PER_HELIOS_UNIT("Per Helios Unit"),
    @SerialName("Per Signal Port") PER_SIGNAL_PORT("Per Signal Port"),
    @SerialName("Per Product Panel") PER_PRODUCT_PANEL("Per Product Panel"),
    @SerialName("Inter-Column Jumps (Auto)") INTER_COLUMN_JUMPS("Inter-Column Jumps (Auto)"),
    @SerialName("If Graphite Exists") IF_GRAPHITE_EXISTS("If Graphite Exists"),
    /**
     * The semicolon ends the constant list; the enum declares no further members.
     */
    @SerialName("Per Floor Upright (Auto)") PER_FLOOR_UPRIGHT("Per Floor Upright (Auto)");
}
