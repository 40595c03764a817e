/*
 * Writes a ProjectorResolution as its rawValue label and reads it back through fromRawValue, so an
 * unknown label decodes as HD_1080P instead of failing.
 */
package com.lorlanix.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes [ProjectorResolution] as its rawValue string. */
object ProjectorResolutionSerializer : KSerializer<ProjectorResolution> {
  /**
   * The STRING primitive kind makes the value a plain string in the encoded output, not an object.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("ProjectorResolution", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: ProjectorResolution) {
    encoder.encodeString(value.rawValue)
  }

  override fun deserialize(decoder: Decoder): ProjectorResolution =
    ProjectorResolution.fromRawValue(decoder.decodeString())
}
