/*
 * Holds every setting for one LED screen wall as a single serializable record: its grid size in
 * panels and rows, product and processor choices, redundancy, wiring and power modes, tile shapes
 * and fixtures, canvas split and remap layout, and on-screen overlay offsets and scales. Almost
 * every property is a mutable var with a default. A new wall therefore needs only
 * processorSplitAxis, and any other field can be changed in place after construction. Fields typed
 * as MutableList or MutableSet, such as placedFixtures, disabledTiles, halfTiles and curveAngles,
 * are edited directly on the instance.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The enum defaults are found by name through valueOf, so constructing a wall with defaults throws
 * IllegalArgumentException if one of those names does not match a constant. The id default calls
 * UUID.randomUUID on every construction, so two walls built without an explicit id differ. A
 * copy() of a wall keeps its id and, as data class copy always does, shares the same list and set
 * instances. Mutating disabledTiles on a copy therefore also changes the original. When decoding,
 * kotlinx.serialization fills any absent property from its default, so a record without an id gets
 * a fresh random one.
 */
@Serializable
data class ScreenWall(
    var id: UUID = UUID.randomUUID(),
    var name: String = "Wall",
    var groupName: String = "",
    var widthPanels: Int = 5,
    var heightRows: Int = 3,
    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,
    var product: ProductType = ProductType.valueOf("AX6905"),
    var processorType: ProcessorType = ProcessorType.valueOf("Helios"),
    var processorGroupID: UUID? = null,
    var subgroupID: UUID? = null,
    var subgroupName: String = "",
    var processorPoolID: UUID? = null,
    var frequency: Frequency = Frequency.valueOf("F60"),
    var bitDepth: BitDepth = BitDepth.valueOf("b24"),
    var portFormula: PortFormula = PortFormula.x2,
    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.valueOf("per4port"),
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.valueOf("pcPerSubgroup"),
    var ultraLowLatency: Boolean = false,
    var ullCabling: UllCabling = UllCabling.valueOf("per4port"),
    var mxReceivingCard: MXReceivingCard = MXReceivingCard.valueOf("AU10"),
    var mxPortMode: MXPortMode = MXPortMode.valueOf("autoSwitch"),
    var mxConnection: MXSignalConnection = MXSignalConnection.valueOf("IP"),
    var mxCvtBox: MXCvtBox = MXCvtBox.valueOf("mods"),
    var mxFiber: MXFiberType = MXFiberType.valueOf("none"),
    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.valueOf("mirror"),
    var mxCustomBackups: List<MXBackupPair> = emptyList(),
    var hChassis: HChassis = HChassis.valueOf("h1"),
    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.valueOf("junction"),
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.valueOf("panel"),
    var powerWattFormula: PowerWattFormula = PowerWattFormula.valueOf("panelBased"),
    var powerPortFormula: PortFormula = PortFormula.valueOf("x2"),
    var powerYCableEnabled: Boolean = false,
    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = emptyList(),
    var cornerTiles: Set<CornerPosition> = setOf(),
    var triangleTiles: Set<TrianglePosition> = setOf(),
    var bigTriangleTiles: Set<BigTrianglePosition> = setOf(),
    var placedFixtures: MutableList<PlacedFixture> = mutableListOf(),
    var disabledTiles: MutableSet<TileCell> = mutableSetOf(),
    var halfTiles: MutableSet<HalfTile> = mutableSetOf(),
    var hangGapMode: HangGapMode? = HangGapMode.valueOf("None"),
    var curveAngles: MutableList<Double> = mutableListOf(),
    var customSpec: CustomProduct? = null,
    var catalogProductId: String? = null,
    var catalogSpecOverride: CustomProduct? = null,
    var projectorSpec: ProjectorSpec? = null,
    var redundancy: Boolean = false,
    var cdRedundancy: Boolean = false,
    var processorRedundancy: Boolean = false,
    var brightnessPercent: Double = 1.0,
    var rigging: RiggingMethod = RiggingMethod.valueOf("hangUnified"),
    var colorIndex: Int = 0,
    var groupMirrorMode: Boolean = false,
    var groupUnifiedMode: Boolean = false,
    var groupUnifiedPower: Boolean = false,
    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,
    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,
    var producerPositionInitialized: Boolean = false,
    var previzOrientation: PrevizOrientation = PrevizOrientation.valueOf("flat"),
    var groupCanvasY: Int = 0,
    var canvasSplitCol: Int? = null,
    var processorSplitCols: List<Int>? = null,
    var processorSplitAxis: ProcessorSplitAxis,
    var processorSplitRows: List<Int>? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var groupSplitPx: Int? = null,
    var groupSplitPxList: MutableList<Int>? = null,
    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.valueOf("canvas"),
    var canvasSplitRows: Int = 0,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 0,
    var canvasColSpacingX: Int = 0,
    var canvasRemapSectionColors: Boolean = false,
    var canvasRemapShiftX: Int = 0,
    var extraProcessors: Int = 0,
    var screenPowerStandard: PowerStandard? = null,
    var manualCanvasWidth: Int? = null,
    var manualCanvasHeight: Int? = null,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    var savedCanvasOverride: SavedCanvasOverride? = null,
    val groupCanvasCrop: CanvasCrop? = null,
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,
    var pillOffsetFX: Double = 0.5,
    var pillOffsetFY: Double = 0.5,
    var logoOffsetFX: Double = 0.5,
    var logoOffsetFY: Double = 0.5,
    var smpteOffsetFX: Double = 0.5,
    var smpteOffsetFY: Double = 0.5,
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0,
) {
}
