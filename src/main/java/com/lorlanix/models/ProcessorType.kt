/*
 * Catalogs the supported LED processors and controllers as a serializable enum. Each constant's
 * capacity figures (panel ports, raster limits, pixel budgets, allowed bit depths) and UI text are
 * looked up through when expressions keyed on the constant, not stored as constructor fields. A
 * few base classification flags (isCoex, isMxProCard, isHSeriesCard, isFiveGig) feed many derived
 * properties, so changing one flag also shifts coexMinLoadWidth, supportsCvt, isBeta, familyName
 * and the labels built from them. Parallel card variants collapse through familyLead into one
 * picker row; the companion's pickerEntries orders those rows by manufacturerOrder, and
 * matchesSearch searches across a whole family. The companion also turns frame rate and bit depth
 * into per-port and per-uplink pixel capacity, reading a table at listed frame rates and using a
 * formula otherwise. Apart from serialName and manufacturerOrder, every value is recomputed on
 * each read.
 */
package com.lorlanix.models

import kotlin.math.roundToInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProcessorType(val serialName: String) {
    /**
     * The annotation string and the serialName argument are separate literals, so keep them
     * identical when adding a constant. A new constant also stops the build until it gets a row in
     * every when below that has no else branch; properties with an else branch fall back silently
     * instead.
     */
    @SerialName("Brompton SX40") BROMPTON_SX40("Brompton SX40"),
    @SerialName("Brompton SQ200") BROMPTON_SQ200("Brompton SQ200"),
    @SerialName("Brompton Tessera M2B") BROMPTON_M2B("Brompton Tessera M2B"),
    @SerialName("Brompton Tessera S8") BROMPTON_S8("Brompton Tessera S8"),
    @SerialName("Megapixel VR Helios") MEGAPIXEL_HELIOS("Megapixel VR Helios"),
    @SerialName("Novastar MCTRL4K") NOVA_MCTRL4K("Novastar MCTRL4K"),
    @SerialName("Novastar VX1000") NOVA_VX1000("Novastar VX1000"),
    @SerialName("Novastar VX4S") NOVA_VX4S("Novastar VX4S"),
    @SerialName("Novastar MCTRL660 Pro") NOVA_MCTRL660_PRO("Novastar MCTRL660 Pro"),
    @SerialName("Colorlight X4") COLORLIGHT_X4("Colorlight X4"),
    @SerialName("Colorlight X6") COLORLIGHT_X6("Colorlight X6"),
    @SerialName("Colorlight X16") COLORLIGHT_X16("Colorlight X16"),
    @SerialName("Colorlight X20") COLORLIGHT_X20("Colorlight X20"),
    @SerialName("Colorlight X26") COLORLIGHT_X26("Colorlight X26"),
    @SerialName("Colorlight X40") COLORLIGHT_X40("Colorlight X40"),
    @SerialName("Novastar MX20") NOVA_MX20("Novastar MX20"),
    @SerialName("Novastar MX30") NOVA_MX30("Novastar MX30"),
    @SerialName("Novastar MX40 Pro") NOVA_MX40("Novastar MX40 Pro"),
    @SerialName("Novastar KC40") NOVA_KC40("Novastar KC40"),
    @SerialName("Novastar KU20") NOVA_KU20("Novastar KU20"),
    @SerialName("Novastar CX40 Pro") NOVA_CX40_PRO("Novastar CX40 Pro"),
    @SerialName("Novastar MX2000 Pro 1G") NOVA_MX2000_PRO_1G("Novastar MX2000 Pro 1G"),
    @SerialName("Novastar MX2000 Pro 5G") NOVA_MX2000_PRO_5G("Novastar MX2000 Pro 5G"),
    @SerialName("Novastar MX6000 Pro 1G") NOVA_MX6000_PRO_1G("Novastar MX6000 Pro 1G"),
    @SerialName("Novastar MX6000 Pro 5G") NOVA_MX6000_PRO_5G("Novastar MX6000 Pro 5G"),
    @SerialName("Novastar H Series 20xRJ45") NOVA_H_20XRJ45("Novastar H Series 20xRJ45"),
    @SerialName("Novastar H Series 16xRJ45+2xFiber") NOVA_H_16XRJ45_FIBER("Novastar H Series 16xRJ45+2xFiber"),
    @SerialName("Novastar H Series 4xFiber") NOVA_H_4XFIBER("Novastar H Series 4xFiber");

    /**
     * Full UI label. For several entries it differs from serialName (the card variants spell out
     * the card in parentheses), so it cannot be used as a key to find or decode a constant.
     */
    val displayName: String get() = when (this) {
        BROMPTON_SX40 -> "Brompton Tessera SX40"
        BROMPTON_SQ200 -> "Brompton Tessera SQ200"
        BROMPTON_M2B -> "Brompton Tessera M2B"
        BROMPTON_S8 -> "Brompton Tessera S8"
        NOVA_MCTRL4K -> "Novastar MCTRL4K"
        NOVA_VX1000 -> "Novastar VX1000"
        NOVA_VX4S -> "Novastar VX4S"
        NOVA_MCTRL660_PRO -> "Novastar MCTRL660 Pro"
        COLORLIGHT_X4 -> "Colorlight X4"
        COLORLIGHT_X6 -> "Colorlight X6"
        COLORLIGHT_X16 -> "Colorlight X16"
        COLORLIGHT_X20 -> "Colorlight X20"
        COLORLIGHT_X26 -> "Colorlight X26"
        COLORLIGHT_X40 -> "Colorlight X40"
        MEGAPIXEL_HELIOS -> "Megapixel VR Helios"
        NOVA_MX20 -> "Novastar MX20"
        NOVA_MX30 -> "Novastar MX30"
        NOVA_MX40 -> "Novastar MX40 Pro"
        NOVA_KC40 -> "Novastar KC40"
        NOVA_KU20 -> "Novastar KU20"
        NOVA_CX40_PRO -> "Novastar CX40 Pro"
        NOVA_MX2000_PRO_1G -> "Novastar MX2000 Pro (1G fiber card)"
        NOVA_MX2000_PRO_5G -> "Novastar MX2000 Pro (5G fiber card)"
        NOVA_MX6000_PRO_1G -> "Novastar MX6000 Pro (1G fiber card)"
        NOVA_MX6000_PRO_5G -> "Novastar MX6000 Pro (5G fiber card)"
        NOVA_H_20XRJ45 -> "Novastar H Series (H_20xRJ45 card)"
        NOVA_H_16XRJ45_FIBER -> "Novastar H Series (H_16xRJ45+2xFiber card)"
        NOVA_H_4XFIBER -> "Novastar H Series (H_4xFiber card)"
    }

    /** Short name for dense layouts — chart axis labels, print headers */
    val shortName: String
        get() = when (this) {
            // Exhaustive like displayName; besides labels, these values feed familyShortName,
            // variantLabel's fallback and matchesSearch.
            BROMPTON_SX40 -> "SX40"
            BROMPTON_SQ200 -> "SQ200"
            BROMPTON_M2B -> "M2"
            BROMPTON_S8 -> "S8"
            NOVA_MCTRL4K -> "MCTRL4K"
            NOVA_VX1000 -> "VX1000"
            NOVA_VX4S -> "VX4S"
            NOVA_MCTRL660_PRO -> "MCTRL660"
            COLORLIGHT_X4 -> "X4"
            COLORLIGHT_X6 -> "X6"
            COLORLIGHT_X16 -> "X16"
            COLORLIGHT_X20 -> "X20"
            COLORLIGHT_X26 -> "X26"
            COLORLIGHT_X40 -> "X40"
            MEGAPIXEL_HELIOS -> "Helios"
            NOVA_MX20 -> "MX20"
            NOVA_MX30 -> "MX30"
            NOVA_MX40 -> "MX40"
            NOVA_KC40 -> "KC40"
            NOVA_KU20 -> "KU20"
            NOVA_CX40_PRO -> "CX40 Pro"
            NOVA_MX2000_PRO_1G -> "MX2000 1G"
            NOVA_MX2000_PRO_5G -> "MX2000 5G"
            NOVA_MX6000_PRO_1G -> "MX6000 1G"
            NOVA_MX6000_PRO_5G -> "MX6000 5G"
            NOVA_H_20XRJ45 -> "H 20xRJ45"
            NOVA_H_16XRJ45_FIBER -> "H 16xRJ45"
            NOVA_H_4XFIBER -> "H 4xFiber"
        }

    /** NovaStar COEX series controllers */
    val isCoex: Boolean get() = this == NOVA_MX20 || this == NOVA_MX30 ||
        this == NOVA_MX40 || this == NOVA_KC40 || this == NOVA_KU20 ||
        this == NOVA_CX40_PRO || isMxProCard
    /** Modular MX Pro series: each output card drives its own CVT box */
    val isMxProCard: Boolean get() = this == NOVA_MX2000_PRO_1G || this == NOVA_MX2000_PRO_5G ||
        this == NOVA_MX6000_PRO_1G || this == NOVA_MX6000_PRO_5G
    /** H Series video wall splicers: one sending card per routing unit */
    val isHSeriesCard: Boolean get() = this == NOVA_H_20XRJ45 || this == NOVA_H_16XRJ45_FIBER ||
        this == NOVA_H_4XFIBER
    /** One card is one routing unit (MX Pro output card or H Series sending card) */
    val isCardUnit: Boolean get() = isMxProCard || isHSeriesCard
    /**
     * Three types: the one non-card 5G controller and the two 5G isMxProCard variants. It gates
     * hasReceivingCardChoice.
     */
    val isFiveGig: Boolean get() = this == NOVA_CX40_PRO || this == NOVA_MX2000_PRO_5G || this == NOVA_MX6000_PRO_5G
    /**
     * True for every isCoex type except the three isFiveGig ones. That leaves the 1G card variants
     * and the gigabit isCoex controllers with a choice.
     */
    val hasReceivingCardChoice: Boolean get() = isCoex && !isFiveGig
    /** Min controllable load-area width in px; narrower areas lose capacity */
    val coexMinLoadWidth: Int? get() = when {
        // Branch order matters. Card units get 192 before the isCoex test runs, and the non-card
        // isFiveGig type is turned to null before isCoex would give it 128. An isCoex type that is
        // neither a card nor 5G falls through to 128, and every non-isCoex type gets null.
        isMxProCard -> 192
        this == NOVA_CX40_PRO -> null
        isCoex -> 128
        else -> null
    }
    /**
     * Covers all isCoex types, which include every isMxProCard, plus one gigabit-table controller
     * and two of the three isHSeriesCard types. The all-RJ45 sending card is the only
     * isHSeriesCard type left out.
     */
    val supportsCvt: Boolean get() = isCoex || this == NOVA_MCTRL4K ||
        this == NOVA_H_16XRJ45_FIBER || this == NOVA_H_4XFIBER
    /**
     * True for the four isMxProCard types and one isHSeriesCard type; every type here is also
     * supportsCvt.
     */
    val opticalOnly: Boolean get() = isMxProCard || this == NOVA_H_4XFIBER
    /** Output cards per modular controller */
    val cardsPerChassis: Int? get() = when (this) {
        // Non-null only for the four isMxProCard types. That is what lets outputDescription and
        // useCaseSummary interpolate it without printing "null".
        NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G -> 2
        NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G -> 8
        else -> null
    }
    /**
     * Non-null for exactly the isMxProCard types, which keeps the !! in familyShortName from
     * throwing. Any new isMxProCard constant needs a row here too.
     */
    val chassisName: String? get() = when (this) {
        NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G -> "MX2000 Pro"
        NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G -> "MX6000 Pro"
        else -> null
    }
    /** NovaStar's official name for the output or sending card */
    val outputCardName: String? get() = when (this) {
        // The 1G and 5G variants map to different card names, and the two chassis sizes share each
        // name. Every non-card type gets null.
        NOVA_MX2000_PRO_1G, NOVA_MX6000_PRO_1G -> "MX_4×10G_Fiber Output Card"
        NOVA_MX2000_PRO_5G, NOVA_MX6000_PRO_5G -> "MX_1×40G_Fiber Output Card"
        NOVA_H_20XRJ45 -> "H_20xRJ45 Sending Card"
        NOVA_H_16XRJ45_FIBER -> "H_16xRJ45+2xFiber Sending Card"
        NOVA_H_4XFIBER -> "H_4xFiber Sending Card"
        else -> null
    }
    /** Short UI noun for a routing unit: "processor", "output card", or "sending card" */
    val unitNoun: String get() = when {
        // isMxProCard and isHSeriesCard never hold for the same constant, so swapping these
        // branches changes nothing. Every other type reads as a processor.
        isMxProCard -> "output card"
        isHSeriesCard -> "sending card"
        else -> "processor"
    }
    /** Novastar controllers that use the gigabit port table */
    val usesNovaGigabitPortTable: Boolean get() = this == NOVA_MCTRL4K ||
        this == NOVA_VX1000 || this == NOVA_VX4S || this == NOVA_MCTRL660_PRO ||
        isHSeriesCard
    /** Backup gets its own processor number on these controllers */
    val backupGetsOwnProcessorNumber: Boolean get() = usesNovaGigabitPortTable

    /** Manufacturer for this product */
    val manufacturer: String get() = when (this) {
        // These strings must match manufacturerOrder character for character, because
        // pickerEntries filters on string equality. A mismatch would drop those types from the
        // picker without any error.
        BROMPTON_SX40, BROMPTON_SQ200, BROMPTON_M2B, BROMPTON_S8 -> "Brompton"
        NOVA_MCTRL4K, NOVA_VX1000, NOVA_VX4S, NOVA_MCTRL660_PRO,
        NOVA_MX20, NOVA_MX30, NOVA_MX40, NOVA_KC40, NOVA_KU20, NOVA_CX40_PRO,
        NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G, NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G,
        NOVA_H_20XRJ45, NOVA_H_16XRJ45_FIBER, NOVA_H_4XFIBER -> "Novastar"
        COLORLIGHT_X4, COLORLIGHT_X6, COLORLIGHT_X16, COLORLIGHT_X20, COLORLIGHT_X26, COLORLIGHT_X40 -> "Colorlight"
        MEGAPIXEL_HELIOS -> "Megapixel VR"
    }

    /** Total panel ports across all modules/cards */
    val portsPerUnit: Int get() = when (this) {
        // Counts are per routing unit, so a card type reports one card's ports, not a whole
        // chassis. The trailing comments show the fan-out, e.g. 4 outputs × 10 ports = 40.
        BROMPTON_SX40 -> 40          // 4× 10GbE outputs → XD boxes, 10 ports each
        // 240 equals qdsBoxesPerUnit × qdsPortsPerBox × portsPerDistributionBox = 2 × 12 × 10, so
        // change these values together.
        BROMPTON_SQ200 -> 240        // 2× 100G outputs → 2 QD-S boxes → 2×12 XD boxes × 10 ports
        BROMPTON_M2B -> 4
        BROMPTON_S8 -> 8
        NOVA_MCTRL4K -> 16           // 16 1GbE
        NOVA_VX1000 -> 10            // 10 1GbE only
        NOVA_VX4S -> 4               // 4 1GbE
        NOVA_MCTRL660_PRO -> 6       // 6 1GbE
        COLORLIGHT_X4 -> 4
        COLORLIGHT_X6 -> 6
        COLORLIGHT_X16 -> 16
        COLORLIGHT_X20 -> 20
        COLORLIGHT_X26 -> 26
        COLORLIGHT_X40 -> 40
        // 96 is 8 switches times the 12 that portsPerDistributionBox returns for
        // usesHeliosSwitches.
        MEGAPIXEL_HELIOS -> 96        // 8 switches × 12 ports (1GbE or 2.5GbE)
        NOVA_MX20 -> 6               // 6 panel ports (+ 2× 10G opt backup)
        NOVA_MX30 -> 10              // 10 panel ports (+ 2× 10G opt backup)
        NOVA_MX40 -> 20              // 20 panel ports (40 via 4× 10G opt → CVT10)
        NOVA_KC40 -> 20              // 20 panel ports (optionally 4× 10G opt → CVT)
        NOVA_KU20 -> 6               // 6 panel ports (optionally 1× 10G opt → CVT10)
        NOVA_CX40_PRO -> 6           // 6 5G ports (or 40G opt → CVT8-5G, ports 7-8 unused)
        // Per card; cardsPerChassis is not multiplied in, so a full 8-card chassis is eight units
        // of 40 ports each.
        NOVA_MX2000_PRO_1G, NOVA_MX6000_PRO_1G -> 40  // per card: 4× 10G opt → 10 ports each
        NOVA_MX2000_PRO_5G, NOVA_MX6000_PRO_5G -> 8   // per card: 1× 40G opt → CVT8-5G
        NOVA_H_20XRJ45 -> 20               // per sending card: 20 1GbE
        NOVA_H_16XRJ45_FIBER -> 16         // per sending card: 16 1GbE (2×8 via 2 OPT)
        NOVA_H_4XFIBER -> 32               // per sending card: 4×10G → 8 each
    }

    /** Maximum pixels per single Ethernet port. Null = no fixed single-port
     *  limit (the board-level pixel budget applies instead). */
    val fixedMaxPixelsPerPort: Int? get() = when (this) {
        // 655,360 px/port
        COLORLIGHT_X4, COLORLIGHT_X6, COLORLIGHT_X16, COLORLIGHT_X20,
        COLORLIGHT_X26, COLORLIGHT_X40 -> 655_360
        else -> null
    }

    /** QD-S boxes per unit (Brompton SQ200: 2) */
    val qdsBoxesPerUnit: Int get() = if (this == BROMPTON_SQ200) 2 else 0
    /**
     * Zero for every type except the one where usesQDSBoxes is true, so any product of these three
     * fields is zero for all other types.
     */
    val qdsPortsPerBox: Int get() = if (this == BROMPTON_SQ200) 12 else 0
    /** Total pixel budget behind each QD-S box */
    val qdsPortPixelBudget: Int get() = if (this == BROMPTON_SQ200) 5_250_000 else 0

    /**
     * Width limit in pixels, paired with maxPixelHeight and given per card for card types. There
     * is no else branch, so each new constant needs a value.
     */
    val maxPixelWidth: Int get() = when (this) {
        BROMPTON_SX40 -> 4094
        BROMPTON_SQ200 -> 8192
        BROMPTON_M2B -> 1920
        BROMPTON_S8 -> 4094
        NOVA_MCTRL4K -> 7680
        NOVA_VX1000 -> 10000
        NOVA_VX4S -> 3840
        NOVA_MCTRL660_PRO -> 8192
        COLORLIGHT_X4, COLORLIGHT_X16, COLORLIGHT_X20, COLORLIGHT_X26, COLORLIGHT_X40 -> 16384
        COLORLIGHT_X6 -> 8192
        MEGAPIXEL_HELIOS -> 8192
        NOVA_MX20 -> 4096          // 4K max canvas
        NOVA_MX30 -> 16384         // 16K canvas
        NOVA_MX40 -> 16384         // 16K canvas
        NOVA_KC40 -> 16384         // 16K canvas
        NOVA_KU20 -> 4096          // 4K max canvas
        NOVA_CX40_PRO -> 8192
        NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G,
        NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G -> 16384
        NOVA_H_20XRJ45 -> 10752
        NOVA_H_16XRJ45_FIBER -> 10240
        NOVA_H_4XFIBER -> 16384
    }

    /**
     * For some types the height limit exceeds the width limit: the usesHeliosSwitches type allows
     * 8192 wide but 16383 tall. Width ≥ height cannot be assumed.
     */
    val maxPixelHeight: Int get() = when (this) {
        BROMPTON_SX40 -> 4095
        BROMPTON_SQ200 -> 4320
        BROMPTON_M2B -> 1080
        BROMPTON_S8 -> 4095
        NOVA_MCTRL4K -> 7680
        NOVA_VX1000 -> 8192
        NOVA_VX4S -> 1920
        NOVA_MCTRL660_PRO -> 1152
        COLORLIGHT_X4, COLORLIGHT_X16, COLORLIGHT_X20, COLORLIGHT_X26, COLORLIGHT_X40 -> 8192
        COLORLIGHT_X6 -> 4096
        MEGAPIXEL_HELIOS -> 16383
        NOVA_MX20 -> 4096
        NOVA_MX30 -> 16384
        NOVA_MX40 -> 16384
        NOVA_KC40 -> 16384
        NOVA_KU20 -> 4096
        NOVA_CX40_PRO -> 8192
        NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G,
        NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G -> 16384
        NOVA_H_20XRJ45 -> 10752
        NOVA_H_16XRJ45_FIBER -> 10240
        NOVA_H_4XFIBER -> 16384
    }

    /** Max raster human-readable: "4094 × 4095 px" (Brompton) or "7680px max (W or H)" (MCTRL4K) */
    val maxRasterDescription: String get() {
        // One type is described by a single shared limit. All others are built from the two
        // properties, e.g. 3840 and 1920 become "3840 × 1920 px". The hard-coded 7680 text is not
        // derived, so it must be edited by hand if that type's limits change.
        return if (this == NOVA_MCTRL4K) "7680px max (W or H)"
        else "$maxPixelWidth × $maxPixelHeight px"
    }

    /**
     * Whole-unit pixel budget, given per card for card types. The largest value is 36,000,000, far
     * below Int.MAX_VALUE.
     */
    val maxTotalPixels: Int get() = when (this) {
        BROMPTON_SX40 -> 9_000_000
        BROMPTON_SQ200 -> 36_000_000
        BROMPTON_M2B -> 1_300_000
        BROMPTON_S8 -> 4_500_000
        NOVA_MCTRL4K -> 8_800_000
        NOVA_VX1000 -> 4_650_000
        NOVA_VX4S -> 2_300_000
        NOVA_MCTRL660_PRO -> 2_300_000
        // For this entry and the 16-port one, the total equals fixedMaxPixelsPerPort ×
        // portsPerUnit: 4 × 655,360 = 2,621,440 and 16 × 655,360 = 10,485,760. The other entries
        // in the group use different figures.
        COLORLIGHT_X4 -> 2_621_440     // 4 × 655,360
        COLORLIGHT_X6 -> 3_900_000     // 6 x 650,000
        COLORLIGHT_X16 -> 10_485_760   // 16 × 655,360
        COLORLIGHT_X20 -> 13_000_000   // 20 x 650,000
        COLORLIGHT_X26 -> 17_030_000
        COLORLIGHT_X40 -> 26_210_000
        MEGAPIXEL_HELIOS -> 35_000_000
        NOVA_MX20 -> 3_900_000         // 6 × 650,000 published per-port
        NOVA_MX30 -> 6_500_000         // 10 × 650,000 published per-port
        NOVA_MX40 -> 9_000_000         // controller-level total cap
        NOVA_KC40 -> 9_000_000
        NOVA_KU20 -> 3_900_000
        NOVA_CX40_PRO -> 9_000_000
        NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G,
        NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G -> 17_694_720  // per-card cap
        NOVA_H_20XRJ45 -> 13_000_000       // per sending card (20 × 650,000)
        NOVA_H_16XRJ45_FIBER -> 10_400_000 // 16 × 650,000
        NOVA_H_4XFIBER -> 20_800_000       // 32 × 650,000
    }

    /** Minimum canvas dimension supported (null = no minimum).
     *  Brompton processors require at least 720px. */
    val minCanvasDimension: Int? get() = when (this) {
        // The same four types are the only ones that reach the else branch of allowedBitDepths.
        BROMPTON_SX40, BROMPTON_SQ200, BROMPTON_M2B, BROMPTON_S8 -> 720
        else -> null
    }

    /** Whether this processor uses XD boxes (SX40: 10 ports per box, 1GbE outputs for LED panels) */
    val usesXDBoxes: Boolean get() = this == BROMPTON_SX40

    /** Whether this processor uses QD-S boxes (SQ200: 12 10G SFP+ ports per box, fan out to XD boxes) */
    val usesQDSBoxes: Boolean get() = this == BROMPTON_SQ200

    /** Megapixel VR Helios: 8× 10GbE SFP+ fiber outputs → network switches
     *  (12 ports each, 1GbE or 2.5GbE) direct-wired to the panels */
    val usesHeliosSwitches: Boolean get() = this == MEGAPIXEL_HELIOS

    /** Whether this processor routes through a distribution tier (XD boxes,
     *  QD-S boxes or Helios network switches). */
    val usesDistributionBoxes: Boolean get() = usesXDBoxes || usesQDSBoxes || usesHeliosSwitches

    /** Distribution box display name (null if controller doesn't use one) */
    val distributionBoxName: String? get() = when {
        // The usesQDSBoxes type reports the same box name and 10-port count as the usesXDBoxes
        // type. This matches the 10 in its 240-port figure in portsPerUnit.
        usesXDBoxes || usesQDSBoxes -> "XD Box"
        usesHeliosSwitches -> "Network Switch"
        else -> null
    }

    /** Distribution box port count (10 for XD box ×1GbE) */
    val portsPerDistributionBox: Int? get() = when {
        usesXDBoxes || usesQDSBoxes -> 10
        usesHeliosSwitches -> 12 // network switches (1GbE or 2.5GbE panel links)
        else -> null
    }

    val isLegacy: Boolean get() = this == BROMPTON_M2B || this == NOVA_VX4S

    /** Beta processors, flagged in the picker */
    val isBeta: Boolean get() = this == COLORLIGHT_X6 || this == NOVA_CX40_PRO ||
        isMxProCard || isHSeriesCard

    /** Picker label: family name plus a "(Beta)" suffix where applicable */
    val pickerLabel: String get() = if (isBeta) "$familyName (Beta)" else familyName

    /** First variant in its family — parallel SKUs of one product line collapse
     *  into a single picker entry (MX2000 Pro, MX6000 Pro, H Series) */
    val familyLead: ProcessorType get() = when (this) {
        // Each variant of a family points at its first-declared member, and that lead points at
        // itself, so applying familyLead twice gives the same result. Types outside these three
        // groups are their own lead.
        NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G -> NOVA_MX2000_PRO_1G
        NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G -> NOVA_MX6000_PRO_1G
        NOVA_H_20XRJ45, NOVA_H_16XRJ45_FIBER, NOVA_H_4XFIBER -> NOVA_H_20XRJ45
        else -> this
    }

    /**
     * True for family leads and for every single-member family; pickerEntries keeps only these.
     */
    val isFamilyLead: Boolean get() = familyLead == this

    /** All parallel SKUs sharing this processor's family (1G/5G variants, etc.) */
    val familyVariants: List<ProcessorType> get() = entries.filter { it.familyLead == familyLead }

    /** Marketing family grouping: the modular MX Pro series shows its chassis
     *  name ("Novastar MX6000 Pro") with variants rendered as 1G/5G cards */
    val familyName: String get() = if (isMxProCard) "Novastar $chassisName"
        else if (isHSeriesCard) "Novastar H Series"
        else displayName

    /** Short family label for tight spots like chart axes */
    val familyShortName: String get() = if (isMxProCard) chassisName!!
        else if (isHSeriesCard) "H Series"
        else shortName

    /** Card-unit discriminator ("Output Card" / "Sending Card") or null */
    val variantKind: String? get() = if (isMxProCard) "Output Card"
        else if (isHSeriesCard) "Sending Card"
        else null

    /** Discriminating pill for a variant: IO bundle for MX Pro, model suffix for regular families */
    val variantLabel: String get() = when (this) {
        // Card types show their card bundle. All others fall back to shortName, which
        // matchesSearch already checks, so for them this adds nothing new to search.
        NOVA_MX2000_PRO_1G, NOVA_MX6000_PRO_1G -> "1G (MX_4×10G_Fiber)"
        NOVA_MX2000_PRO_5G, NOVA_MX6000_PRO_5G -> "5G (MX_1×40G_Fiber)"
        NOVA_H_20XRJ45 -> "H_20xRJ45"
        NOVA_H_16XRJ45_FIBER -> "H_16xRJ45+2xFiber"
        NOVA_H_4XFIBER -> "H_4xFiber"
        else -> shortName
    }

    /** Search matches the family name plus every variant's names and label */
    fun matchesSearch(query: String): Boolean {
        // Trimming and lowercasing make the match case-insensitive and ignore outer spaces.
        // Kotlin's lowercase() uses the root locale, so results do not vary with the device
        // language.
        val q = query.trim().lowercase()
        // A blank or all-space query matches every type, so an empty search box lists everything.
        if (q.isEmpty()) return true
        // Checks the whole family, not just this constant, so a lead matches text that only a
        // sibling carries. For example, "5g" appears only in a 5G variant's variantLabel, yet the
        // 1G lead of that family also matches. familyVariants re-filters all entries on every
        // call.
        return familyVariants.any {
            it.familyName.lowercase().contains(q) ||
            it.displayName.lowercase().contains(q) ||
            it.shortName.lowercase().contains(q) ||
            it.variantLabel.lowercase().contains(q)
        }
    }

    /**
     * Separate from isBeta; this type is not isBeta, so pickerLabel adds no suffix for it.
     */
    val isPrerelease: Boolean get() = this == BROMPTON_SQ200

    /** Supported bit depths, ordered. Order dictates UI segment layout in the
     *  Bit Depth picker. Types not listed here allow every bit depth. */
    val allowedBitDepths: List<BitDepth> get() = when (this) {
        // Order inside each list sets the picker's segment order. Only the four types with
        // minCanvasDimension 720 reach the else branch, which allows every BitDepth in its
        // declaration order.
        NOVA_MCTRL4K, NOVA_VX1000, NOVA_VX4S, NOVA_MCTRL660_PRO ->
            listOf(BitDepth.BIT8, BitDepth.BIT10, BitDepth.BIT12)
        COLORLIGHT_X4, COLORLIGHT_X6, COLORLIGHT_X16, COLORLIGHT_X20,
        COLORLIGHT_X26, COLORLIGHT_X40 -> listOf(BitDepth.BIT8)
        // Only 10 and 12 bit, matching the two bit columns in heliosPixelsPerPort and
        // heliosPixelsPerUplink.
        MEGAPIXEL_HELIOS -> listOf(BitDepth.BIT10, BitDepth.BIT12)
        NOVA_MX20, NOVA_MX30 -> listOf(BitDepth.BIT8, BitDepth.BIT10)
        NOVA_MX40, NOVA_CX40_PRO, NOVA_MX2000_PRO_1G, NOVA_MX2000_PRO_5G,
        NOVA_MX6000_PRO_1G, NOVA_MX6000_PRO_5G ->
            listOf(BitDepth.BIT8, BitDepth.BIT10, BitDepth.BIT12)
        // KC/KU controllers also offer ULL modes
        NOVA_KC40 -> listOf(BitDepth.BIT8, BitDepth.BIT8_ULL, BitDepth.BIT10, BitDepth.BIT10_ULL)
        // These two types are the only ones offering ULL depths. The list order places each ULL
        // segment right after its plain counterpart.
        NOVA_KU20 -> listOf(BitDepth.BIT8, BitDepth.BIT8_ULL)
        NOVA_H_20XRJ45, NOVA_H_16XRJ45_FIBER, NOVA_H_4XFIBER ->
            listOf(BitDepth.BIT8, BitDepth.BIT10)
        else -> BitDepth.entries.toList()
    }

    /**
     * Exhaustive, so each new constant needs a line. The numbers inside are display text, not
     * derived from the numeric properties, so keep them in step by hand.
     */
    val outputDescription: String get() = when (this) {
        BROMPTON_SX40 -> "4 × 10GbE → XD boxes (40 × 1GbE panel ports)"
        BROMPTON_SQ200 -> "2 × 100G QSFP28 → 2 QD-S boxes (12 × 10G SFP+ each) → XD boxes (10 × 1GbE panel ports each)"
        BROMPTON_M2B -> "4 × 1GbE direct panel outputs"
        BROMPTON_S8 -> "8 × 1GbE direct panel outputs"
        NOVA_MCTRL4K -> "16 × 1GbE direct (or via 2 × 10G OPT → CVT boxes; OPT1→1-8, OPT2→9-16) · 650,000 px/port @60Hz 8-bit"
        NOVA_VX1000 -> "10 × 1GbE direct panel outputs · 650,000 px/port @60Hz 8-bit"
        NOVA_VX4S -> "4 × 1GbE direct panel outputs · 650,000 px/port @60Hz 8-bit"
        NOVA_MCTRL660_PRO -> "6 × 1GbE direct panel outputs · 650,000 px/port @60Hz 8-bit"
        COLORLIGHT_X4 -> "4 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X6 -> "6 × 1GbE direct panel outputs (8-bit, 655,360 px/port max) · 3.9M px"
        COLORLIGHT_X16 -> "16 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X20 -> "20 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X26 -> "26 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        COLORLIGHT_X40 -> "40 × 1GbE direct panel outputs (8-bit, 655,360 px/port max)"
        MEGAPIXEL_HELIOS -> "8 × 10GbE SFP+ fiber → 8 network switches × 12 ports (1GbE or 2.5GbE; each switch's 10GbE uplink caps its loaded ports)"
        NOVA_MX20 -> "6 × 1GbE direct panel outputs (+ 2 × 10G OPT backup) · 3.9M px"
        NOVA_MX30 -> "10 × 1GbE direct panel outputs (+ 2 × 10G OPT backup) · 6.5M px"
        NOVA_MX40 -> "20 × 1GbE direct (or 40 × via 4 OPT → CVT10 boxes) · 9M px"
        NOVA_KC40 -> "20 × 1GbE direct (or via 4 OPT → CVT boxes; OPT3/4 mirror OPT1/2) · 9M px"
        NOVA_KU20 -> "6 × 1GbE direct (or via 1 OPT → CVT10/CVT10 Pro box) · 3.9M px"
        NOVA_CX40_PRO -> "6 × 5G direct (or via 40G OPT → CVT8-5G box, ports 7–8 unused) · 2,592,000 px/port @60Hz 8-bit · 9M px"
        // Interpolates cardsPerChassis and chassisName, which are both non-null in these branches,
        // so the text never contains "null". The 8-card chassis, for example, renders "8 cards
        // per" followed by its chassis name.
        NOVA_MX2000_PRO_1G, NOVA_MX6000_PRO_1G -> "Per output card: 4 × 10G OPT → CVT10 boxes (40 × 1GbE) · 17.69M px per card · $cardsPerChassis cards per $chassisName"
        NOVA_MX2000_PRO_5G, NOVA_MX6000_PRO_5G -> "Per output card: 1 × 40G OPT → CVT8-5G box (8 × 5G) · 17.69M px per card · $cardsPerChassis cards per $chassisName"
        NOVA_H_20XRJ45 -> "Per sending card: 20 × 1GbE direct · 13M px · 650,000 px/port @60Hz 8-bit"
        NOVA_H_16XRJ45_FIBER -> "Per sending card: 16 × 1GbE direct (or via 2 OPT → CVT boxes; OPT1→1-8, OPT2→9-16) · 10.4M px"
        NOVA_H_4XFIBER -> "Per sending card: 4 × 10G OPT → CVT boxes (8 ports each, 32 total) · 20.8M px"
    }

    /**
     * Descriptive text per type. Like outputDescription, it repeats figures from the properties
     * above without deriving them.
     */
    val useCaseSummary: String get() = when (this) {
        BROMPTON_SX40 -> "High-pixel-count touring and fixed-install flagship. Delivers 40 × 1GbE panel ports via XD distribution boxes. Up to 9M pixels; custom raster up to 4094 wide or 4095 tall per zone."
        BROMPTON_SQ200 -> "Next-generation very-high-pixel-count processor. " +
            "Each of the 2 × 100G QSFP28 outputs feeds its own QD-S box (12 × 10G SFP+), " +
            "and every 10G port drives an XD box giving 10 × 1GbE panel ports: 240 panel " +
            "ports in total, though the 36M pixel budget binds long before that. " +
            "Panel ports carry the same 1GbE load as an SX40's. " +
            "Up to 36M pixels at 8192×4320 raster."
        BROMPTON_M2B -> "Legacy processor (discontinued). 1080p canvas, 4 direct 1GbE ports. May still be encountered on older touring rigs or fixed installs. Refer to the datasheet for documentation."
        BROMPTON_S8 -> "Mid-range 4K-capable processor. 8 direct 1GbE ports for larger installations without distribution box complexity. Up to 4.5M pixels; custom raster up to 4094 wide or 4095 tall."
        NOVA_MCTRL4K -> "Flagship Novastar processor. 16 direct 1GbE ports for 8K-wide canvas capability via DisplayPort input. " +
            "Up to 8.8M pixels, 7680px max width or height. " +
            "Per-port capacity follows Novastar's published figures: 650,000 px for 8-bit sources and 320,000 px for 10/12-bit (both @60Hz), scaling inversely with frame rate. 10-bit and 12-bit are identical because both ride a 16-bit-per-channel container."
        NOVA_VX1000 -> "All-in-one video controller popular in corporate AV and touring. " +
            "10 direct 1GbE ports with built-in video processing and scaling. " +
            "Up to 4.65M pixels, 10,000×8,192 raster. " +
            "Per-port capacity follows Novastar's published figures: 650,000 px for 8-bit sources and 320,000 px for 10/12-bit (both @60Hz), scaling inversely with frame rate. 10-bit and 12-bit are identical because both ride a 16-bit-per-channel container."
        NOVA_VX4S -> "Legacy mid-range touring processor (older generation). " +
            "4 direct 1GbE ports, up to 2.3M pixels, 3,840×1,920 raster. " +
            "Commonly found on older touring rigs. " +
            "Per-port capacity follows Novastar's published figures: 650,000 px for 8-bit sources and 320,000 px for 10/12-bit (both @60Hz), scaling inversely with frame rate. 10-bit and 12-bit are identical because both ride a 16-bit-per-channel container."
        NOVA_MCTRL660_PRO -> "Mid-range sending controller common in rental and staging. " +
            "6 direct 1GbE ports, up to 2.3M pixels, 8,192×1,152 raster. " +
            "Per-port capacity follows Novastar's published figures: 650,000 px for 8-bit sources and 320,000 px for 10/12-bit (both @60Hz), scaling inversely with frame rate. 10-bit and 12-bit are identical because both ride a 16-bit-per-channel container."
        COLORLIGHT_X4 -> "Entry-level Colorlight processor for smaller installs and touring. 4 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 2.62M pixels, 16,384×8,192 raster."
        COLORLIGHT_X6 -> "Compact Colorlight all-in-one processor with a built-in scaler. 6 × 1GbE ports, 8-bit color only, 655,360 px/port. Up to 3.9M pixels, 8,192×4,096 raster. Inputs top out at 1920×1200@60, so larger screens are scaled up rather than shown 1:1."
        COLORLIGHT_X16 -> "Mid-to-high-end Colorlight processor for rental and staging. 16 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 10.49M pixels, 16,384×8,192 raster."
        COLORLIGHT_X20 -> "High-capacity Colorlight processor for large-scale touring and installs. 20 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 13M pixels, 16,384×8,192 raster."
        COLORLIGHT_X26 -> "High-capacity Colorlight processor for large-scale touring and installs. 26 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 17.03M pixels, 16,384×8,192 raster."
        COLORLIGHT_X40 -> "Flagship Colorlight processor for very large LED touring and fixed installs. 40 × 1GbE ports, 8-bit color only, 655,360 px/port hard limit. Up to 26.21M pixels, 16,384×8,192 raster."
        MEGAPIXEL_HELIOS -> "High-end LED processor by Megapixel VR. 8 × 10GbE SFP+ fiber outputs feed up to 8 network switches, each exposing 12 ports of 1GbE or 2.5GbE to panels. 10–12 bit color only. Up to 35M pixels; raster up to 8192 × 16383 px. Per-port capacity scales with FPS, bit depth, and switch type, and each switch's own 10GbE uplink (4,823,000 px 10-bit / 4,019,000 px 12-bit @60Hz) limits how many of its 12 ports can be fully loaded: 10 at 1GbE, 4 at 2.5GbE."
        NOVA_MX20 -> "Entry all-in-one controller in Novastar's COEX series. " +
            "6 × 1GbE panel ports plus 2 × 10G optical (1 primary + 1 copy backup). " +
            "8/10-bit, up to 3.9M pixels, 4096×4096 raster. Per-port capacity depends on frame rate, bit depth, and receiving-card class (A10s/A8s Pro vs standard)."
        NOVA_MX30 -> "Mid-range all-in-one COEX controller. 10 × 1GbE panel ports plus 2 × 10G optical (1 primary + 1 copy backup). 8/10-bit, up to 6.5M pixels, 16,384 raster. Per-port capacity depends on frame rate, bit depth, and receiving-card class."
        NOVA_MX40 -> "Flagship COEX controller. 20 × 1GbE panel ports, or 40 ports via 4 × 10G optical feeding CVT10/CVT10 Pro fiber boxes (10 ports each). " +
            "8/10/12-bit, up to 9M pixels, 16,384 raster. Per-port capacity depends on frame rate, bit depth, and receiving-card class."
        NOVA_KC40 -> "COEX controller. 20 × 1GbE panel ports, optionally broken out over 4 × 10G optical to CVT boxes (OPT3/4 mirror OPT1/2, no extra ports). " +
            "8/10-bit, up to 9M pixels, 16,384 raster. Same per-port load math as the MX40 (frame rate, bit depth, receiving-card class)."
        NOVA_KU20 -> "Compact COEX controller. " +
            "6 × 1GbE panel ports, optionally over a single 10G optical to a CVT10/CVT10 Pro box (ports 7–10 of the box are unused). " +
            "8/10-bit, up to 3.9M pixels, 4096 raster. Per-port capacity depends on frame rate, bit depth, and receiving-card class."
        NOVA_CX40_PRO -> "COEX 5G controller. " +
            "6 × 5 Gbps Ethernet ports for 5G receiving cards (CA50E / CA50C / XA50), or the same 6 ports over one 40G optical run to a CVT8-5G box (its ports 7 and 8 stay unused). 8/10/12-bit, up to 9M pixels, 8192 max width or height. Per-port capacity follows NovaStar's table: 2,592,000 px at 8-bit 60Hz. HDR roughly halves the load."
        // Uses the same interpolation as outputDescription. The 192 px here repeats
        // coexMinLoadWidth for isMxProCard.
        NOVA_MX2000_PRO_1G, NOVA_MX6000_PRO_1G -> "Modular COEX controller ($chassisName, $cardsPerChassis output card slots). This entry routes each MX_4×10G_Fiber output card as one unit: 4 × 10G optical, each feeding a CVT10/CVT10 Pro box with 10 × 1GbE ports, 40 ports per card, capped at 17,694,720 px per card. Same per-port math as the MX40 (receiving-card dependent at 10-bit). Load areas narrower than 192 px lose capacity."
        NOVA_MX2000_PRO_5G, NOVA_MX6000_PRO_5G -> "Modular COEX controller ($chassisName, $cardsPerChassis output card slots). This entry routes each MX_1×40G_Fiber output card as one unit: one 40G optical run to a CVT8-5G box with 8 × 5G ports for 5G receiving cards, capped at 17,694,720 px per card. 2,951,200 px per port at 8-bit 60Hz. Load areas narrower than 192 px lose capacity."
        NOVA_H_20XRJ45 -> "H Series video wall splicer, routed one H_20xRJ45 sending card at a time: 20 × 1GbE ports, 13M px and 10,752 px max width or height per card. Per-port capacity matches the MCTRL4K (650,000 px 8-bit / 320,000 px 10-bit @60Hz). Pick the chassis (H2 to H20) per screen."
        NOVA_H_16XRJ45_FIBER -> "H Series video wall splicer, routed one H_16xRJ45+2xFiber sending card at a time: 16 × 1GbE ports, or the same ports over 2 optical runs to CVT boxes (OPT1 carries 1–8, OPT2 carries 9–16). 10.4M px and 10,240 px max width or height per card."
        NOVA_H_4XFIBER -> "H Series video wall splicer, routed one H_4xFiber sending card at a time: 4 × 10G optical, each worth 8 Ethernet ports through a CVT box (32 ports, independent mode). 20.8M px and 16,384 px max width or height per card."
    }

    /**
     * Shared lookups: the ordered picker list, plus capacity functions that take frame rate and
     * bit depth as plain Ints.
     */
    companion object {
        /** Manufacturer display order; drives the grouped order in the picker. */
        val manufacturerOrder: List<String> = listOf("Brompton", "Novastar", "Colorlight", "Megapixel VR")

        /** Entries shown in the processor picker: family leads only (parallel
         *  SKUs collapse), grouped by manufacturer in [manufacturerOrder]. */
        val pickerEntries: List<ProcessorType> get() =
            manufacturerOrder.flatMap { m ->
                entries.filter { it.manufacturer == m && it.isFamilyLead }
            }

        /** Helios per-port pixel capacity from Megapixel's per-port capacity
         *  table (FPS × 1GbE/2.5GbE × 10/12-bit). FPS values missing from the
         *  table fall back to 306,000,000 ÷ (FPS × bits) for 1GbE, ×2.5 for
         *  2.5GbE. */
        fun heliosPixelsPerPort(fps: Int, bits: Int, switchMode: HeliosSwitchMode): Int {
            // Four exact-FPS tables, one for each switch mode and bit column. All are rebuilt on
            // every call and share the same 11 FPS keys.
            val oneGbE10 = mapOf(24 to 1_237_000, 25 to 1_187_000, 30 to 985_000,
                48 to 608_000, 50 to 583_000, 60 to 482_000, 120 to 230_000,
                144 to 188_000, 180 to 146_000, 200 to 129_000, 240 to 104_000)
            val oneGbE12 = mapOf(24 to 1_031_000, 25 to 989_000, 30 to 821_000,
                48 to 506_000, 50 to 485_000, 60 to 401_000, 120 to 192_000,
                144 to 157_000, 180 to 122_000, 200 to 108_000, 240 to 87_000)
            val twoPointFive10 = mapOf(24 to 3_094_000, 25 to 2_968_000, 30 to 2_464_000,
                48 to 1_520_000, 50 to 1_457_000, 60 to 1_205_000, 120 to 576_000,
                144 to 471_000, 180 to 366_000, 200 to 324_000, 240 to 261_000)
            val twoPointFive12 = mapOf(24 to 2_578_000, 25 to 2_473_000, 30 to 2_053_000,
                48 to 1_267_000, 50 to 1_214_000, 60 to 1_004_000, 120 to 480_000,
                144 to 393_000, 180 to 305_000, 200 to 270_000, 240 to 218_000)

            // Any depth of 10 or less, including 8, uses the 10-bit columns; 11 and above use the
            // 12-bit ones.
            val tenBit = bits <= 10
            val table = when (switchMode) {
                HeliosSwitchMode.ONE_GBE -> if (tenBit) oneGbE10 else oneGbE12
                HeliosSwitchMode.TWO_POINT_FIVE_GBE -> if (tenBit) twoPointFive10 else twoPointFive12
            }
            // Only exact keys match, so 59 or 61 FPS go to the formula rather than to a
            // neighbouring row.
            table[fps]?.let { return it }
            // Example: 100 FPS at 10 bits gives 306,000,000 ÷ 1,000 = 306,000. A zero or negative
            // product divides by 1 instead of throwing.
            val fallback1GbE = 306_000_000 / maxOf(1, fps * bits)
            return when (switchMode) {
                HeliosSwitchMode.ONE_GBE -> fallback1GbE
                // The 2.5 GbE value multiplies the 1 GbE fallback and truncates: 306,000 × 2.5 =
                // 765,000. At 100 FPS and 12 bits the pair is 255,000 and 637,500.
                HeliosSwitchMode.TWO_POINT_FIVE_GBE -> (fallback1GbE * 2.5).toInt()
            }
        }

        /** Novastar gigabit pixel capacity per port: 650,000 for 8-bit and
         *  320,000 for 10/12-bit at 60 FPS. Capacity shrinks inversely with FPS
         *  above 60 and is capped at the 60 FPS figure below it. ULL modes
         *  halve the result. */
        fun novaGigabitPixelsPerPort(fps: Int, bits: Int, isULL: Boolean = false): Int {
            // 8 bits and below use the 650,000 figure; any higher depth, 12 included, uses
            // 320,000.
            val published = if (bits <= 8) 650_000 else 320_000
            // Scales inversely from 60 FPS in Long arithmetic, then truncates: 650,000 × 60 ÷ 120
            // = 325,000. A zero or negative fps is treated as 1.
            val scaled = (published.toLong() * 60 / maxOf(1, fps)).toInt()
            // Rates below 60 would raise capacity (30 FPS gives 1,300,000), so the published
            // figure acts as a ceiling.
            val capped = minOf(published, scaled)
            // ULL halves with integer division, so 120 FPS at 8 bits becomes 162,500.
            return if (isULL) capped / 2 else capped
        }

        /** Helios per-uplink pixel capacity from Megapixel's table; FPS values
         *  missing from the table scale the 1GbE per-port figure by the 60 FPS
         *  uplink-to-port ratio. */
        fun heliosPixelsPerUplink(fps: Int, bits: Int): Int {
            // The uplink tables use the same 11 FPS keys as the per-port tables. The three lowest
            // rates hold one shared value in both tables.
            val tenBit = mapOf(24 to 8_075_000, 25 to 8_075_000, 30 to 8_075_000,
                48 to 6_082_000, 50 to 5_830_000, 60 to 4_823_000, 120 to 2_306_000,
                144 to 1_886_000, 180 to 1_466_000, 200 to 1_299_000, 240 to 1_047_000)
            val twelveBit = mapOf(24 to 8_075_000, 25 to 8_075_000, 30 to 8_075_000,
                48 to 5_068_000, 50 to 4_858_000, 60 to 4_019_000, 120 to 1_921_000,
                144 to 1_572_000, 180 to 1_222_000, 200 to 1_082_000, 240 to 872_000)
            // Same split as heliosPixelsPerPort: 10 bits or fewer picks the first table.
            val table = if (bits <= 10) tenBit else twelveBit
            table[fps]?.let { return it }
            // Reached only when fps is not a key. The per-port tables have the same keys, so this
            // call always takes the per-port formula path.
            val base1GbE = heliosPixelsPerPort(fps, bits, HeliosSwitchMode.ONE_GBE)
            // The ratio of the 60 FPS uplink row to the 60 FPS 1 GbE port row: about 10.006 on the
            // 10-bit side and 10.022 on the 12-bit side.
            val factor = if (bits <= 10) 4_823_000.0 / 482_000 else 4_019_000.0 / 401_000
            // Rounded, not truncated. At 100 FPS and 10 bits, 306,000 × 10.00622 ≈ 3,061,904.6,
            // returned as 3,061,905.
            return (base1GbE * factor).roundToInt()
        }

        /** NovaStar COEX 5G pixel capacity per port, by FPS and bit depth
         *  (8 / 10 / 12-bit columns); MX Pro 5G cards use their own table.
         *  FPS values missing from the table scale the 60 FPS figure. */
        fun novaFiveGigPixelsPerPort(type: ProcessorType, fps: Int, bits: Int): Int {
            // Only isMxProCard selects the card table. Every other type reads the controller
            // table, whether or not it is isFiveGig.
            val mxPro = type.isMxProCard
            // Column 0, 1 or 2: 9 bits picks column 1, and anything above 10 picks column 2.
            val col = when {
                bits <= 8 -> 0; bits <= 10 -> 1; else -> 2
            }
            // Each table has eight FPS keys. Unlike the other lookups, 48, 180 and 200 are absent
            // here, so those rates are scaled from 60.
            val table = if (mxPro) mapOf(
                24 to intArrayOf(7_378_000, 5_533_000, 3_689_000),
                25 to intArrayOf(7_082_800, 5_311_680, 3_541_440),
                30 to intArrayOf(5_902_400, 4_426_400, 2_951_200),
                50 to intArrayOf(3_541_440, 2_655_840, 1_770_720),
                60 to intArrayOf(2_951_200, 2_213_200, 1_475_600),
                120 to intArrayOf(1_475_600, 1_106_600, 737_800),
                144 to intArrayOf(1_229_600, 918_478, 612_374),
                240 to intArrayOf(737_800, 553_300, 368_900)
            ) else mapOf(
                24 to intArrayOf(6_480_000, 5_182_500, 4_320_000),
                25 to intArrayOf(6_220_800, 4_975_200, 4_147_200),
                30 to intArrayOf(5_184_000, 4_146_000, 3_456_000),
                50 to intArrayOf(3_110_400, 2_487_600, 2_073_600),
                60 to intArrayOf(2_592_000, 2_073_000, 1_728_000),
                120 to intArrayOf(1_296_000, 1_036_500, 864_000),
                144 to intArrayOf(1_080_864, 864_441, 720_576),
                240 to intArrayOf(648_000, 518_250, 432_000)
            )
            // An exact FPS key returns that row's value for the chosen column.
            table[fps]?.let { return it[col] }
            // getValue cannot throw here because both tables contain 60.
            val at60 = table.getValue(60)[col]
            // Unlike novaGigabitPixelsPerPort, the scaled value is not capped at the 60 FPS
            // figure. On the controller table at 8 bits, 48 FPS gives 2,592,000 × 60 ÷ 48 =
            // 3,240,000, and 100 FPS gives 1,555,200.
            return (at60.toLong() * 60 / maxOf(1, fps)).toInt()
        }
    }
}
