package com.lorlanix.platform

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends [jsonBody] to [url] using [method] (e.g. "POST", "PUT") with
 * `Content-Type: application/json`, returning the status + body. The HTTP exchange is
 * done by hand over a plain socket, or a TLS socket for https URLs.
 */
suspend fun httpSendJson(
    method: String,
    url: String,
    jsonBody: String,
    timeoutMs: Long = 8_000,
): HttpTextResult = withContext(Dispatchers.IO) { rawHttpSendJson(method, url, jsonBody, timeoutMs) }

/**
 * Any failure, including a TLS handshake error, a timeout or a refused connection,
 * becomes status 0 with null body and etag. The ETag header is never parsed here.
 */
fun rawHttpSendJson(method: String, url: String, jsonBody: String, timeoutMs: Long): HttpTextResult = try {
    val uri = URI(url)
    val host = uri.host ?: return HttpTextResult(0, null, null)
    // A URL without an explicit port goes to 443 for https and to 80 otherwise.
    val secure = uri.scheme.equals("https", ignoreCase = true)
    val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
    val path = uri.rawPath?.ifEmpty { "/" } ?: "/"
    val target = path + (uri.rawQuery?.let { "?$it" } ?: "")
    val bodyBytes = jsonBody.encodeToByteArray()

    val socket = if (secure) {
        (SSLSocketFactory.getDefault().createSocket() as SSLSocket).apply {
            sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }
    } else Socket()
    socket.use { sock ->
        sock.connect(InetSocketAddress(host, port), timeoutMs.toInt())
        // The same timeout bounds both connect and each read, but not the total exchange.
        sock.soTimeout = timeoutMs.toInt()

        val head = "$method $target HTTP/1.1\r\n" +
            "Host: $host\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: ${bodyBytes.size}\r\n" +
            "Connection: close\r\n\r\n"
        val out = sock.outputStream
        out.write(head.encodeToByteArray())
        out.write(bodyBytes)
        out.flush()

        // This blocks until the server closes the socket or soTimeout expires.
        val raw = sock.inputStream.readBytes()
        val split = indexOfSequence(raw, "\r\n\r\n".encodeToByteArray())
        if (split < 0) return HttpTextResult(0, null, null)

        val headerLines = raw.copyOfRange(0, split).decodeToString().split("\r\n")
        // For "HTTP/1.1 404 Not Found" the second token gives 404; a malformed status line gives
        // 0.
        val status = headerLines.firstOrNull()?.split(" ")?.getOrNull(1)?.toIntOrNull() ?: 0
        var payload = raw.copyOfRange(split + 4, raw.size)
        if (headerLines.any { it.lowercase().startsWith("transfer-encoding:") && it.lowercase().contains("chunked") }) {
            payload = dechunk(payload)
        }
        HttpTextResult(status, payload.decodeToString(), null)
    }
} catch (t: Throwable) {
    HttpTextResult(0, null, null)
}

private fun indexOfSequence(src: ByteArray, seq: ByteArray): Int {
    // If src is shorter than seq the range is empty, so the result is -1.
    outer@ for (i in 0..(src.size - seq.size)) {
        for (j in seq.indices) if (src[i + j] != seq[j]) continue@outer
        return i
    }
    return -1
}

private fun dechunk(b: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    var i = 0
    while (i < b.size) {
        var lineEnd = -1
        // Chunk-size lines end at CRLF; a chunk extension after ';' is dropped below.
        for (k in i until b.size - 1) if (b[k] == '\r'.code.toByte() && b[k + 1] == '\n'.code.toByte()) { lineEnd = k; break }
        if (lineEnd < 0) break
        val lenStr = b.copyOfRange(i, lineEnd).decodeToString().substringBefore(";").trim()
        val len = lenStr.toIntOrNull(16) ?: break
        if (len == 0) break
        val start = lineEnd + 2
        // A truncated final chunk is copied only up to the end of the buffer.
        out.write(b, start, minOf(len, b.size - start))
        // The 2 skips the CRLF that ends each chunk's data; trailers after the zero chunk are
        // ignored.
        i = start + len + 2
    }
    return out.toByteArray()
}
