package com.syrodex.app.core

/**
 * Événement du stockage : `what` décrit l'événement ; `cid` et `id`
 * sont des identifiants facultatifs.
 */
data class StoreEvent(val what: String, val cid: String? = null, val id: String? = null)
