package com.syrodex.app.update

import java.io.File

/** Fetches the published APK into the private update dir. */
interface ApkDownloader {
    /**
     * Downloads [url] into [dest], exactly [size] bytes, reporting the bytes held so far to
     * [progress]. Throws [UpdateException] (fixed French message) on a refused or failed transfer.
     */
    suspend fun download(url: String, dest: File, size: Long, progress: (downloadedBytes: Long) -> Unit)
}
