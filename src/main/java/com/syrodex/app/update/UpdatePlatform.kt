package com.syrodex.app.update

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** Platform services needed by the update flow. */
interface UpdatePlatform {
    fun packageName(): String
    /**
     * This is a Long so it compares directly with UpdateInfo.versionCode in isNewer.
     */
    fun installedVersionCode(): Long
    /**
     * Null is allowed, so any display of it needs a fallback.
     */
    fun installedVersionName(): String?
    /** Whether updates are enabled. */
    fun updatesEnabled(): Boolean
    /** Private staging directory for downloaded APKs. */
    fun updateDir(): File
    /** Package details of the staged APK. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun archiveInfo(file: File): ArchiveInfo
    /** Signer digests of the installed package. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun installedSigners(): Set<String>
    /** True when the app may install packages. */
    fun canInstall(): Boolean
    /** Prepares the installer for [file] and returns the action to run. */
    @Throws(UpdateException::class)
    fun prepareInstaller(file: File): (() -> Unit)?
}
