package com.lorlanix.color

import kotlinx.serialization.Serializable

/**
 * The color space/gamut in which clip signals were recorded.
 */
@Serializable
enum class SignalColorSpace(val label: String) {
    /**
     * Each label is the display text for its gamut; UNKNOWN covers clips whose color space was
     * never recorded, so it reads "Not recorded" rather than a gamut name.
     */
    REC709("Rec.709"),
    REC2020("Rec.2020"),
    P3("DCI-P3"),
    ACESCG("ACEScg"),
    UNKNOWN("Not recorded"),
}
