package com.lorlanix.mobile

/** Version and download URL of an available update. */
data class MobileUpdateInfo(val version: String, val downloadUrl: String)
