package com.lorlanix.ui.exports.pdf

/** A standard base-14 PDF font, embedded by reference via the shared resource dictionary. */
internal enum class PdfFont(val baseFont: String) {
    HELVETICA("Helvetica"),
    HELVETICA_BOLD("Helvetica-Bold"),
    COURIER("Courier"),
    COURIER_BOLD("Courier-Bold");

    companion object {
        /**
         * Mono picks the Courier family, and bold then picks the bold variant within that family.
         */
        fun of(bold: Boolean, mono: Boolean) = when {
            mono && bold -> COURIER_BOLD
            mono -> COURIER
            bold -> HELVETICA_BOLD
            else -> HELVETICA
        }
    }
}
