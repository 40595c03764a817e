@file:JvmName("ApkUpdaterKt")

package com.lorlanix.mobile

/** Settings key for the auto-download toggle. */
const val MOBILE_AUTO_UPDATE_KEY = "update.automatic"
