package com.lorlanix.livemonitor

import com.lorlanix.platform.httpGetText

/**
 * Thin client for a Brompton processor's on-device HTTP API.
 */
object BromptonClient {
    /** null when the response has no body or a non-2xx status. */
    suspend fun fetch(ip: String, timeoutMs: Long = 8000): ProcessorSnapshot? {
        val url = "http://$ip:80/api/"
        val resp = httpGetText(url, null, timeoutMs = timeoutMs)
        // A missing body returns null before the status is checked, so an error page with a body
        // still falls through to the status check.
        val body = resp.body ?: return null
        if (resp.status !in 200..299) return null
        return BromptonApi.parse(body)
    }

    /** Sets one leaf value. Returns true on a 2xx response. */
    suspend fun setValue(ip: String, path: List<String>, value: String): Boolean {
        val pathPart = path.joinToString("/")
        val encoded = percentEncode(value)
        val url = "http://$ip:80/$pathPart?set=$encoded"
        val resp = httpGetText(url, null)
        return resp.status in 200..299
    }

    /** Letters, digits and -_.~ pass through; everything else '%XX' per UTF-8 byte. */
    private fun percentEncode(input: String): String {
        val out = StringBuilder()
        for (byte in input.encodeToByteArray()) {
            val ub = byte.toInt() and 0xFF
            val ch = ub.toChar()
            // Only ASCII letters and digits pass through; every other UTF-8 byte is encoded.
            if ((ch < '\u0080' && ch.isLetterOrDigit()) || ch in "-_.~") {
                out.append(ch)
            } else {
                out.append('%')
                // Byte 0x0A becomes "a", then "A", then "0A".
                out.append(ub.toString(16).uppercase().padStart(2, '0'))
            }
        }
        return out.toString()
    }
}
