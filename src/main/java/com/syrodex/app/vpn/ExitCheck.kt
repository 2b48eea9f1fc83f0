package com.syrodex.app.vpn

import com.syrodex.app.contract.VpnExit

/**
 * Résultat d'une vérification d'exit : l'état et, si elle est disponible,
 * la liste des exits.
 */
data class ExitCheck(val state: ExitState, val exits: List<VpnExit>?)
