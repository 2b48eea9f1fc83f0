package com.syrodex.app.service

import android.content.Intent

/** Decides whether a boot or app-update broadcast starts the service. Both need a saved identity. Boot is
 *  opt-in (`startOnBoot`); an app update restores the service without opt-in. Pure logic; callers do the
 *  prefs/identity reads and the service start. */
object BootStart {
    /**
     * Any other action, including null, is not handled.
     */
    fun handles(action: String?): Boolean =
        action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED

    fun shouldStart(action: String?, hasIdentity: Boolean, startOnBoot: () -> Boolean): Boolean {
        // Identity is checked first, so the startOnBoot preference is never read without one.
        if (!hasIdentity) return false
        return when (action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> true
            Intent.ACTION_BOOT_COMPLETED -> startOnBoot()
            else -> false
        }
    }
}
