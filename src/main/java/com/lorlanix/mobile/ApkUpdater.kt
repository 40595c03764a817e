package com.lorlanix.mobile

/**
 * Both download methods return null on success and a message on failure, never an exception.
 */
interface ApkUpdater {
    fun canInstall(): Boolean
    /**
     * Meant for when canInstall() returns false.
     */
    fun openInstallPermissionSettings()
    /** Download [url] and open the installer. Returns an error message, or null on success. */
    suspend fun downloadAndInstall(url: String, onProgress: (Float) -> Unit): String?
    /**
     * Download the APK without opening the installer prompt; report progress 0..1.
     * The default implementation reports "not supported".
     */
    suspend fun downloadOnly(url: String, onProgress: (Float) -> Unit): String? =
        "Not supported"

    /** Open the installer prompt for a previously-downloaded APK. */
    fun installDownloaded(): String? = "Nothing downloaded"
}
