/*
 * Holds the whole configuration of one wall of panels as a single serializable record: its panel
 * grid size and half-height edge rows, its product and processor choices, links to a processor
 * group, subgroup and pool by UUID, and per-family processor, cabling-route and power-formula
 * settings. Every property is a mutable var with a default, so an instance can be built empty and
 * filled in step by step. kotlinx.serialization encodes the UUID fields through UuidSerializer.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts records that lack any key and fills in
 * the default. A new id comes from UUID.randomUUID() only when none is supplied, so a decoded wall
 * keeps its stored id and copy() carries the id over. Height is a count of rows, with the first
 * and last rows marked half-height separately. subgroupName is stored beside subgroupID and is not
 * derived from it.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",
    var widthPanels: Int = 0,              // horizontal panel count
    var heightRows: Int = 0,              // vertical rows of panels
    var firstRowHalf: Boolean = false,     // true = top row is half-height
    var lastRowHalf: Boolean = false,      // true = bottom row is half-height
    var product: ProductType = ProductType.GRAPHITE,
    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,
    // Group this wall belongs to; null = ungrouped
    @Serializable(with = UuidSerializer::class)
    var processorGroupID: UUID? = null,
    @Serializable(with = UuidSerializer::class)
    var subgroupID:       UUID? = null,
    var subgroupName:     String = "",
    /** Processor pool this wall draws from; null = none. */
    @Serializable(with = UuidSerializer::class)
    var processorPoolID:  UUID? = null,

    // Processor design
    var frequency: Frequency = Frequency.HZ60,
    var bitDepth: BitDepth = BitDepth.BIT10,
    var portFormula: PortFormula = PortFormula.SIMPLEST,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,
    /** True when this wall uses ultra-low latency mode. */
    var ultraLowLatency: Boolean = false,
    /** Cabling layout used in ultra-low latency mode. */
    var ullCabling: UllCabling = UllCabling.STACKED,

    // MX processor design
    var mxReceivingCard:  MXReceivingCard  = MXReceivingCard.STANDARD,
    var mxPortMode:       MXPortMode       = MXPortMode.TWENTY_PORT,
    var mxConnection:     MXSignalConnection = MXSignalConnection.DIRECT,
    var mxCvtBox:         MXCvtBox         = MXCvtBox.CVT10,
    var mxFiber:          MXFiberType      = MXFiberType.SINGLE_MODE,
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    /** Custom MX backup pairs. */
    var mxCustomBackups:  List<MXBackupPair> = emptyList(),

    // H processor design
    var hChassis:      HChassis           = HChassis.H15,

    // Cabling design
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,

    // Power system design
    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,

)
