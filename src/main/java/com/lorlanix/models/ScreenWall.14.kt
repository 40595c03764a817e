package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Stored settings of a screen wall, such as its identity, panel layout,
 * processor and cabling choices, tile sets, canvas split and offset values,
 * and power and signal wiring data.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var name: String = "",
    var groupName: String = "",

    var widthPanels: Int = 0,
    var heightRows: Int = 0,

    var firstRowHalf: Boolean = false,
    var lastRowHalf: Boolean = false,

    var product: ProductType = ProductType.GRAPHITE,

    var processorType: ProcessorType = ProcessorType.BROMPTON_SX40,

    @Serializable(with = UuidSerializer::class)
    var processorGroupID: UUID? = null,

    @Serializable(with = UuidSerializer::class)
    var subgroupID: UUID? = null,

    var subgroupName: String = "",

    @Serializable(with = UuidSerializer::class)
    var processorPoolID: UUID? = null,

    var frequency: Frequency = Frequency.HZ60,

    var bitDepth: BitDepth = BitDepth.BIT10,

    var portFormula: PortFormula = PortFormula.SIMPLEST,

    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.TWO_POINT_FIVE_GBE,
    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.SEAMLESS_SWITCH,

    var ultraLowLatency: Boolean = false,

    var ullCabling: UllCabling = UllCabling.STACKED,

    var mxReceivingCard: MXReceivingCard = MXReceivingCard.STANDARD,

    var mxPortMode: MXPortMode = MXPortMode.TWENTY_PORT,

    var mxConnection: MXSignalConnection = MXSignalConnection.DIRECT,

    var mxCvtBox: MXCvtBox = MXCvtBox.CVT10,

    var mxFiber: MXFiberType = MXFiberType.SINGLE_MODE,

    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.NONE,
    var mxCustomBackups: List<MXBackupPair> = emptyList(),

    var hChassis: HChassis = HChassis.H15,

    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.BL_COL_MAJOR,
    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.TL_COL_MAJOR,

    var powerWattFormula: PowerWattFormula = PowerWattFormula.FULL_WHITE,
    var powerPortFormula: PortFormula = PortFormula.SIMPLEST,
    var powerYCableEnabled: Boolean = false,

    var roundedCorners: Boolean = false,
    var selectedSpecialFixtures: List<String> = emptyList(),

    var cornerTiles: Set<CornerPosition> = emptySet(),

    var triangleTiles: Set<TrianglePosition> = emptySet(),

    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),

    var placedFixtures: List<PlacedFixture> = emptyList(),

    var disabledTiles: Set<TileCell> = emptySet(),

    var halfTiles: Set<HalfTile> = emptySet(),

    var hangGapMode: HangGapMode? = null,

    var curveAngles: List<Double> = emptyList(),

    var customSpec: CustomProduct? = null,

    var catalogProductId: String? = null,

    var catalogSpecOverride: CustomProduct? = null,

    var projectorSpec: ProjectorSpec? = null,

    var redundancy: Boolean = true,

    var cdRedundancy: Boolean = true,

    var processorRedundancy: Boolean = false,

    var brightnessPercent: Double = 100.0,

    var rigging: RiggingMethod = RiggingMethod.HANGING,

    var colorIndex: Int = 0,

    var groupMirrorMode: Boolean = false,

    var groupUnifiedMode: Boolean = false,
    var groupUnifiedPower: Boolean = false,

    var groupPanelCol: Int = 0,
    var groupPanelRow: Int = 0,

    var producerPanelCol: Int = 0,
    var producerPanelRow: Int = 0,

    var producerPositionInitialized: Boolean = false,

    var previzOrientation: PrevizOrientation = PrevizOrientation.UPRIGHT,

    var groupCanvasY: Int = 0,

    var canvasSplitCol: Int? = null,

    var processorSplitCols: List<Int>? = null,

    var processorSplitAxis: ProcessorSplitAxis = ProcessorSplitAxis.AUTO,

    var processorSplitRows: List<Int>? = null,

    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,

    var groupSplitPx: Int? = null,
    var groupSplitPxList: List<Int>? = null,

    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.PHYSICAL_LAYOUT,
    var canvasSplitRows: Int = 1,
    var canvasRowSpacingY: Int = 0,
    var canvasSplitCols: Int = 1,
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
    var signalWiring: SignalWiringData? = null,
    var powerWiring: PowerWiringData? = null,

    var pillOffsetFX: Double = 0.0,
    var pillOffsetFY: Double = 0.0,
    var logoOffsetFX: Double = 0.0,
    var logoOffsetFY: Double = 0.0,
    var smpteOffsetFX: Double = 0.0,
    var smpteOffsetFY: Double = 0.0,

    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double = 1.0,
) {

}
