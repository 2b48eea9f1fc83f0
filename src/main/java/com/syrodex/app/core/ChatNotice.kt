package com.syrodex.app.core

/**
 * A piece of UI feedback produced by the engine.
 *
 *  - [Alert]  - a titled alert.
 *  - [Notify] - a titled notification, optionally tied to a conversation id.
 *  - [Toast]  - a short status line.
 */
sealed class ChatNotice {
    data class Alert(val title: String, val body: String) : ChatNotice()
    /**
     * A null convId means the notification is not tied to any conversation.
     */
    data class Notify(val title: String, val body: String, val convId: String? = null) : ChatNotice()
    data class Toast(val text: String) : ChatNotice()
}
