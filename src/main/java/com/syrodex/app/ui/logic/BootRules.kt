package com.syrodex.app.ui.logic

import com.syrodex.app.contract.InitResult

/**
 * Décisions issues du résultat d'initialisation.
 */
object BootRules {

    /**
     * Faut-il afficher l'onboarding de bienvenue d'abord ?
     * Oui si aucune identité n'existe, OU si le handle n'est pas encore connu.
     */
    fun welcome(r: InitResult, handleKnown: Boolean): Boolean =
        r == InitResult.NoIdentity || !handleKnown
}
