package com.syrodex.app.calls

import com.syrodex.app.contract.CallView

/** Counterparty identity hidden while an incoming call is still ringing and the local device is locked. */
object RingPrivacy {
    const val LOCKED_TITLE = "Orvane"
    const val LOCKED_STATUS = "Appel entrant"

    /**
     * Locked: fixed texts; otherwise the view's texts, empty when the view is null.
     */
    fun texts(view: CallView?, locked: Boolean): Pair<String, String> =
        if (locked) LOCKED_TITLE to LOCKED_STATUS
        else (view?.title ?: "") to (view?.status ?: "")

    /**
     * Locked also hides the caller name and forces video off.
     */
    fun notice(title: String, body: String, caller: String, video: Boolean, locked: Boolean): Notice =
        if (locked) Notice(LOCKED_TITLE, LOCKED_STATUS, "Orvane", false) else Notice(title, body, caller, video)

    data class Notice(val title: String, val body: String, val caller: String, val video: Boolean)
}
