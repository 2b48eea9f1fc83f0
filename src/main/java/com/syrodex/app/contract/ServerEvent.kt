package com.syrodex.app.contract

import org.json.JSONArray
import org.json.JSONObject

/**
 * Server → client events. `env` is opaque to the app.
 * `ref` is an optional reference carried on errors.
 */
sealed class ServerEvent {
    /**
     * Sealed, so a `when` over events must cover every subclass or include an else branch.
     */
    data class Ready(val profile: JSONObject, val groups: JSONArray) : ServerEvent()
    data class Envelope(val env: JSONObject) : ServerEvent()
    data class Error(val code: String, val msg: String, val ref: String?) : ServerEvent()
    data class GroupInfo(val g: JSONObject) : ServerEvent()
    // id = the removed group id.
    data class GroupRemoved(val id: String) : ServerEvent()
}
