package com.lorlanix.color

/** Degree of agreement, from coherent to incoherent. */
enum class Coherence { COHERENT, MARGINAL, INCOHERENT }
