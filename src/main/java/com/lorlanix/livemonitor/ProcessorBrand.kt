package com.lorlanix.livemonitor

/** The manufacturer of a live processor. */
enum class ProcessorBrand { BROMPTON, HELIOS }
