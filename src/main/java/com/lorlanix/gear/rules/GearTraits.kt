/*
 * Builds a set of "kind:value" trait strings that describe a screen wall: its product, rigging
 * family, connectors, panel size, processor, signal type and power standard. It also tests whether
 * a list of fit filters matches such a set. of() produces the set from a ScreenWall, and matches()
 * consumes it. catalog and kindLabels are keyed by the same kind constants that trait() prefixes
 * onto every value.
 */
package com.lorlanix.gear.rules

import com.lorlanix.models.HeliosSwitchMode
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import kotlin.math.roundToInt

object GearTraits {
    const val POWER = "power"
    const val DATA = "data"
    const val RIG = "rig"
    const val PANEL = "panel"
    const val SIGNAL = "signal"
    const val PROCESSOR = "processor"
    const val STANDARD = "standard"
    const val PRODUCT = "product"

    /**
     * linkedMapOf keeps declaration order for iteration. It has no PRODUCT entry, and of() can
     * emit values not listed here, such as a bare "ROE", any other maker name or a computed panel
     * size.
     */
    val catalog: Map<String, List<String>> = linkedMapOf(
        POWER to listOf("TRUE1", "powerCON", "Edison"),
        DATA to listOf("Ethercon", "RJ45", "fiber LC", "opticalCON"),
        RIG to listOf("ROE GP/BO/BP/RB", "ROE CB", "ROE Sapphire", "ROE Vanish",
            "ROE Black Quartz", "Absen", "InfiLED", "Barco", "Lightking"),
        PANEL to listOf("500x500", "500x1000", "600x1200", "600x337.5", "1000x1000"),
        SIGNAL to listOf("1GbE", "2.5GbE", "10G fiber"),
        PROCESSOR to listOf("Brompton", "Megapixel VR", "Novastar", "Colorlight"),
        STANDARD to listOf("208V 3-phase", "120V", "230V 3-phase", "230V"),
    )

    /**
     * For example, trait(POWER, "TRUE1") gives "power:TRUE1". matches() relies on the text after
     * the first colon being the value.
     */
    fun trait(kind: String, value: String): String = "$kind:$value"

    val kindLabels: Map<String, String> = mapOf(
        POWER to "Power connector", DATA to "Data connector", RIG to "Rigging family",
        PANEL to "Panel size", SIGNAL to "Signal type",
        PROCESSOR to "Processor family", STANDARD to "Power standard",
        PRODUCT to "Product",
    )

    /** Product identity key: the catalog product id, falling back to the product's raw value. */
    fun productKey(w: ScreenWall): String = w.catalogProductId ?: w.product.rawValue

    /** Display name of the wall's product. */
    fun productName(w: ScreenWall): String =
        if (w.product == ProductType.CUSTOM) w.customSpec?.displayName ?: "Custom product"
        else w.product.rawValue

    /** All applicable traits for a wall; inapplicable axes are omitted. */
    fun of(w: ScreenWall): Set<String> {
        // The linked set keeps insertion order and drops duplicates, so the product trait always
        // comes first.
        val out = linkedSetOf<String>()
        out.add(trait(PRODUCT, productKey(w)))
        // Projectors carry only the product trait.
        if (w.isProjector) return out
        val p = w.product
        // A custom product without a spec gets an empty maker, which leaves rig null unless a
        // product-name branch matched.
        val maker = (if (p == ProductType.CUSTOM) w.customSpec?.manufacturer ?: ""
                     else p.manufacturer)
        val name = productName(w).lowercase()
        // Specific product families are checked before maker-based fallbacks.
        val rig = when {
            p in setOf(ProductType.GRAPHITE, ProductType.GRAPHITE_HALF, ProductType.GP_CORNER,
                ProductType.BLACK_ONYX, ProductType.ROE_BO2, ProductType.ROE_BLACK_PEARL3,
                ProductType.ROE_BLACK_PEARL2_V2, ProductType.ROE_DIAMOND39, ProductType.ROE_DIAMOND26)
                -> "ROE GP/BO/BP/RB"
            p in setOf(ProductType.CARBON3, ProductType.ROE_CARBON5, ProductType.ROE_CARBON8)
                -> "ROE CB"
            p == ProductType.ROE_VANISH_V8S_MKII -> "ROE Vanish"
            // A prefix test on the enum name covers every Black Quartz variant without listing
            // each one.
            p.name.startsWith("ROE_BLACK_QUARTZ") -> "ROE Black Quartz"
            // ROE products outside the enum sets above, such as custom specs, are classified by
            // name. Unrecognised names fall back to plain "ROE".
            maker.equals("ROE", ignoreCase = true) || maker.equals("ROE Visual", ignoreCase = true) ->
                when {
                    name.contains("graphite") || name.contains("ruby") ||
                        name.contains("black pearl") || name.contains("onyx") ||
                        name.contains("diamond") -> "ROE GP/BO/BP/RB"
                    name.contains("carbon") -> "ROE CB"
                    name.contains("sapphire") -> "ROE Sapphire"
                    name.contains("vanish") -> "ROE Vanish"
                    name.contains("quartz") -> "ROE Black Quartz"
                    else -> "ROE"
                }
            // Any other maker becomes its own rig family, for example "Absen".
            maker.isNotBlank() -> maker
            else -> null
        }
        rig?.let { out.add(trait(RIG, it)) }

        // ROE and Absen walls get TRUE1 power and Ethercon data.
        if (rig != null && (rig.startsWith("ROE") || maker.equals("Absen", ignoreCase = true))) {
            // A custom product whose maker is ROE also lands here, because its rig starts with
            // "ROE".
            out.add(trait(POWER, "TRUE1"))
            out.add(trait(DATA, "Ethercon"))
        }

        // Height is width times aspect. For example, 600 with aspect 0.5625 gives "600x337.5". A
        // non-positive width skips the panel trait.
        val wmm = w.panelWidthMM
        if (wmm > 0) {
            val hmm = wmm * w.panelAspect.toDouble()
            out.add(trait(PANEL, formatMm(wmm) + "x" + formatMm(hmm)))
        }

        val proc = w.processorType
        // The processor trait records the manufacturer, not the exact model.
        out.add(trait(PROCESSOR, proc.manufacturer))
        out.add(trait(SIGNAL,
            if (proc == ProcessorType.MEGAPIXEL_HELIOS
                && w.heliosSwitchMode == HeliosSwitchMode.TWO_POINT_FIVE_GBE) "2.5GbE"
            else "1GbE"))
        // These two models end up with both "1GbE" and "10G fiber" signal traits.
        if (proc == ProcessorType.BROMPTON_SX40 || proc == ProcessorType.BROMPTON_SQ200) {
            out.add(trait(SIGNAL, "10G fiber"))
        }

        val std = w.screenPowerStandard
        out.add(trait(STANDARD,
            when {
                // A missing standard is treated the same as a USA three-phase standard.
                std == null -> "208V 3-phase"
                std.isThreePhase && std.rawValue.startsWith("USA") -> "208V 3-phase"
                std.isThreePhase -> "230V 3-phase"
                std.rawValue.startsWith("USA") -> "120V"
                else -> "230V"
            }))
        return out
    }

    /** Empty `fits` matches every cart. Non-empty: union of exact trait-id matches
     *  and case-insensitive substring matches of the free text against trait values.
     *  A blank entry matches too. */
    fun matches(fits: List<String>, traits: Set<String>): Boolean {
        if (fits.isEmpty()) return true
        val lower = traits.map { it.lowercase() }
        return fits.any { f ->
            val q = f.trim().lowercase()
            // An entry containing a colon must equal a whole trait id, ignoring case. For example,
            // "power:true1" matches "power:TRUE1" but "data:ether" matches nothing. An entry
            // without a colon is a substring test on values only, so "ether" matches
            // "data:Ethercon". Entries are trimmed first, so a whitespace-only entry matches any
            // cart.
            q.isEmpty() || if (':' in q) q in lower else lower.any { q in it.substringAfter(':') }
        }
    }

    /**
     * Whole numbers print without a decimal. Other values are rounded to one place, so 333.33
     * becomes "333.3".
     */
    private fun formatMm(v: Double): String =
        if (v % 1.0 == 0.0) v.roundToInt().toString() else ((v * 10).roundToInt() / 10.0).toString()
}
