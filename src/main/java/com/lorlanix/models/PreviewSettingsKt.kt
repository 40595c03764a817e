@file:JvmName("PreviewSettingsKt")

package com.lorlanix.models

/** Bundled-asset id used for previews when the user hasn't picked an image yet. */
const val DEFAULT_PREVIEW_IMAGE_ID: String = "bundled:smpte"
