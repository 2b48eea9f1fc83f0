package com.syrodex.app.vpn

import android.content.Intent
import com.syrodex.app.contract.VpnExit

/**
 * Accès à ce qui est propre à la plateforme Android pour le VPN :
 * autorisation, sorties enregistrées et notifications.
 */
interface VpnPlatform {
    fun needsPermission(): Boolean
    /**
     * The return type allows null, so callers must handle a missing intent.
     */
    fun prepareIntent(): Intent?

    fun saveExit(exit: String)
    /**
     * May return null, so callers must handle the case where no exit is returned.
     */
    fun savedExit(): String?

    fun savedExits(): String?

    fun saveExits(json: String)

    /** Signale une session en cours vers [exit], connectée ou non. */
    fun sessionActive(exit: VpnExit, connected: Boolean)

    /** Signale la fin de la session. */
    fun sessionEnded()

    /** Affiche ou retire l’alerte « VPN arrêté ». */
    fun stoppedAlert(on: Boolean)
}
