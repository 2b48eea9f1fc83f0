package com.syrodex.app.calls

import com.syrodex.app.contract.TurnCreds

/** Un serveur ICE (relais TURN) : ses URLs et ses identifiants. */
data class IceServerSpec(val urls: List<String>, val username: String, val credential: String) {
    companion object {
        /** Les identifiants TURN du serveur ; aucune URL, aucun serveur. */
        fun of(creds: TurnCreds?): List<IceServerSpec> =
            if (creds == null || creds.urls.isEmpty()) emptyList()
            else listOf(IceServerSpec(creds.urls, creds.username, creds.credential))
    }
}
