/*
 * Holds the full settings of one screen wall as a serializable set of properties, each with a
 * default, so an instance can be built with no arguments and then filled in by decoding. Every
 * property is either a `val` or has a private setter, and no member of the class assigns one after
 * its initializer, so callers only read values. Equality and hashing are written out by hand over
 * every property in the same order. Two walls match only when all fields match, the random id
 * included. A property added later must go into both hashCode and equals, or equal walls could
 * hash differently.
 */
package com.lorlanix.models

import androidx.compose.runtime.internal.StabilityInferred
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Decoding fills the properties that have backing fields. Because each one has an initializer, a
 * field missing from the input keeps its default rather than making decoding fail.
 */
@Serializable
@StabilityInferred(parameters = 0)
class ScreenWall {

    /**
     * Each new instance draws a fresh random id. equals compares id first, so two walls built
     * separately never compare equal, even with identical settings. A decoded wall keeps its
     * stored id only when the input contains one; otherwise it gets a new random id.
     */
    var id: UUID = UUID.randomUUID()
        private set

    /**
     * Strings are compared by content in equals and hashed with String.hashCode, so two names with
     * the same characters count as the same.
     */
    var name: String = ""
        private set

    var groupName: String = ""
        private set

    /**
     * No range check is made here, so a zero, negative or oversized panel count is stored exactly
     * as given.
     */
    var widthPanels: Int = 0
        private set

    var heightRows: Int = 0
        private set

    var firstRowHalf: Boolean = false
        private set

    var lastRowHalf: Boolean = false
        private set

    /**
     * The default is the first declared ProductType constant. Reordering that enum's constants
     * changes the default both for new walls and for decoded input that omits the field. The same
     * holds for every `entries.first()` default below.
     */
    var product: ProductType = ProductType.entries.first()
        private set

    var processorType: ProcessorType = ProcessorType.entries.first()
        private set

    /**
     * These ids are nullable. In hashCode a null contributes 0, and in equals null matches only
     * null.
     */
    var processorGroupID: UUID? = null
        private set

    var subgroupID: UUID? = null
        private set

    var subgroupName: String = ""
        private set

    var processorPoolID: UUID? = null
        private set

    var frequency: Frequency = Frequency.entries.first()
        private set

    var bitDepth: BitDepth = BitDepth.entries.first()
        private set

    var portFormula: PortFormula = PortFormula.entries.first()
        private set

    var heliosSwitchMode: HeliosSwitchMode = HeliosSwitchMode.entries.first()
        private set

    var heliosRedundancyMode: HeliosRedundancyMode = HeliosRedundancyMode.entries.first()
        private set

    var ultraLowLatency: Boolean = false
        private set

    var ullCabling: UllCabling = UllCabling.entries.first()
        private set

    var mxReceivingCard: MXReceivingCard = MXReceivingCard.entries.first()
        private set

    var mxPortMode: MXPortMode = MXPortMode.entries.first()
        private set

    var mxConnection: MXSignalConnection = MXSignalConnection.entries.first()
        private set

    var mxCvtBox: MXCvtBox = MXCvtBox.entries.first()
        private set

    var mxFiber: MXFiberType = MXFiberType.entries.first()
        private set

    var mxRedundancyMode: MXRedundancyMode = MXRedundancyMode.entries.first()
        private set

    /**
     * List equality is ordered, so the same backup pairs in a different order make two walls
     * unequal.
     */
    var mxCustomBackups: List<MXBackupPair> = emptyList()
        private set

    var hChassis: HChassis = HChassis.entries.first()
        private set

    var wiringRoutingMode: WiringRoutingMode = WiringRoutingMode.entries.first()
        private set

    var powerWiringRoutingMode: WiringRoutingMode = WiringRoutingMode.entries.first()
        private set

    var powerWattFormula: PowerWattFormula = PowerWattFormula.entries.first()
        private set

    var powerPortFormula: PortFormula = PortFormula.entries.first()
        private set

    var powerYCableEnabled: Boolean = false
        private set

    var roundedCorners: Boolean = false
        private set

    /**
     * Compared as a list, so both the order of entries and any duplicates affect equality.
     */
    var selectedSpecialFixtures: List<String> = emptyList()
        private set

    /**
     * Set equality ignores order: the same positions added in any order give equal sets and equal
     * hashes.
     */
    var cornerTiles: Set<CornerPosition> = emptySet()
        private set

    var triangleTiles: Set<TrianglePosition> = emptySet()
        private set

    var bigTriangleTiles: Set<BigTrianglePosition> = emptySet()
        private set

    /**
     * Compared element by element in order, so whether two walls match depends on how
     * PlacedFixture defines its own equality.
     */
    var placedFixtures: List<PlacedFixture> = emptyList()
        private set

    /**
     * Set equality means a tile listed twice on input still counts once here.
     */
    var disabledTiles: Set<TileCell> = emptySet()
        private set

    var halfTiles: Set<HalfTile> = emptySet()
        private set

    var hangGapMode: HangGapMode? = null
        private set

    /**
     * Lists compare boxed Doubles with equals, which also treats NaN as equal to NaN and 0.0 as
     * different from -0.0. That matches the compareTo used for the single Double fields.
     */
    var curveAngles: List<Double> = emptyList()
        private set

    /**
     * customSpec, catalogSpecOverride and projectorSpec stay null until set. Null and non-null
     * values never compare equal.
     */
    var customSpec: CustomProduct? = null
        private set

    var catalogProductId: String? = null
        private set

    var catalogSpecOverride: CustomProduct? = null
        private set

    var projectorSpec: ProjectorSpec? = null
        private set

    var redundancy: Boolean = false
        private set

    var cdRedundancy: Boolean = false
        private set

    var processorRedundancy: Boolean = false
        private set

    /**
     * No clamping is done here, so any Double, including NaN or a negative value, is held and
     * compared as is.
     */
    var brightnessPercent: Double = 0.0
        private set

    var rigging: RiggingMethod = RiggingMethod.entries.first()
        private set

    var colorIndex: Int = 0
        private set

    var groupMirrorMode: Boolean = false
        private set

    var groupUnifiedMode: Boolean = false
        private set

    var groupUnifiedPower: Boolean = false
        private set

    var groupPanelCol: Int = 0
        private set

    var groupPanelRow: Int = 0
        private set

    var producerPanelCol: Int = 0
        private set

    var producerPanelRow: Int = 0
        private set

    var producerPositionInitialized: Boolean = false
        private set

    var previzOrientation: PrevizOrientation = PrevizOrientation.entries.first()
        private set

    var groupCanvasY: Int = 0
        private set

    /**
     * Null and 0 are distinct values in equals, but both contribute 0 to hashCode. Two walls
     * differing only here therefore share a hash, and equals still tells them apart.
     */
    var canvasSplitCol: Int? = null
        private set

    /**
     * Null and an empty list are different here. Null adds 0 to the hash, while an empty list adds
     * 1, because List hashing starts from 1.
     */
    var processorSplitCols: List<Int>? = null
        private set

    var processorSplitAxis: ProcessorSplitAxis = ProcessorSplitAxis.entries.first()
        private set

    var processorSplitRows: List<Int>? = null
        private set

    var canvasSplitOffsetX: Int = 0
        private set

    var canvasSplitOffsetY: Int = 0
        private set

    var groupSplitPx: Int? = null
        private set

    /**
     * Same null-versus-empty rule as processorSplitCols: null and an empty list are unequal and
     * hash differently.
     */
    var groupSplitPxList: List<Int>? = null
        private set

    var canvasRemapContentMode: CanvasRemapContentMode = CanvasRemapContentMode.entries.first()
        private set

    var canvasSplitRows: Int = 0
        private set

    var canvasRowSpacingY: Int = 0
        private set

    var canvasSplitCols: Int = 0
        private set

    var canvasColSpacingX: Int = 0
        private set

    var canvasRemapSectionColors: Boolean = false
        private set

    var canvasRemapShiftX: Int = 0
        private set

    var extraProcessors: Int = 0
        private set

    var screenPowerStandard: PowerStandard? = null
        private set

    /**
     * Width and height are nullable, while the two offsets below default to 0 and are never null.
     */
    var manualCanvasWidth: Int? = null
        private set

    var manualCanvasHeight: Int? = null
        private set

    var manualCanvasOffsetX: Int = 0
        private set

    var manualCanvasOffsetY: Int = 0
        private set

    var savedCanvasOverride: SavedCanvasOverride? = null
        private set

    /**
     * Declared `val` with no setter, so even code inside the class cannot reassign it. Its value
     * comes only from the initializer or from decoding, and it still takes part in hashCode and
     * equals.
     */
    val groupCanvasCrop: CanvasCrop? = null

    /**
     * Both wiring objects are nullable. Whether two walls match depends on the equality defined by
     * SignalWiringData and PowerWiringData.
     */
    var signalWiring: SignalWiringData? = null
        private set

    var powerWiring: PowerWiringData? = null
        private set

    /**
     * The offset and scale Doubles all default to 0.0. equals compares them with compareTo and
     * hashCode hashes their bit patterns, so the two stay consistent.
     */
    var pillOffsetFX: Double = 0.0
        private set

    var pillOffsetFY: Double = 0.0
        private set

    var logoOffsetFX: Double = 0.0
        private set

    var logoOffsetFY: Double = 0.0
        private set

    var smpteOffsetFX: Double = 0.0
        private set

    var smpteOffsetFY: Double = 0.0
        private set

    /**
     * A scale of 0.0 is the default and is not replaced or guarded anywhere in this class.
     */
    var pillScale: Double = 0.0
        private set

    var logoScale: Double = 0.0
        private set

    var smpteScale: Double = 0.0
        private set

    /**
     * Folds every property into one Int with the multiply-by-31 scheme, in declaration order. For
     * example, if id hashed to 1 and name to 2, the result after two steps would be 31 * 1 + 2 =
     * 33. Int overflow wraps around silently, which does no harm to hashing. Nothing is cached, so
     * each call walks all properties again.
     */
    override fun hashCode(): Int {
        // Seeding with id means walls with different random ids almost always land in different
        // hash buckets.
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + groupName.hashCode()
        result = 31 * result + widthPanels.hashCode()
        result = 31 * result + heightRows.hashCode()
        result = 31 * result + firstRowHalf.hashCode()
        result = 31 * result + lastRowHalf.hashCode()
        result = 31 * result + product.hashCode()
        result = 31 * result + processorType.hashCode()
        // Each nullable property uses the safe call with an elvis 0, so a null never throws and
        // always contributes 0.
        result = 31 * result + (processorGroupID?.hashCode() ?: 0)
        result = 31 * result + (subgroupID?.hashCode() ?: 0)
        result = 31 * result + subgroupName.hashCode()
        result = 31 * result + (processorPoolID?.hashCode() ?: 0)
        result = 31 * result + frequency.hashCode()
        result = 31 * result + bitDepth.hashCode()
        result = 31 * result + portFormula.hashCode()
        result = 31 * result + heliosSwitchMode.hashCode()
        result = 31 * result + heliosRedundancyMode.hashCode()
        result = 31 * result + ultraLowLatency.hashCode()
        result = 31 * result + ullCabling.hashCode()
        result = 31 * result + mxReceivingCard.hashCode()
        result = 31 * result + mxPortMode.hashCode()
        result = 31 * result + mxConnection.hashCode()
        result = 31 * result + mxCvtBox.hashCode()
        result = 31 * result + mxFiber.hashCode()
        result = 31 * result + mxRedundancyMode.hashCode()
        // Collection hashes follow their own contracts: lists depend on order, while sets add up
        // element hashes regardless of order. This matches how equals compares them.
        result = 31 * result + mxCustomBackups.hashCode()
        result = 31 * result + hChassis.hashCode()
        result = 31 * result + wiringRoutingMode.hashCode()
        result = 31 * result + powerWiringRoutingMode.hashCode()
        result = 31 * result + powerWattFormula.hashCode()
        result = 31 * result + powerPortFormula.hashCode()
        result = 31 * result + powerYCableEnabled.hashCode()
        result = 31 * result + roundedCorners.hashCode()
        result = 31 * result + selectedSpecialFixtures.hashCode()
        result = 31 * result + cornerTiles.hashCode()
        result = 31 * result + triangleTiles.hashCode()
        result = 31 * result + bigTriangleTiles.hashCode()
        result = 31 * result + placedFixtures.hashCode()
        result = 31 * result + disabledTiles.hashCode()
        result = 31 * result + halfTiles.hashCode()
        result = 31 * result + (hangGapMode?.hashCode() ?: 0)
        result = 31 * result + curveAngles.hashCode()
        result = 31 * result + (customSpec?.hashCode() ?: 0)
        result = 31 * result + (catalogProductId?.hashCode() ?: 0)
        result = 31 * result + (catalogSpecOverride?.hashCode() ?: 0)
        result = 31 * result + (projectorSpec?.hashCode() ?: 0)
        result = 31 * result + redundancy.hashCode()
        result = 31 * result + cdRedundancy.hashCode()
        result = 31 * result + processorRedundancy.hashCode()
        // Double.hashCode works from the bit pattern. It gives 0.0 and -0.0 different hashes and
        // gives every NaN the same hash, which agrees with the compareTo check in equals.
        result = 31 * result + brightnessPercent.hashCode()
        result = 31 * result + rigging.hashCode()
        result = 31 * result + colorIndex.hashCode()
        result = 31 * result + groupMirrorMode.hashCode()
        result = 31 * result + groupUnifiedMode.hashCode()
        result = 31 * result + groupUnifiedPower.hashCode()
        result = 31 * result + groupPanelCol.hashCode()
        result = 31 * result + groupPanelRow.hashCode()
        result = 31 * result + producerPanelCol.hashCode()
        result = 31 * result + producerPanelRow.hashCode()
        result = 31 * result + producerPositionInitialized.hashCode()
        result = 31 * result + previzOrientation.hashCode()
        result = 31 * result + groupCanvasY.hashCode()
        result = 31 * result + (canvasSplitCol?.hashCode() ?: 0)
        result = 31 * result + (processorSplitCols?.hashCode() ?: 0)
        result = 31 * result + processorSplitAxis.hashCode()
        result = 31 * result + (processorSplitRows?.hashCode() ?: 0)
        result = 31 * result + canvasSplitOffsetX.hashCode()
        result = 31 * result + canvasSplitOffsetY.hashCode()
        result = 31 * result + (groupSplitPx?.hashCode() ?: 0)
        result = 31 * result + (groupSplitPxList?.hashCode() ?: 0)
        result = 31 * result + canvasRemapContentMode.hashCode()
        result = 31 * result + canvasSplitRows.hashCode()
        result = 31 * result + canvasRowSpacingY.hashCode()
        result = 31 * result + canvasSplitCols.hashCode()
        result = 31 * result + canvasColSpacingX.hashCode()
        result = 31 * result + canvasRemapSectionColors.hashCode()
        result = 31 * result + canvasRemapShiftX.hashCode()
        result = 31 * result + extraProcessors.hashCode()
        result = 31 * result + (screenPowerStandard?.hashCode() ?: 0)
        result = 31 * result + (manualCanvasWidth?.hashCode() ?: 0)
        result = 31 * result + (manualCanvasHeight?.hashCode() ?: 0)
        result = 31 * result + manualCanvasOffsetX.hashCode()
        result = 31 * result + manualCanvasOffsetY.hashCode()
        result = 31 * result + (savedCanvasOverride?.hashCode() ?: 0)
        // Included even though it is a `val`, so a decoded crop value changes the hash like any
        // other field.
        result = 31 * result + (groupCanvasCrop?.hashCode() ?: 0)
        result = 31 * result + (signalWiring?.hashCode() ?: 0)
        result = 31 * result + (powerWiring?.hashCode() ?: 0)
        result = 31 * result + pillOffsetFX.hashCode()
        result = 31 * result + pillOffsetFY.hashCode()
        result = 31 * result + logoOffsetFX.hashCode()
        result = 31 * result + logoOffsetFY.hashCode()
        result = 31 * result + smpteOffsetFX.hashCode()
        result = 31 * result + smpteOffsetFY.hashCode()
        result = 31 * result + pillScale.hashCode()
        result = 31 * result + logoScale.hashCode()
        result = 31 * result + smpteScale.hashCode()
        // The result may be negative after wrapping; hashed collections accept any Int.
        return result
    }

    // Doubles are compared with compareTo (total order), so NaN equals NaN and 0.0 differs from -0.0.
    override fun equals(other: Any?): Boolean {
        // Checking the same reference first skips all field comparisons when a wall is compared
        // with itself.
        if (this === other) return true
        // The class is final, so this check accepts only ScreenWall instances. It also rejects
        // null, since null is not a ScreenWall.
        if (other !is ScreenWall) return false
        // id is compared first, so walls created separately are rejected after a single
        // comparison.
        if (id != other.id) return false
        if (name != other.name) return false
        if (groupName != other.groupName) return false
        if (widthPanels != other.widthPanels) return false
        if (heightRows != other.heightRows) return false
        if (firstRowHalf != other.firstRowHalf) return false
        if (lastRowHalf != other.lastRowHalf) return false
        if (product != other.product) return false
        if (processorType != other.processorType) return false
        if (processorGroupID != other.processorGroupID) return false
        if (subgroupID != other.subgroupID) return false
        if (subgroupName != other.subgroupName) return false
        if (processorPoolID != other.processorPoolID) return false
        if (frequency != other.frequency) return false
        if (bitDepth != other.bitDepth) return false
        if (portFormula != other.portFormula) return false
        if (heliosSwitchMode != other.heliosSwitchMode) return false
        if (heliosRedundancyMode != other.heliosRedundancyMode) return false
        if (ultraLowLatency != other.ultraLowLatency) return false
        if (ullCabling != other.ullCabling) return false
        if (mxReceivingCard != other.mxReceivingCard) return false
        if (mxPortMode != other.mxPortMode) return false
        if (mxConnection != other.mxConnection) return false
        if (mxCvtBox != other.mxCvtBox) return false
        if (mxFiber != other.mxFiber) return false
        if (mxRedundancyMode != other.mxRedundancyMode) return false
        // Ordered list comparison: each element must match at the same index, and the sizes must
        // match.
        if (mxCustomBackups != other.mxCustomBackups) return false
        if (hChassis != other.hChassis) return false
        if (wiringRoutingMode != other.wiringRoutingMode) return false
        if (powerWiringRoutingMode != other.powerWiringRoutingMode) return false
        if (powerWattFormula != other.powerWattFormula) return false
        if (powerPortFormula != other.powerPortFormula) return false
        if (powerYCableEnabled != other.powerYCableEnabled) return false
        if (roundedCorners != other.roundedCorners) return false
        if (selectedSpecialFixtures != other.selectedSpecialFixtures) return false
        // Set comparison ignores order and checks only that both sets hold the same members.
        if (cornerTiles != other.cornerTiles) return false
        if (triangleTiles != other.triangleTiles) return false
        if (bigTriangleTiles != other.bigTriangleTiles) return false
        if (placedFixtures != other.placedFixtures) return false
        if (disabledTiles != other.disabledTiles) return false
        if (halfTiles != other.halfTiles) return false
        if (hangGapMode != other.hangGapMode) return false
        if (curveAngles != other.curveAngles) return false
        if (customSpec != other.customSpec) return false
        if (catalogProductId != other.catalogProductId) return false
        if (catalogSpecOverride != other.catalogSpecOverride) return false
        if (projectorSpec != other.projectorSpec) return false
        if (redundancy != other.redundancy) return false
        if (cdRedundancy != other.cdRedundancy) return false
        if (processorRedundancy != other.processorRedundancy) return false
        // Using compareTo instead of `==` on the primitive keeps equals in line with the bit-based
        // Double.hashCode above. Without that, walls holding NaN would be unequal to themselves
        // yet share a hash.
        if (brightnessPercent.compareTo(other.brightnessPercent) != 0) return false
        if (rigging != other.rigging) return false
        if (colorIndex != other.colorIndex) return false
        if (groupMirrorMode != other.groupMirrorMode) return false
        if (groupUnifiedMode != other.groupUnifiedMode) return false
        if (groupUnifiedPower != other.groupUnifiedPower) return false
        if (groupPanelCol != other.groupPanelCol) return false
        if (groupPanelRow != other.groupPanelRow) return false
        if (producerPanelCol != other.producerPanelCol) return false
        if (producerPanelRow != other.producerPanelRow) return false
        if (producerPositionInitialized != other.producerPositionInitialized) return false
        if (previzOrientation != other.previzOrientation) return false
        if (groupCanvasY != other.groupCanvasY) return false
        // The `!=` operator on nullable values handles null on either side without throwing: null
        // equals only null.
        if (canvasSplitCol != other.canvasSplitCol) return false
        if (processorSplitCols != other.processorSplitCols) return false
        if (processorSplitAxis != other.processorSplitAxis) return false
        if (processorSplitRows != other.processorSplitRows) return false
        if (canvasSplitOffsetX != other.canvasSplitOffsetX) return false
        if (canvasSplitOffsetY != other.canvasSplitOffsetY) return false
        if (groupSplitPx != other.groupSplitPx) return false
        if (groupSplitPxList != other.groupSplitPxList) return false
        if (canvasRemapContentMode != other.canvasRemapContentMode) return false
        if (canvasSplitRows != other.canvasSplitRows) return false
        if (canvasRowSpacingY != other.canvasRowSpacingY) return false
        if (canvasSplitCols != other.canvasSplitCols) return false
        if (canvasColSpacingX != other.canvasColSpacingX) return false
        if (canvasRemapSectionColors != other.canvasRemapSectionColors) return false
        if (canvasRemapShiftX != other.canvasRemapShiftX) return false
        if (extraProcessors != other.extraProcessors) return false
        if (screenPowerStandard != other.screenPowerStandard) return false
        if (manualCanvasWidth != other.manualCanvasWidth) return false
        if (manualCanvasHeight != other.manualCanvasHeight) return false
        if (manualCanvasOffsetX != other.manualCanvasOffsetX) return false
        if (manualCanvasOffsetY != other.manualCanvasOffsetY) return false
        if (savedCanvasOverride != other.savedCanvasOverride) return false
        // Compared like every other field, so walls decoded with different crops are unequal even
        // though the property cannot be reassigned.
        if (groupCanvasCrop != other.groupCanvasCrop) return false
        if (signalWiring != other.signalWiring) return false
        if (powerWiring != other.powerWiring) return false
        // Offsets and scales use the same compareTo rule as brightnessPercent, for the same
        // consistency with hashCode.
        if (pillOffsetFX.compareTo(other.pillOffsetFX) != 0) return false
        if (pillOffsetFY.compareTo(other.pillOffsetFY) != 0) return false
        if (logoOffsetFX.compareTo(other.logoOffsetFX) != 0) return false
        if (logoOffsetFY.compareTo(other.logoOffsetFY) != 0) return false
        if (smpteOffsetFX.compareTo(other.smpteOffsetFX) != 0) return false
        if (smpteOffsetFY.compareTo(other.smpteOffsetFY) != 0) return false
        if (pillScale.compareTo(other.pillScale) != 0) return false
        if (logoScale.compareTo(other.logoScale) != 0) return false
        if (smpteScale.compareTo(other.smpteScale) != 0) return false
        // Reached only when every property has matched. Equal walls therefore always return the
        // same hashCode.
        return true
    }
}
