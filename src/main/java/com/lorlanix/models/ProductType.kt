/*
 * Lists the LED panel and projector products the program can lay out, with each enum constant
 * carrying its spec sheet as computed properties: pixel counts, physical size in millimetres,
 * power, weight, peak brightness and several name forms. Every property is a when over this, so
 * values are recomputed on each access and nothing is cached or shared. Size helpers and display
 * strings are built from the base tables: panelWidthMM and panelHeightMM feed feet, metres,
 * panelAspect and panelSizeString, and manufacturer and productName feed displayName. CUSTOM and
 * PROJECTOR get zero power, weight and brightness and are left out of builtinCases. Strings map
 * back to constants through the serial names and fromRawValue.
 */
package com.lorlanix.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProductType {
    /**
     * Each serial name here is repeated verbatim in rawValue, so fromRawValue and the serializer
     * accept the same strings; a change to one must be copied to the other.
     */
    @SerialName("ROE Graphite") GRAPHITE,
    @SerialName("ROE Graphite Half") GRAPHITE_HALF,
    @SerialName("ROE GP 2.6mm Corner Tile") GP_CORNER,
    @SerialName("ROE Black Onyx 3") BLACK_ONYX,
    @SerialName("ROE Black Onyx 2") ROE_BO2,
    @SerialName("ROE Carbon 3") CARBON3,
    @SerialName("Absen PL 2.5") ABSEN_PL25,
    @SerialName("Absen PL 3.9 Pro XL") ABSEN_PL39_PRO_XL,
    @SerialName("Absen PL 3.9 Pro") ABSEN_PL39_PRO,
    @SerialName("ROE Diamond 3.9") ROE_DIAMOND39,
    @SerialName("ROE Diamond 2.6") ROE_DIAMOND26,
    @SerialName("ROE Black Pearl 3") ROE_BLACK_PEARL3,
    @SerialName("ROE Black Pearl 2 V2") ROE_BLACK_PEARL2_V2,
    @SerialName("ROE Carbon 5") ROE_CARBON5,
    @SerialName("ROE Carbon 8") ROE_CARBON8,
    @SerialName("ROE Vanish V8S MKII (White LED)") ROE_VANISH_V8S_MKII,
    @SerialName("ROE Black Quartz 3.9") ROE_BLACK_QUARTZ39,
    @SerialName("ROE Black Quartz 3.9 Half") ROE_BLACK_QUARTZ39_HALF,
    @SerialName("ROE Black Quartz 4.6") ROE_BLACK_QUARTZ46,
    @SerialName("ROE Black Quartz 4.6 Half") ROE_BLACK_QUARTZ46_HALF,
    @SerialName("ROE Black Quartz 6.2") ROE_BLACK_QUARTZ62,
    @SerialName("ROE Black Quartz 6.2 Half") ROE_BLACK_QUARTZ62_HALF,
    @SerialName("Lightking RD1.9") LIGHTKING_RD19,
    @SerialName("Lightking RD2.5") LIGHTKING_RD25,
    @SerialName("Lightking RD2.8") LIGHTKING_RD28,
    @SerialName("Lightking RD2.8 (500×1000)") LIGHTKING_RD28L,
    @SerialName("Lightking RD3.9") LIGHTKING_RD39,
    @SerialName("Lightking RD3.9 (500×1000)") LIGHTKING_RD39L,
    @SerialName("Lightking RD(O)3") LIGHTKING_RDO3,
    @SerialName("Lightking RD(O)3 (500×1000)") LIGHTKING_RDO3L,
    @SerialName("Lightking RD(O)4") LIGHTKING_RDO4,
    @SerialName("Lightking RD(O)4 (500×1000)") LIGHTKING_RDO4L,
    @SerialName("Custom Product") CUSTOM,
    @SerialName("Projector") PROJECTOR;

    // ── Pixel dimensions ──────────────────────────────────────────────────────

    val pixelsWide: Int get() = when (this) {
        // This when has no else, so adding a constant won't compile until it gets a value here.
        // The same holds for pixelsTall, wattsPerPanel, weightPerFullTile, maxNits and every name
        // table, while panel size, weightPerHalfTile, halfHeightProduct and displayName fall back
        // to an else. pixelDescription joins this with pixelsTall, e.g. GRAPHITE gives
        // "192×384px/panel".
        GRAPHITE, GRAPHITE_HALF -> 192
        GP_CORNER -> 192
        BLACK_ONYX -> 144
        ROE_BO2 -> 176
        CARBON3 -> 160
        ABSEN_PL25 -> 200
        ABSEN_PL39_PRO, ABSEN_PL39_PRO_XL -> 128
        ROE_DIAMOND39 -> 128
        ROE_DIAMOND26 -> 192
        ROE_BLACK_PEARL3 -> 128
        ROE_BLACK_PEARL2_V2 -> 176
        ROE_CARBON5 -> 104
        ROE_CARBON8 -> 72
        ROE_VANISH_V8S_MKII -> 112
        ROE_BLACK_QUARTZ39, ROE_BLACK_QUARTZ39_HALF -> 128
        ROE_BLACK_QUARTZ46, ROE_BLACK_QUARTZ46_HALF -> 108
        ROE_BLACK_QUARTZ62, ROE_BLACK_QUARTZ62_HALF -> 80
        LIGHTKING_RD19 -> 256
        LIGHTKING_RD25 -> 200
        LIGHTKING_RD28, LIGHTKING_RD28L -> 176
        LIGHTKING_RD39, LIGHTKING_RD39L -> 128
        LIGHTKING_RDO3, LIGHTKING_RDO3L -> 128
        LIGHTKING_RDO4, LIGHTKING_RDO4L -> 104
        CUSTOM -> 192
        PROJECTOR -> 1920
    }

    val pixelsTall: Int get() = when (this) {
        // Half variants keep the width of their full tile and have half its height, e.g. GRAPHITE
        // 384 vs GRAPHITE_HALF 192, ROE_BLACK_QUARTZ46 216 vs its half 108. The Lightking 500×1000
        // variants double it instead, RD28 176 vs RD28L 352.
        GRAPHITE -> 384
        GRAPHITE_HALF -> 192
        GP_CORNER -> 192
        BLACK_ONYX -> 144
        ROE_BO2 -> 176
        CARBON3 -> 320
        ABSEN_PL25 -> 200
        ABSEN_PL39_PRO -> 128
        ABSEN_PL39_PRO_XL -> 256
        ROE_DIAMOND39 -> 128
        ROE_DIAMOND26 -> 192
        ROE_BLACK_PEARL3 -> 128
        ROE_BLACK_PEARL2_V2 -> 176
        ROE_CARBON5 -> 208
        ROE_CARBON8 -> 144
        ROE_VANISH_V8S_MKII -> 112
        ROE_BLACK_QUARTZ39 -> 256
        ROE_BLACK_QUARTZ39_HALF -> 128
        ROE_BLACK_QUARTZ46 -> 216
        ROE_BLACK_QUARTZ46_HALF -> 108
        ROE_BLACK_QUARTZ62 -> 160
        ROE_BLACK_QUARTZ62_HALF -> 80
        LIGHTKING_RD19 -> 256
        LIGHTKING_RD25 -> 200
        LIGHTKING_RD28 -> 176
        LIGHTKING_RD28L -> 352
        LIGHTKING_RD39 -> 128
        LIGHTKING_RD39L -> 256
        LIGHTKING_RDO3 -> 128
        LIGHTKING_RDO3L -> 256
        LIGHTKING_RDO4 -> 104
        LIGHTKING_RDO4L -> 208
        CUSTOM -> 192
        PROJECTOR -> 1080
    }

    // ── Physical dimensions ───────────────────────────────────────────────────

    val panelWidthMM: Double get() = when (this) {
        // Only four types differ from the 500 mm default. CUSTOM and PROJECTOR also fall into
        // else, so they report a 500 mm square even though PROJECTOR has 1920×1080 pixels;
        // panelSizeString returns fixed labels for those two instead of these millimetres.
        CARBON3, ROE_CARBON5, ROE_CARBON8 -> 600.0
        ROE_VANISH_V8S_MKII -> 1000.0
        else -> 500.0
    }

    val panelHeightMM: Double get() = when (this) {
        // Full-height types list 1000 or 1200 mm, while half variants and every unlisted type take
        // the 500 mm default. This keeps half heights at half their full partners, e.g. GRAPHITE
        // 1000 vs GRAPHITE_HALF 500.
        GRAPHITE -> 1000.0
        CARBON3, ROE_CARBON5, ROE_CARBON8 -> 1200.0
        ABSEN_PL39_PRO_XL -> 1000.0
        ROE_VANISH_V8S_MKII -> 1000.0
        ROE_BLACK_QUARTZ39, ROE_BLACK_QUARTZ46, ROE_BLACK_QUARTZ62 -> 1000.0
        LIGHTKING_RD28L, LIGHTKING_RD39L, LIGHTKING_RDO3L, LIGHTKING_RDO4L -> 1000.0
        else -> 500.0
    }

    /**
     * Height over width, so a value above 1 means taller than wide: GRAPHITE 1000/500 = 2.0,
     * CARBON3 1200/600 = 2.0, ROE_VANISH_V8S_MKII 1000/1000 = 1.0, and any defaulted type 500/500
     * = 1.0. Width is never zero in these tables, so the division is always finite.
     */
    val panelAspect: Double get() = panelHeightMM / panelWidthMM

    // ── Power ─────────────────────────────────────────────────────────────────

    val wattsPerPanel: Double get() = when (this) {
        // Half tiles do not always draw half their partner's power, e.g. ABSEN_PL39_PRO and
        // ABSEN_PL39_PRO_XL both give 680. CUSTOM and PROJECTOR give 0.0, so they add nothing to
        // any sum built from this.
        GRAPHITE -> 320.0
        GRAPHITE_HALF -> 160.0
        GP_CORNER -> 160.0
        BLACK_ONYX -> 170.0
        ROE_BO2 -> 160.0
        CARBON3 -> 540.0
        ABSEN_PL25 -> 680.0
        ABSEN_PL39_PRO, ABSEN_PL39_PRO_XL -> 680.0
        ROE_DIAMOND39 -> 150.0
        ROE_DIAMOND26 -> 180.0
        ROE_BLACK_PEARL3 -> 170.0
        ROE_BLACK_PEARL2_V2 -> 190.0
        ROE_CARBON5 -> 500.0
        ROE_CARBON8 -> 430.0
        ROE_VANISH_V8S_MKII -> 460.0
        ROE_BLACK_QUARTZ39 -> 180.0
        ROE_BLACK_QUARTZ39_HALF -> 85.0
        ROE_BLACK_QUARTZ46 -> 185.0
        ROE_BLACK_QUARTZ46_HALF -> 85.0
        ROE_BLACK_QUARTZ62 -> 225.0
        ROE_BLACK_QUARTZ62_HALF -> 115.0
        // Lightking power follows panel size: 50 for the 500×500 RD tiles, doubled to 100 for
        // their 500×1000 variants, and 62.5 for RD(O), doubled to 125.
        LIGHTKING_RD19, LIGHTKING_RD25, LIGHTKING_RD28, LIGHTKING_RD39 -> 50.0
        LIGHTKING_RD28L, LIGHTKING_RD39L -> 100.0
        LIGHTKING_RDO3, LIGHTKING_RDO4 -> 62.5
        LIGHTKING_RDO3L, LIGHTKING_RDO4L -> 125.0
        CUSTOM -> 0.0
        PROJECTOR -> 0.0
    }

    // ── Weight ────────────────────────────────────────────────────────────────

    val weightPerFullTile get() = when (this) {
        // No type is declared, so Kotlin infers Double from the literals. An Int literal in any
        // branch would change the inferred type to a shared supertype and break callers doing
        // Double arithmetic. The three full Black Quartz sizes share one weight, as do their
        // halves and each of the two Lightking size groups.
        GRAPHITE -> 19.84
        GRAPHITE_HALF -> 11.44
        GP_CORNER -> 15.432200000000002
        BLACK_ONYX -> 20.61
        ROE_BO2 -> 20.61
        CARBON3 -> 29.1
        ABSEN_PL25 -> 18.9598
        ABSEN_PL39_PRO -> 18.51864
        ABSEN_PL39_PRO_XL -> 30.20302
        ROE_DIAMOND39 -> 12.7
        ROE_DIAMOND26 -> 12.7
        ROE_BLACK_PEARL3 -> 19.2
        ROE_BLACK_PEARL2_V2 -> 20.6
        ROE_CARBON5 -> 30.5
        ROE_CARBON8 -> 28.0
        ROE_VANISH_V8S_MKII -> 21.16416
        ROE_BLACK_QUARTZ39, ROE_BLACK_QUARTZ46, ROE_BLACK_QUARTZ62 -> 48.501200000000004
        ROE_BLACK_QUARTZ39_HALF, ROE_BLACK_QUARTZ46_HALF, ROE_BLACK_QUARTZ62_HALF -> 21.60508
        LIGHTKING_RD19, LIGHTKING_RD25, LIGHTKING_RD28, LIGHTKING_RD39, LIGHTKING_RDO3, LIGHTKING_RDO4 -> 18.95956
        LIGHTKING_RD28L, LIGHTKING_RD39L, LIGHTKING_RDO3L, LIGHTKING_RDO4L -> 35.2736
        CUSTOM -> 0.0
        PROJECTOR -> 0.0
    }



    /**
     * Full and half variants of one family share a value, e.g. all six Black Quartz entries give
     * 5000. CUSTOM and PROJECTOR give 0.
     */
    val maxNits: Int get() = when (this) {
        GRAPHITE, GRAPHITE_HALF, GP_CORNER -> 1500
        BLACK_ONYX -> 1500
        ROE_BO2 -> 1800

        CARBON3 -> 1500
        ABSEN_PL25 -> 1500
        ABSEN_PL39_PRO, ABSEN_PL39_PRO_XL -> 4500

        ROE_DIAMOND39, ROE_DIAMOND26 -> 1500
        ROE_BLACK_PEARL3, ROE_BLACK_PEARL2_V2 -> 1500
        ROE_CARBON5 -> 6000
        ROE_CARBON8 -> 5000
        ROE_VANISH_V8S_MKII -> 3500
        
        ROE_BLACK_QUARTZ39, ROE_BLACK_QUARTZ39_HALF,
        ROE_BLACK_QUARTZ46, ROE_BLACK_QUARTZ46_HALF,
        ROE_BLACK_QUARTZ62, ROE_BLACK_QUARTZ62_HALF -> 5000
        LIGHTKING_RD19, LIGHTKING_RD25 -> 800
        LIGHTKING_RD28, LIGHTKING_RD28L, LIGHTKING_RD39, LIGHTKING_RD39L -> 900
        LIGHTKING_RDO3, LIGHTKING_RDO3L -> 4500
        LIGHTKING_RDO4, LIGHTKING_RDO4L -> 5000
        CUSTOM -> 0
        PROJECTOR -> 0
    }



    /**
     * Only GRAPHITE and ABSEN_PL39_PRO_XL have a non-zero value, and each equals the
     * weightPerFullTile of its halfHeightProduct (GRAPHITE_HALF 11.44, ABSEN_PL39_PRO 18.51864).
     * Every other type, half variants included, gets 0.0. The type is inferred as Double, as in
     * weightPerFullTile.
     */
    val weightPerHalfTile get() = when (this) {
        GRAPHITE -> 11.44
        ABSEN_PL39_PRO_XL -> 18.51864
        else -> 0.0
    }

    // ── Unit helpers ──────────────────────────────────────────────────────────

    val panelWidthFt: Double get() = panelWidthMM / 304.8
    /**
     * Each foot is 304.8 mm, so 500 mm gives about 1.640 ft and 1000 mm about 3.281 ft. The metre
     * helpers divide by 1000, so 500 mm is 0.5 m. Each helper converts from the millimetre tables
     * on every access.
     */
    val panelHeightFt: Double get() = panelHeightMM / 304.8
    val panelWidthM: Double get() = panelWidthMM / 1000.0
    val panelHeightM: Double get() = panelHeightMM / 1000.0

    // ── Short name ────────────────────────────────────────────────────────────

    val shortName: String get() = when (this) {
        // Several branches share a line, separated by semicolons. Each of the 34 constants gets a
        // distinct abbreviation; half variants end in "H" and Lightking 500×1000 variants end in
        // "L".
        GRAPHITE -> "GP2.6"; GRAPHITE_HALF -> "GP2.6H"; GP_CORNER -> "GP-C"
        BLACK_ONYX -> "BO3"; ROE_BO2 -> "BO2"; CARBON3 -> "CB3"
        ABSEN_PL25 -> "AB2.5"; ABSEN_PL39_PRO -> "AB3.9"; ABSEN_PL39_PRO_XL -> "AB3.9XL"
        ROE_DIAMOND39 -> "DM3.9"; ROE_DIAMOND26 -> "DM2.6"
        ROE_BLACK_PEARL3 -> "BP3"; ROE_BLACK_PEARL2_V2 -> "BP2V2"
        ROE_CARBON5 -> "CB5"; ROE_CARBON8 -> "CB8"
        ROE_VANISH_V8S_MKII -> "V8S-W"
        ROE_BLACK_QUARTZ39 -> "BQ3.9"; ROE_BLACK_QUARTZ39_HALF -> "BQ3.9H"
        ROE_BLACK_QUARTZ46 -> "BQ4.6"; ROE_BLACK_QUARTZ46_HALF -> "BQ4.6H"
        ROE_BLACK_QUARTZ62 -> "BQ6.2"; ROE_BLACK_QUARTZ62_HALF -> "BQ6.2H"
        LIGHTKING_RD19 -> "RD1.9"; LIGHTKING_RD25 -> "RD2.5"
        LIGHTKING_RD28 -> "RD2.8"; LIGHTKING_RD28L -> "RD2.8L"
        LIGHTKING_RD39 -> "RD3.9"; LIGHTKING_RD39L -> "RD3.9L"
        LIGHTKING_RDO3 -> "RDO3"; LIGHTKING_RDO3L -> "RDO3L"
        LIGHTKING_RDO4 -> "RDO4"; LIGHTKING_RDO4L -> "RDO4L"
        CUSTOM -> "Custom"
        PROJECTOR -> "Proj"
    }

    // ── PDF name ──────────────────────────────────────────────────────────────

    val pdfName: String get() = when (this) {
        // These labels do not always match rawValue, e.g. GRAPHITE gives "ROE Graphite GP2.6",
        // CARBON3 gives "ROE Carbon Black 3", and GP_CORNER carries no manufacturer, so
        // fromRawValue returns null for such strings.
        GRAPHITE -> "ROE Graphite GP2.6"; GRAPHITE_HALF -> "ROE Graphite Half"
        GP_CORNER -> "GP2.6 Corner Tile"; BLACK_ONYX -> "ROE Black Onyx 3"
        ROE_BO2 -> "ROE Black Onyx 2"; CARBON3 -> "ROE Carbon Black 3"
        ABSEN_PL25 -> "Absen PL 2.5"; ABSEN_PL39_PRO -> "Absen PL 3.9 Pro"
        ABSEN_PL39_PRO_XL -> "Absen PL 3.9 Pro XL"
        ROE_DIAMOND39 -> "ROE Diamond 3.9"; ROE_DIAMOND26 -> "ROE Diamond 2.6"
        ROE_BLACK_PEARL3 -> "ROE Black Pearl 3"; ROE_BLACK_PEARL2_V2 -> "ROE Black Pearl 2 V2"
        ROE_CARBON5 -> "ROE Carbon 5"; ROE_CARBON8 -> "ROE Carbon 8"
        ROE_VANISH_V8S_MKII -> "ROE Vanish V8S MKII (White LED)"
        ROE_BLACK_QUARTZ39 -> "ROE Black Quartz BQ3.9"
        ROE_BLACK_QUARTZ39_HALF -> "ROE Black Quartz BQ3.9 Half"
        ROE_BLACK_QUARTZ46 -> "ROE Black Quartz BQ4.6"
        ROE_BLACK_QUARTZ46_HALF -> "ROE Black Quartz BQ4.6 Half"
        ROE_BLACK_QUARTZ62 -> "ROE Black Quartz BQ6.2"
        ROE_BLACK_QUARTZ62_HALF -> "ROE Black Quartz BQ6.2 Half"
        LIGHTKING_RD19 -> "Lightking RD1.9"; LIGHTKING_RD25 -> "Lightking RD2.5"
        LIGHTKING_RD28 -> "Lightking RD2.8"; LIGHTKING_RD28L -> "Lightking RD2.8 (500×1000)"
        LIGHTKING_RD39 -> "Lightking RD3.9"; LIGHTKING_RD39L -> "Lightking RD3.9 (500×1000)"
        LIGHTKING_RDO3 -> "Lightking RD(O)3"; LIGHTKING_RDO3L -> "Lightking RD(O)3 (500×1000)"
        LIGHTKING_RDO4 -> "Lightking RD(O)4"; LIGHTKING_RDO4L -> "Lightking RD(O)4 (500×1000)"
        CUSTOM -> "Custom Product"
        PROJECTOR -> "Projector"
    }

    // ── Manufacturer ──────────────────────────────────────────────────────────

    val manufacturer: String get() = when (this) {
        // PROJECTOR's empty string and CUSTOM's "Custom" never show up in displayName, which skips
        // the manufacturer for both.
        GRAPHITE, GRAPHITE_HALF, GP_CORNER, BLACK_ONYX, ROE_BO2, CARBON3,
        ROE_DIAMOND39, ROE_DIAMOND26, ROE_BLACK_PEARL3, ROE_BLACK_PEARL2_V2,
        ROE_CARBON5, ROE_CARBON8, ROE_VANISH_V8S_MKII,
        ROE_BLACK_QUARTZ39, ROE_BLACK_QUARTZ39_HALF, ROE_BLACK_QUARTZ46, ROE_BLACK_QUARTZ46_HALF,
        ROE_BLACK_QUARTZ62, ROE_BLACK_QUARTZ62_HALF -> "ROE"
        ABSEN_PL25, ABSEN_PL39_PRO, ABSEN_PL39_PRO_XL -> "Absen"
        LIGHTKING_RD19, LIGHTKING_RD25, LIGHTKING_RD28, LIGHTKING_RD28L,
        LIGHTKING_RD39, LIGHTKING_RD39L, LIGHTKING_RDO3, LIGHTKING_RDO3L,
        LIGHTKING_RDO4, LIGHTKING_RDO4L -> "Lightking"
        CUSTOM -> "Custom"
        PROJECTOR -> ""
    }

    // ── Product name (without manufacturer) ───────────────────────────────────

    val productName: String get() = when (this) {
        // It is not always rawValue minus the manufacturer: GRAPHITE gives "Graphite 2.6" against
        // rawValue "ROE Graphite", and Black Quartz adds "BQ". The value also feeds family through
        // deriveProductFamily, so editing it can change family.
        GRAPHITE -> "Graphite 2.6"; GRAPHITE_HALF -> "Graphite 2.6 Half"
        GP_CORNER -> "Graphite 2.6 Corner"; BLACK_ONYX -> "Black Onyx 3"
        ROE_BO2 -> "Black Onyx 2"; CARBON3 -> "Carbon 3"
        ABSEN_PL25 -> "PL 2.5"; ABSEN_PL39_PRO -> "PL 3.9 Pro"
        ABSEN_PL39_PRO_XL -> "PL 3.9 Pro XL"
        ROE_DIAMOND39 -> "Diamond 3.9"; ROE_DIAMOND26 -> "Diamond 2.6"
        ROE_BLACK_PEARL3 -> "Black Pearl 3"; ROE_BLACK_PEARL2_V2 -> "Black Pearl 2 V2"
        ROE_CARBON5 -> "Carbon 5"; ROE_CARBON8 -> "Carbon 8"
        ROE_VANISH_V8S_MKII -> "Vanish V8S MKII (White LED)"
        ROE_BLACK_QUARTZ39 -> "Black Quartz BQ3.9"
        ROE_BLACK_QUARTZ39_HALF -> "Black Quartz BQ3.9 Half"
        ROE_BLACK_QUARTZ46 -> "Black Quartz BQ4.6"
        ROE_BLACK_QUARTZ46_HALF -> "Black Quartz BQ4.6 Half"
        ROE_BLACK_QUARTZ62 -> "Black Quartz BQ6.2"
        ROE_BLACK_QUARTZ62_HALF -> "Black Quartz BQ6.2 Half"
        LIGHTKING_RD19 -> "RD1.9"; LIGHTKING_RD25 -> "RD2.5"
        LIGHTKING_RD28 -> "RD2.8"; LIGHTKING_RD28L -> "RD2.8 (500×1000)"
        LIGHTKING_RD39 -> "RD3.9"; LIGHTKING_RD39L -> "RD3.9 (500×1000)"
        LIGHTKING_RDO3 -> "RD(O)3"; LIGHTKING_RDO3L -> "RD(O)3 (500×1000)"
        LIGHTKING_RDO4 -> "RD(O)4"; LIGHTKING_RDO4L -> "RD(O)4 (500×1000)"
        CUSTOM -> "Custom Product"
        PROJECTOR -> "Projector"
    }

    /**
     * Joins manufacturer and productName with a comma, e.g. GRAPHITE gives "ROE, Graphite 2.6".
     * CUSTOM and PROJECTOR return productName alone, since the general form would give "Custom,
     * Custom Product" and ", Projector".
     */
    val displayName: String get() = when (this) {
        CUSTOM, PROJECTOR -> productName
        else -> "$manufacturer, $productName"
    }

    // ── Derived display helpers ───────────────────────────────────────────────

    val pixelDescription: String get() = "${pixelsWide}×${pixelsTall}px/panel"

    /** Product family derived from the product name */
    val family: String get() = deriveProductFamily(productName)

    // ── Raw value (matches the serial name) ───────────────────────────────────

    val rawValue: String get() = when (this) {
        // Each string equals the constant's @SerialName and all are distinct, so fromRawValue
        // finds at most one match.
        GRAPHITE -> "ROE Graphite"; GRAPHITE_HALF -> "ROE Graphite Half"
        GP_CORNER -> "ROE GP 2.6mm Corner Tile"; BLACK_ONYX -> "ROE Black Onyx 3"
        ROE_BO2 -> "ROE Black Onyx 2"; CARBON3 -> "ROE Carbon 3"
        ABSEN_PL25 -> "Absen PL 2.5"; ABSEN_PL39_PRO -> "Absen PL 3.9 Pro"
        ABSEN_PL39_PRO_XL -> "Absen PL 3.9 Pro XL"
        ROE_DIAMOND39 -> "ROE Diamond 3.9"; ROE_DIAMOND26 -> "ROE Diamond 2.6"
        ROE_BLACK_PEARL3 -> "ROE Black Pearl 3"; ROE_BLACK_PEARL2_V2 -> "ROE Black Pearl 2 V2"
        ROE_CARBON5 -> "ROE Carbon 5"; ROE_CARBON8 -> "ROE Carbon 8"
        ROE_VANISH_V8S_MKII -> "ROE Vanish V8S MKII (White LED)"
        ROE_BLACK_QUARTZ39 -> "ROE Black Quartz 3.9"
        ROE_BLACK_QUARTZ39_HALF -> "ROE Black Quartz 3.9 Half"
        ROE_BLACK_QUARTZ46 -> "ROE Black Quartz 4.6"
        ROE_BLACK_QUARTZ46_HALF -> "ROE Black Quartz 4.6 Half"
        ROE_BLACK_QUARTZ62 -> "ROE Black Quartz 6.2"
        ROE_BLACK_QUARTZ62_HALF -> "ROE Black Quartz 6.2 Half"
        LIGHTKING_RD19 -> "Lightking RD1.9"; LIGHTKING_RD25 -> "Lightking RD2.5"
        LIGHTKING_RD28 -> "Lightking RD2.8"; LIGHTKING_RD28L -> "Lightking RD2.8 (500×1000)"
        LIGHTKING_RD39 -> "Lightking RD3.9"; LIGHTKING_RD39L -> "Lightking RD3.9 (500×1000)"
        LIGHTKING_RDO3 -> "Lightking RD(O)3"; LIGHTKING_RDO3L -> "Lightking RD(O)3 (500×1000)"
        LIGHTKING_RDO4 -> "Lightking RD(O)4"; LIGHTKING_RDO4L -> "Lightking RD(O)4 (500×1000)"
        CUSTOM -> "Custom Product"
        PROJECTOR -> "Projector"
    }

    /**
     * CUSTOM and PROJECTOR return their labels before any arithmetic. The metric form truncates
     * millimetres with toInt, e.g. "500mm × 1000mm" for GRAPHITE. The imperial form divides by
     * 25.4 mm per inch and passes each side through toFixed(1), starting from 19.685 and 39.370
     * for GRAPHITE.
     */
    fun panelSizeString(useMetric: Boolean): String {
        if (this == CUSTOM) return "Custom"
        if (this == PROJECTOR) return "Projector"
        return if (useMetric) {
            "${panelWidthMM.toInt()}mm × ${panelHeightMM.toInt()}mm"
        } else {
            "${(panelWidthMM/25.4).toFixed(1)}\" × ${(panelHeightMM/25.4).toFixed(1)}\""
        }
    }

    /**
     * Returns the "half-height" alternate of this product, or null if no half exists.
     * E.g. GRAPHITE → GRAPHITE_HALF, ABSEN_PL39_PRO_XL → ABSEN_PL39_PRO.
     */
    val halfHeightProduct: ProductType? get() = when (this) {
        // There are nine pairs, each keeping pixelsWide and halving pixelsTall, e.g.
        // LIGHTKING_RD28L at 176×352 maps to LIGHTKING_RD28 at 176×176. Half types and all others,
        // GP_CORNER included, return null, so applying this twice always ends in null.
        GRAPHITE -> GRAPHITE_HALF
        ABSEN_PL39_PRO_XL -> ABSEN_PL39_PRO
        ROE_BLACK_QUARTZ39 -> ROE_BLACK_QUARTZ39_HALF
        ROE_BLACK_QUARTZ46 -> ROE_BLACK_QUARTZ46_HALF
        ROE_BLACK_QUARTZ62 -> ROE_BLACK_QUARTZ62_HALF
        LIGHTKING_RD28L -> LIGHTKING_RD28
        LIGHTKING_RD39L -> LIGHTKING_RD39
        LIGHTKING_RDO3L -> LIGHTKING_RDO3
        LIGHTKING_RDO4L -> LIGHTKING_RDO4
        else -> null
    }

    /**
     * fromRawValue does a linear scan of entries with exact, case-sensitive equality on rawValue
     * and returns null when nothing matches, including for any shortName text. builtinCases is a
     * hand-written list of the 32 constants other than CUSTOM and PROJECTOR, built once when the
     * companion loads. A new constant is not added to it automatically, and the list puts
     * ABSEN_PL39_PRO before ABSEN_PL39_PRO_XL, unlike the declaration order.
     */
    companion object {
        // ── Lookup by rawValue ────────────────────────────────────────────────────

        fun fromRawValue(raw: String): ProductType? = entries.find { it.rawValue == raw }

        // ── All built-in cases (excludes CUSTOM and PROJECTOR) ───────────────────

        val builtinCases: List<ProductType> = listOf(
            GRAPHITE, GRAPHITE_HALF, GP_CORNER,
            BLACK_ONYX, ROE_BO2, CARBON3,
            ABSEN_PL25, ABSEN_PL39_PRO, ABSEN_PL39_PRO_XL,
            ROE_DIAMOND39, ROE_DIAMOND26,
            ROE_BLACK_PEARL3, ROE_BLACK_PEARL2_V2,
            ROE_CARBON5, ROE_CARBON8, ROE_VANISH_V8S_MKII,
            ROE_BLACK_QUARTZ39, ROE_BLACK_QUARTZ39_HALF,
            ROE_BLACK_QUARTZ46, ROE_BLACK_QUARTZ46_HALF,
            ROE_BLACK_QUARTZ62, ROE_BLACK_QUARTZ62_HALF,
            LIGHTKING_RD19, LIGHTKING_RD25, LIGHTKING_RD28, LIGHTKING_RD28L,
            LIGHTKING_RD39, LIGHTKING_RD39L, LIGHTKING_RDO3, LIGHTKING_RDO3L,
            LIGHTKING_RDO4, LIGHTKING_RDO4L
        )
    }
}
