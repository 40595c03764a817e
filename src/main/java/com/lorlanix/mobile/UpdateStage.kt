package com.lorlanix.mobile

/** Stages of the update flow. */
enum class UpdateStage { OFFER, PERMISSION, DOWNLOADING, READY, ERROR }
