/*
 * Holds one call participant's display state; every flag except connected defaults to false, so
 * only id, name and connected must be given.
 */
package com.syrodex.app.ui.data

data class UiCallPeer(
    val id: String, val name: String, val connected: Boolean,
    val sharing: Boolean = false,
    val hasVideo: Boolean = false,
    val muted: Boolean = false,
    /** Ошибка расшифровки кадров участника. */
    val frameError: Boolean = false,
    /** Участник переподключается. */
    val reconnecting: Boolean = false
)
