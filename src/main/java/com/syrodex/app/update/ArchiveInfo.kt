package com.syrodex.app.update

/** Package details of a staged APK: package name, versionCode and the SHA-256 digests of its
 *  signing certificates (lowercase hex). */
data class ArchiveInfo(
    val packageName: String,
    val versionCode: Long,
    val signers: Set<String>,
)
