/*
 * Declares four serializable correction tiers, encoded by constant name.
 */
package com.lorlanix.color

import kotlinx.serialization.Serializable

/**
 * Renaming a constant changes its serialized name, so stored values stop decoding.
 */
@Serializable
enum class CorrectionTier { NATIVE_TARGET, LUT, PARAMETRIC, UPSTREAM_ONLY }
