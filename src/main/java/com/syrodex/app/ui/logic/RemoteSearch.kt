package com.syrodex.app.ui.logic

import com.syrodex.app.contract.Profile

/**
 * État d'une recherche dans l'annuaire : le [handle] cherché, son [state] et,
 * le cas échéant, le profil trouvé ([user]).
 */
data class RemoteSearch(
    val handle: String,
    val state: UiRules.Remote,
    val user: Profile? = null,
)
