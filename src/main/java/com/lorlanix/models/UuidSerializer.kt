/*
 * Lets kotlinx.serialization store java.util.UUID as a STRING primitive: serialize writes the
 * uppercased text form and deserialize parses it with uuidFrom.
 */
package com.lorlanix.models

import com.benasher44.uuid.uuidFrom
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// MARK: - UUID Serializer
// Writes UUIDs as uppercase strings.
object UuidSerializer : KSerializer<UUID> {
    override val descriptor = PrimitiveSerialDescriptor("Uuid", PrimitiveKind.STRING)
    /**
     * Uppercasing affects only the hex letters a–f, so "1a2b…" is written as "1A2B…".
     */
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString().uppercase())
    override fun deserialize(decoder: Decoder): UUID {
        return uuidFrom(decoder.decodeString())
    }
}
