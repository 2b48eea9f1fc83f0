/*
 * Holds one process-wide SecureStorage that must be installed before storage or the get, set and
 * del delegates are used; otherwise they throw an IllegalStateException. Installation is
 * synchronized, and impl is volatile so that other threads see it.
 */
package com.syrodex.app.core

import android.content.Context
import java.io.File

/**
 * Coffre partagé de l'application, installé une seule fois. Les données
 * chiffrées vivent dans <filesDir>/syrodex.
 */
object SecureStore {
    @Volatile
    private var impl: SecureStorage? = null

    /**
     * A second call returns the first storage unchanged, and the directory is built from the
     * application context.
     */
    fun install(context: Context): SecureStorage = synchronized(this) {
        val existing = impl
        if (existing != null) {
            return existing
        }
        val storage = SecureStorage(File(context.applicationContext.filesDir, "syrodex"), KeystoreWrapper())
        impl = storage
        storage
    }

    /**
     * Unlike the Context overload, this replaces any installed storage unconditionally.
     */
    fun install(storage: SecureStorage): SecureStorage = synchronized(this) {
        impl = storage
        storage
    }

    val storage: SecureStorage
        get() = impl ?: error("SecureStore non initialisé (SyrodexApp.onCreate)")

    fun isInstalled(): Boolean = impl != null

    // Délégation vers le stockage installé
    suspend fun get(key: String): String? = storage.get(key)
    suspend fun set(key: String, value: String) { storage.set(key, value) }
    suspend fun del(key: String) { storage.del(key) }
}
