package com.lorlanix.models

import kotlinx.serialization.Serializable

/**
 * Standard projector resolutions.
 */
@Serializable(with = ProjectorResolutionSerializer::class)
enum class ProjectorResolution(val rawValue: String) {
  /**
   * rawValue is the serialized form, so renaming a label breaks stored data unless fromRawValue
   * still matches it.
   */
  HD_720P("HD 720p (1280×720)"),
  WXGA   ("WXGA (1280×800)"),
  HD_1080P("HD 1080p (1920×1080)"),
  WUXGA  ("WUXGA (1920×1200)"),
  WQHD   ("WQHD (2560×1440)"),
  FOUR_K ("4K UHD (3840×2160)"),
  DCI_4K ("DCI 4K (4096×2160)");

  /**
   * Width and height must agree with the label in rawValue, for example WXGA is 1280 by 800.
   */
  val pixelsWide: Int get() = when (this) {
    HD_720P -> 1280; WXGA -> 1280; HD_1080P -> 1920; WUXGA -> 1920
    WQHD -> 2560; FOUR_K -> 3840; DCI_4K -> 4096
  }
  val pixelsTall: Int get() = when (this) {
    HD_720P -> 720; WXGA -> 800; HD_1080P -> 1080; WUXGA -> 1200
    WQHD -> 1440; FOUR_K -> 2160; DCI_4K -> 2160
  }
  val shortName: String get() = when (this) {
    HD_720P -> "720p"; WXGA -> "WXGA"; HD_1080P -> "HD"; WUXGA -> "WUXGA"
    WQHD -> "WQHD"; FOUR_K -> "4K"; DCI_4K -> "DCI 4K"
  }
  /** Gear list item name for this resolution. */
  val gearListName: String get() = when (this) {
    // Every resolution below 3840 wide shares one gear list entry.
    HD_720P, WXGA, HD_1080P, WUXGA, WQHD -> "HD Projector"
    FOUR_K, DCI_4K -> "4K Projector"
  }

  companion object {
    /** Match by exact rawValue; falls back to [HD_1080P] for unknown strings. */
    fun fromRawValue(raw: String): ProjectorResolution =
      entries.firstOrNull { it.rawValue == raw }
        // Older "HD (1920×1080)" label also maps to HD_1080P.
        ?: if (raw == "HD (1920×1080)") HD_1080P else HD_1080P
  }
}
