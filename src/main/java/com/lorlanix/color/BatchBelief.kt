/*
 * Serializable batch answers, each pairing a short label with a longer blurb; kotlinx
 * serialization encodes each entry by its constant name, so renaming a constant changes the
 * encoded form.
 */
package com.lorlanix.color

import kotlinx.serialization.Serializable

/**
 * What the user believes about panel batches.
 */
@Serializable
enum class BatchBelief(val label: String, val blurb: String) {
    SAME_BATCH(
        "All one batch",
        "Every tile on this processor came from the same production run. One measurement run covers all its screens.",
    ),
    MIXED_BATCH(
        "Known mixed",
        "Tiles from more than one run. Each screen gets checked separately.",
    ),
    UNKNOWN(
        "Not sure",
        "The usual answer. Five patches per screen will settle it before committing to a full run.",
    ),
}
