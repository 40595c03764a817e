package com.lorlanix.models

/**
 * An input connector type with a count and a simultaneous flag.
 */
data class InputConnectorSpec(
    val connector: InputConnector,
    val count: Int,
    val simultaneous: Boolean = false,
)
