package com.syrodex.app.contract

/** A build advertised for update: version, download URL, checksum and size. */
data class UpdateInfo(
    val version: String,
    val versionCode: Long,
    val url: String,
    val sha256: String,
    val size: Long,
)
