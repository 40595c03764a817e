package com.lorlanix.platform

/**
 * etag is always null in the desktop sender.
 */
data class HttpTextResult(
    /** HTTP status, or 0 on a network error / non-HTTP failure. */
    val status: Int,
    /** Response body, or null on error. */
    val body: String?,
    /** The `ETag` response header, for revalidation, or null. */
    val etag: String?,
)
