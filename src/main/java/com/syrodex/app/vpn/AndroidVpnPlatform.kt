package com.syrodex.app.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import com.syrodex.app.contract.VpnExit
import com.syrodex.app.ui.notify.UiNotifier

/**
 * [VpnPlatform] Android : la permission (VpnService.prepare), la session du
 * service VPN et la sélection d'exit persistée dans les SharedPreferences.
 * applicationContext : aucune fuite d'activity.
 */
class AndroidVpnPlatform(context: Context) : VpnPlatform {
    private val app = context.applicationContext

    // Exit dont le service a été démarré et état de connexion affiché.
    private var activeExit: String? = null
    private var shownConnected = false

    // prefs créé au premier usage. L'ancienne clé de mode est purgée.
    private val prefs by lazy {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { p ->
            try {
                if (p.contains(LEGACY_MODE_KEY)) p.edit().remove(LEGACY_MODE_KEY).apply()
            } catch (_: Exception) { /* purge ignorée en cas d'échec */ }
        }
    }

    // Un échec de VpnService.prepare est traité comme une permission manquante.
    override fun needsPermission(): Boolean = try {
        VpnService.prepare(app) != null
    } catch (_: Exception) { true }

    override fun prepareIntent(): Intent? = try {
        VpnService.prepare(app)
    } catch (_: Exception) { null }

    @Synchronized
    override fun sessionActive(exit: VpnExit, connected: Boolean) {
        if (activeExit != exit.id) {
            if (SyrodexVpnService.start(app, exit.city, connected)) {
                activeExit = exit.id
                shownConnected = connected
            }
            return
        }
        if (shownConnected != connected) {
            shownConnected = connected
            SyrodexVpnService.refresh(app, exit.city, connected)
        }
    }

    @Synchronized
    override fun sessionEnded() {
        if (activeExit == null) return
        activeExit = null
        SyrodexVpnService.stop(app)
    }

    override fun savedExit(): String? = try {
        prefs.getString(EXIT_KEY, null)
    } catch (_: Exception) { null }

    override fun saveExit(exit: String) {
        try {
            prefs.edit().putString(EXIT_KEY, exit).apply()
        } catch (_: Exception) { /* prefs indisponibles : écriture ignorée */ }
    }

    override fun savedExits(): String? = try {
        prefs.getString(EXITS_KEY, null)
    } catch (_: Exception) { null }

    override fun saveExits(json: String) {
        try {
            prefs.edit().putString(EXITS_KEY, json).apply()
        } catch (_: Exception) { /* prefs indisponibles : écriture ignorée */ }
    }

    override fun stoppedAlert(on: Boolean) {
        if (on) UiNotifier.vpnStopped(app) else UiNotifier.clearVpnStopped(app)
    }

    companion object {
        const val PREFS = ""
        const val EXIT_KEY = ""
        const val EXITS_KEY = "exits"      // cache JSON de la liste des exits
        // Ancienne clé : lue uniquement pour la purger (migration).
        const val LEGACY_MODE_KEY = "mode"
    }
}
