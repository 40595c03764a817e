package com.lorlanix.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.lorlanix.models.rounded1
import com.lorlanix.platform.AppPreferences
import kotlin.math.roundToLong

/**
 * How a length is written on the dimensions card. The units preference is
 * binary (meters or feet), but the card offers four views, cycled in turn.
 */
enum class LengthDisplay(val label: String) {
    /** `2.4m` */
    METERS("m"),

    /** `8'` — feet to one decimal. */
    FEET("ft"),

    /** `8' 2 1/4"` — feet plus inches. */
    FEET_INCHES("ft-in"),

    /** `98 1/2"` — inches only. */
    INCHES("in"),
    ;

    /**
     * Wraps from INCHES back to METERS, so cycling never runs out of views.
     */
    val next: LengthDisplay get() = entries[(ordinal + 1) % entries.size]

    /** A length in mm shown as [this]. Imperial inch views round to the
     *  nearest eighth; meters and feet keep one decimal. */
    fun format(mm: Double): String = when (this) {
        METERS -> "${round1(mm / 1000.0)}m"
        FEET -> "${round1(mm / 304.8)}'"
        FEET_INCHES -> {
            // Rounding once in eighths before splitting keeps carries right: 2489.2 mm is 98 in =
            // 784 eighths, giving 8' and 16 eighths, shown as 8' 2".
            val eighths = (mm / 25.4 * 8).roundToLong()
            // 96 eighths make one foot (12 in × 8), so the remainder is always 0..95 eighths of an
            // inch.
            val (ft, inches) = (eighths / 96) to (eighths % 96)
            "$ft' ${inchesText(inches)}\""
        }
        INCHES -> "${inchesText((mm / 25.4 * 8).roundToLong())}\""
    }

    /** A width × height in mm shown as [this]; METERS and FEET tag the
     *  unit once at the end. */
    fun formatSize(wMM: Double, hMM: Double): String = when (this) {
        METERS -> "${round1(wMM / 1000.0)}w × ${round1(hMM / 1000.0)}h (m)"
        FEET -> "${round1(wMM / 304.8)}w × ${round1(hMM / 304.8)}h (ft)"
        else -> "${format(wMM)}w × ${format(hMM)}h"
    }

    companion object {
        private const val KEY = "dimensions_card_units"

        // The picked view, seeded from the saved preference on first use; null means follow the unit switch.
        private val picked: MutableState<LengthDisplay?> by lazy {
            // An empty or unknown saved name matches no entry, so picked starts null and the view
            // follows the unit switch.
            mutableStateOf(entries.firstOrNull { it.name == AppPreferences.getString(KEY, "") })
        }

        /** The view in effect: a picked one if set, else the one matching
         *  the global unit preference. */
        fun current(useMetric: Boolean): LengthDisplay =
            picked.value ?: if (useMetric) METERS else FEET

        /** Back to following the unit switch. */
        fun followUnits() {
            picked.value = null
            // Storing the empty string makes the next seeding find no entry, keeping the follow
            // state across restarts.
            AppPreferences.putString(KEY, "")
        }

        /** Advance to the next view and persist it. */
        fun cycle(useMetric: Boolean) {
            // The base is the effective view, so the first tap while following units advances from
            // METERS or FEET rather than from a stored choice.
            val next = current(useMetric).next
            picked.value = next
            AppPreferences.putString(KEY, next.name)
        }

        /** One decimal. */
        private fun round1(v: Double): String = v.rounded1

        /** Whole inches plus the remaining eighths as a reduced fraction. */
        internal fun inchesText(eighths: Long): String {
            val (whole, fracEighths) = eighths / 8 to eighths % 8
            var (num, den) = fracEighths to 8L
            // Halving while even reduces the fraction: 6/8 becomes 3/4, 4/8 becomes 1/2; odd
            // eighths stay as they are.
            while (num > 0 && num % 2 == 0L) { num /= 2; den /= 2 }
            return when {
                num == 0L -> "$whole"
                whole == 0L -> "$num/$den"
                else -> "$whole $num/$den"
            }
        }
    }
}
