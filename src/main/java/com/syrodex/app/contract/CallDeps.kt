package com.syrodex.app.contract

import org.json.JSONException
import org.json.JSONObject

/** Façade d'accès aux services utilisée par les appels. */
interface CallDeps {
    fun myId(): String
    fun isContact(id: String): Boolean
    fun displayName(id: String): String?
    @Throws(JSONException::class)
    fun isMember(groupId: String): Boolean
    fun isAttested(groupId: String, id: String): Boolean
    suspend fun sendDm(to: String, payload: JSONObject)
    suspend fun sendGm(groupId: String, payload: JSONObject)
    suspend fun turnCreds(): TurnCreds?
    fun notify(title: String, body: String)
    /**
     * These fallback labels apply only when an implementation does not override them.
     */
    fun myName(): String = "Moi"
    fun groupName(groupId: String): String = "Groupe"
    fun missed(kind: String, id: String)

    /**
     * By default nobody is listed and no handle is known, unless overridden.
     */
    fun isListed(groupId: String, id: String): Boolean = false   // inscrit au bottin du groupe
    fun handleOf(id: String): String? = null                     // handle connu

    /** État de connectivité. Défaut = vrai. */
    fun online(): Boolean = true
    /** Variante silencieuse de [missed]. Défaut = [missed]. */
    fun missedQuiet(kind: String, id: String) = missed(kind, id)
}
