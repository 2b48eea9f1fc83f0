package com.syrodex.app.ui.globe

import android.content.Context
import android.os.SystemClock
import android.util.Log

/** Chargement de `globe-land.bin` depuis les assets. */
object GlobeAsset {

    const val FILE = "globe-land.bin"
    private val lock = Any()
    private const val TAG = "SyrodexGlobe"

    @Volatile
    private var cached: GlobeData? = null

    /**
     * Lit l'asset, décode l'en-tête puis les couches globales (région < 0). Le résultat est mis en
     * cache. null si le fichier est absent ou illisible.
     */
    fun load(context: Context): GlobeData? {
        // Fast path without the lock. `cached` is @Volatile, so a value published by another
        // thread is seen once it is set.
        cached?.let { return it }
        return synchronized(lock) {
            // Checked again under the lock so that two callers racing past the fast path decode
            // the asset only once.
            cached?.let { return@synchronized it }
            try {
                val t0 = SystemClock.elapsedRealtime()
                val bytes = context.applicationContext.assets.open(FILE).use { it.readBytes() }
                val data = GlobeCore.decodeHeader(bytes)
                for (i in data.levels.indices) {
                    // Only global layers (region < 0) are decoded here. Region layers wait for
                    // warmUp.
                    if (data.levels[i].region < 0) GlobeCore.decodeLevel(data, i)
                }
                Log.i(TAG, "globe : en-tête et couches globales en ${SystemClock.elapsedRealtime() - t0} ms")
                // Set only on success. A failure returns null without caching, so the next call
                // tries again.
                cached = data
                data
            } catch (e: Exception) {
                Log.w(TAG, "globe indisponible : ${e.message ?: e.javaClass.simpleName}")
                null
            }
        }
    }

    /**
     * Décode chaque couche et vérifie que le nombre total de points correspond à celui de l'en-tête.
     */
    fun warmUp(data: GlobeData) {
        try {
            val t0 = SystemClock.elapsedRealtime()
            var pts = 0L
            // Each point takes three values, hence size / 3. The count covers every layer,
            // including the global ones already decoded by load.
            for (i in data.levels.indices) pts += GlobeCore.decodeLevel(data, i).size / 3
            if (pts != data.totalPoints) {
                Log.w(TAG, "globe : total de points faux ($pts ≠ ${data.totalPoints})")
                return
            }
            Log.i(TAG, "globe : $pts points, couches des régions en ${SystemClock.elapsedRealtime() - t0} ms")
        } catch (e: Exception) {
            Log.w(TAG, "globe : couche illisible : ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
