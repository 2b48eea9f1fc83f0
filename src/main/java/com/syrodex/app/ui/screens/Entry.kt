package com.syrodex.app.ui.screens

import com.syrodex.app.contract.Message

// Une entrée d'affichage : soit un séparateur de jour, soit un message.
internal sealed class Entry {
    data class Day(val key: String, val text: String) : Entry()
    /**
     * As data classes, two Msg entries are equal when their Message values are equal.
     */
    data class Msg(val m: Message) : Entry()
}
