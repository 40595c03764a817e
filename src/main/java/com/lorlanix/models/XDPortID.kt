package com.lorlanix.models

import kotlinx.serialization.Serializable

/** A processor port: processor index, XD section and port number within the section. */
@Serializable
data class XDPortID(val processorIndex: Int, val xdSection: XDSection, val portNumber: Int) {
    /** Section letter + port number, e.g. "A3". */
    val shortLabel: String get() = "${xdSection.rawValue}$portNumber"
}
