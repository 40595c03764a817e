package com.lorlanix.models

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Serializes a [ByteArray] as a single base64 string. When decoding JSON, an
 * array of numbers is accepted as well; any other JSON element yields an
 * empty array.
 */
@OptIn(ExperimentalEncodingApi::class)
object ByteArrayBase64Serializer : KSerializer<ByteArray> {
    /**
     * Declared as a string primitive, so non-JSON formats write and read one base64 string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "ByteArrayBase64", PrimitiveKind.STRING
        )

    override fun serialize(encoder: Encoder, value: ByteArray) {
        encoder.encodeString(Base64.encode(value))
    }

    override fun deserialize(decoder: Decoder): ByteArray {
        // Fast path for non-JSON formats.
        if (decoder !is JsonDecoder) {
            // Non-JSON decoders only support the base64 string form; the array form is JSON only.
            return Base64.decode(decoder.decodeString())
        }
        val el = decoder.decodeJsonElement()
        return when (el) {
            is JsonNull -> ByteArray(0)
            is JsonPrimitive -> Base64.decode(el.content)
            is JsonArray -> ByteArray(el.size) { i ->
                el[i].jsonPrimitive.content.toInt().toByte()
            }
            else -> ByteArray(0)
        }
    }
}
