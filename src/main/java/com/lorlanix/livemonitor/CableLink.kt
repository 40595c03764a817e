package com.lorlanix.livemonitor

/**
 * A source→output link. `ok == false` marks a link that does not match.
 */
data class CableLink(val from: String, val to: String, val ok: Boolean)
