/*
 * Holds a named logo image under a UUID id, with custom serializers for the id and image bytes.
 * Equality and hashing compare the image by content.
 */
package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class LogoEntry(
    @Serializable(with = UuidSerializer::class)
    var id: UUID = UUID.randomUUID(),
    var name: String,
    @Serializable(with = ByteArrayBase64Serializer::class)
    var imageData: ByteArray
) {
    // Compare image bytes by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogoEntry) return false
        return id == other.id && name == other.name && imageData.contentEquals(other.imageData)
    }

    /**
     * Combines the same three fields as equals, so entries that are equal by content also hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + imageData.contentHashCode()
        return result
    }
}
