/*
 * Holds the complete configuration of one screen wall as a single immutable value that
 * kotlinx.serialization can save and load. Nearly every property has a default, so a wall can be
 * built from a few arguments and adjusted afterwards through copy(), with no setters and no shared
 * mutable state. Collections default to empty lists or sets and optional parts default to null.
 * The UUID-typed properties, the wall's own identity and the optional links to other objects, go
 * through UuidSerializer, because kotlinx.serialization has no built-in UUID support here. Saving
 * and loading rely entirely on the generated serializer, so the property list itself acts as the
 * stored format.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * riggingMethod, previzOrientation and processorSplitAxis have no defaults, so every constructor
 * call must pass them, and decoding fails if any of them is missing from the input. A missing
 * property that has a default is filled from that default. A missing uuid therefore produces a new
 * random identity on every decode rather than keeping a stable one. Data-class equality compares
 * every property, including view flags such as showGrid and the selectedPointIds set, so two walls
 * that differ only in their current selection are not equal.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UuidSerializer::class)
    val uuid: UUID = UUID.randomUUID(),
    val name: String = "Wall",
    val mcObjectId: String = "",
    val cellW: Int = 0,
    val cellH: Int = 0,
    val mosaicLink: Boolean = false,
    val customType: Boolean = false,
    val type: ProductType = ProductType.InfiLED_Value,
    val processor: ProcessorType = ProcessorType.NovaStarT50,
    @Serializable(with = UuidSerializer::class)
    val proc2UUID: UUID? = null,
    @Serializable(with = UuidSerializer::class)
    val m1TesseraChassisId: UUID? = null,
    val originalIrgMcObjectId: String = "",
    @Serializable(with = UuidSerializer::class)
    val scaleMethod: UUID? = null,
    val frequency: Frequency = Frequency.Freq3840,
    val bitDepth: BitDepth = BitDepth.Depth14,
    val portFormula: PortFormula = PortFormula.SaramonicRGBect,
    val heliosMode: HeliosSwitchMode = HeliosSwitchMode.Mode1,
    val heliosRedundancy: HeliosRedundancyMode = HeliosRedundancyMode.Off,
    val heliosUserChoseMode: Boolean = false,
    val heliosUllCabling: UllCabling = UllCabling.Standard,
    val m1ReceivingCard: MXReceivingCard = MXReceivingCard.Simple,
    val m1PortMode: MXPortMode = MXPortMode.Standalone,
    val m1SignalConnection: MXSignalConnection = MXSignalConnection.PortDuplication,
    val m1CvtBox: MXCvtBox = MXCvtBox.microSDI_12G,
    val m1FiberType: MXFiberType = MXFiberType.SM,
    val m1RedundancyMode: MXRedundancyMode = MXRedundancyMode.Off,
    // MX (M40/M21) per-port card breakdown — see models.MXPortAssignment.
    val mxCardLayout: List<MXPortAssignment> = emptyList(),
    val cinemaChassis: HChassis = HChassis.NovaX,
    val cinemaRouting: WiringRoutingMode = WiringRoutingMode.MatrixSplicing,
    val widePitchChassis: WiringRoutingMode = WiringRoutingMode.SingleRow,
    val powerFormula: PowerWattFormula = PowerWattFormula.InfiLED_050,
    val manualPorts: PortFormula = PortFormula.SaramonicRGBect,
    val powerCustom: Boolean = false,
    val powerPortSplit: Boolean = false,
    val powerPortLedCounts: List<Int> = emptyList(),
    val excludedPointIds: Set<Int> = emptySet(),
    val excludedCells: Set<LEDCell.GridID> = emptySet(),
    val shapeExcludedGridCells: Set<LEDCell.GridID> = emptySet(),
    val spacerIds: List<Int> = emptyList(),
    val lockedPointIds: Set<Int> = emptySet(),
    val selectedPointIds: Set<Int> = emptySet(),
    val hangGapMode: HangGapMode? = null,
    val customCustomProducts: List<CustomProduct> = emptyList(),
    val customProduct: CustomProduct? = null,
    val customCustomProductId: String? = null,
    val customEffectiveProduct: CustomProduct? = null,
    val projectorSpec: ProjectorSpec? = null,
    val showProcessors: Boolean = false,
    val showGrid: Boolean = true,
    val showValues: Boolean = true,
    val riggingHeight: Double = 0.0,
    val riggingMethod: RiggingMethod,
    val riggingPoints: Int = 0,
    val showCells: Boolean = true,
    val vectorColors: Boolean = false,
    val custProjSetup: Boolean = false,
    val customDesignX: Int = 0,
    val customDesignY: Int = 0,
    val customDesignW: Int = 0,
    val customDesignH: Int = 0,
    val customViewMode3D: Boolean = false,
    val previzOrientation: PrevizOrientation,
    val irgCanvasMode: Int = 0,
    val splitCount: Int? = null,
    val splitPositions: List<Int>? = null,
    val processorSplitAxis: ProcessorSplitAxis,
    val customOriginalPoints: List<Pair<Double, Double>>? = null,
    val customLogoWidth: Int = 0,
    val customLogoHeight: Int = 0,
    val customLogoIndex: Int? = null,
    val pointsData: List<CustomPlacedPoint>? = null,
    val customMapColorMode: CanvasRemapContentMode = CanvasRemapContentMode.WallContent,
    val customScaleStep: Int = 0,
    val customPixelStep: Int = 0,
    val customPitchStep: Int = 0,
    val customStretchStep: Int = 0,
    val customAllowRounding: Boolean = false,
    val customColorDepth: Int = 0,
    val customRgbGamma: Int = 0,
    val powerStandard: PowerStandard? = null,
    val customAspectMode: Int? = null,
    val customRotationDeg: Int? = null,
    val customScaleMode: Int = 0,
    val customColorConv: Int = 0,
    val savedCanvasOverride: SavedCanvasOverride? = null,
    val signalWiring: SignalWiringData? = null,
    val powerWiring: PowerWiringData? = null,

    val designOriginX: Double = 0.0,
    val designOriginY: Double = 0.0,
    val designAngle: Double = 0.0,
    val designWidth: Double = 0.0,
    val designHeight: Double = 0.0,
    val islandLeft: Double = 0.0,
    val islandTop: Double = 0.0,
    val islandRight: Double = 0.0,
    val islandBottom: Double = 0.0,
)
