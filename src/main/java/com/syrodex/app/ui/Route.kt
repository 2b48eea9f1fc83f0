/*
 * Destinations pushed onto the navigation stack, each keyed by an identifier or a mode.
 */
package com.syrodex.app.ui

sealed class Route {
    data class Convo(val id: String) : Route()
    data class Contact(val userId: String) : Route()
    data class GroupInfo(val groupId: String) : Route()
    data class NewConvo(val mode: String) : Route()
}
