/*
 * Holds one screen wall's full configuration as a single serializable record. It covers the panel
 * grid, processor and wiring choices, shape tiles, canvas placement and splits, manual overrides,
 * and overlay positions and scales. Every field is a constructor property, so equals, hashCode,
 * copy() and the generated serializer all cover the whole set. Almost every field is a var, so
 * holders of a reference edit it in place. copy() gives a new record that keeps the same id unless
 * one is passed.
 */
package com.lorlanix.models

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * The id default draws a fresh random UUID only when no id is given, so decoding a stored record
 * keeps its original id. Every UUID field, nullable or not, goes through UUIDSerializer. On
 * decoding, fields with defaults, such as the 0.5 offsets, 1.0 scales and null split lists, may be
 * missing from the input. Fields without defaults, including smpteOffsetFX and smpteScale, must be
 * present. Because equality and hashing read the mutable fields, changing any var changes the hash
 * of an instance already held in a hashed set or map. groupCanvasCrop is a val and changes only
 * through copy().
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UUIDSerializer::class) val id: UUID = UUID.randomUUID(),
    var name: String,
    var groupName: String,
    var widthPanels: Int,
    var heightRows: Int,
    var firstRowHalf: Boolean,
    var lastRowHalf: Boolean,
    var product: ProductType,

    // Processore
    var processorType: ProcessorType,
    @Serializable(with = UUIDSerializer::class) var processorGroupID: UUID?,
    @Serializable(with = UUIDSerializer::class) var subgroupID: UUID?,
    var subgroupName: String,
    @Serializable(with = UUIDSerializer::class) var processorPoolID: UUID?,
    var frequency: Frequency,
    var bitDepth: BitDepth,
    var portFormula: PortFormula,
    var heliosSwitchMode: HeliosSwitchMode,
    var heliosRedundancyMode: HeliosRedundancyMode,
    var ultraLowLatency: Boolean,
    var ullCabling: UllCabling,
    var mxReceivingCard: MXReceivingCard,
    var mxPortMode: MXPortMode,
    var mxConnection: MXSignalConnection,
    var mxCvtBox: MXCvtBox,
    var mxFiber: MXFiberType,
    var mxRedundancyMode: MXRedundancyMode,
    var mxCustomBackups: List<MXBackupPair>,
    var hChassis: HChassis,

    // Cablaggio
    var wiringRoutingMode: WiringRoutingMode,
    var powerWiringRoutingMode: WiringRoutingMode,
    var powerWattFormula: PowerWattFormula,
    var powerPortFormula: PortFormula,
    var powerYCableEnabled: Boolean,

    // Forma
    var roundedCorners: Boolean,
    var selectedSpecialFixtures: List<String>,
    var cornerTiles: Set<CornerPosition>,
    var triangleTiles: Set<TrianglePosition>,
    var bigTriangleTiles: Set<BigTrianglePosition>,
    var placedFixtures: List<PlacedFixture>,
    var disabledTiles: Set<TileCell>,

    // Half-tile
    var halfTiles: Set<HalfTile>,

    // Calcolo
    var hangGapMode: HangGapMode?,

    // Curvatura
    var curveAngles: List<Double>,

    // Custom
    var customSpec: CustomProduct?,

    // Catalogo / proiettore
    var catalogProductId: String?,
    var catalogSpecOverride: CustomProduct?,
    var projectorSpec: ProjectorSpec?,

    // Ridondanza
    var redundancy: Boolean,
    var cdRedundancy: Boolean,
    var processorRedundancy: Boolean,

    // Schermo
    var brightnessPercent: Double,

    // Appendimento
    var rigging: RiggingMethod,

    // Colore
    var colorIndex: Int,

    // Gruppo
    var groupMirrorMode: Boolean,
    var groupUnifiedMode: Boolean,
    var groupUnifiedPower: Boolean,
    var groupPanelCol: Int,
    var groupPanelRow: Int,

    // Posizione in canvas Producer
    var producerPanelCol: Int,
    var producerPanelRow: Int,
    var producerPositionInitialized: Boolean,
    var previzOrientation: PrevizOrientation,
    var groupCanvasY: Int = 0,

    // Offset singolo group
    var canvasSplitCol: Int? = null,
    var processorSplitCols: List<Int>? = null,
    var processorSplitAxis: ProcessorSplitAxis,
    var processorSplitRows: List<Int>? = null,
    var canvasSplitOffsetX: Int = 0,
    var canvasSplitOffsetY: Int = 0,
    var groupSplitPx: Int? = null,
    var groupSplitPxList: List<Int>? = null,

    // Canvas remap
    var canvasRemapContentMode: CanvasRemapContentMode,
    var canvasSplitRows: Int,
    var canvasRowSpacingY: Int,
    var canvasSplitCols: Int,
    var canvasColSpacingX: Int,
    var canvasRemapSectionColors: Boolean,
    var canvasRemapShiftX: Int,

    // Porte extra
    var extraProcessors: Int,

    // Power Calculator — standard elettrico selezionato
    var screenPowerStandard: PowerStandard?,

    // Override canvas
    var manualCanvasWidth: Int?,
    var manualCanvasHeight: Int?,
    var manualCanvasOffsetX: Int = 0,
    var manualCanvasOffsetY: Int = 0,
    var savedCanvasOverride: SavedCanvasOverride? = null,
    val groupCanvasCrop: CanvasCrop?,

    // Dati cablaggio
    var signalWiring: SignalWiringData?,
    var powerWiring: PowerWiringData?,

    var pillOffsetFX: Double = 0.5,  var pillOffsetFY: Double = 0.5,
    var logoOffsetFX: Double = 0.5,  var logoOffsetFY: Double = 0.5,
    var smpteOffsetFX: Double, var smpteOffsetFY: Double,
    var pillScale: Double = 1.0,
    var logoScale: Double = 1.0,
    var smpteScale: Double,
)
