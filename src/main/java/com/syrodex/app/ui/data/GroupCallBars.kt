package com.syrodex.app.ui.data

import com.syrodex.app.contract.OngoingGroupCall

/*
 * On a group conversation, offers the "join group call" bar when a call for
 * this chat is advertised: either the one for this group while no call is
 * active, or another call of this chat while a call occupies the engine.
 */
object GroupCallBars {

    data class Offer(
        /** The group conversation the call belongs to. */
        val groupId: String,
        /** The call to join. */
        val callId: String,
        val video: Boolean,
        /** Participant count; 0 = unknown (the bar shows no count). */
        val n: Int,
        /** true: another call occupies the engine. */
        val other: Boolean,
    )

    /** n counts only in 2..64. */
    fun offer(
        groupId: String?,
        isGroup: Boolean,
        callActive: Boolean,
        ongoing: Map<String, OngoingGroupCall>,
        other: OngoingGroupCall?,
    ): Offer? {
        /**
         * A missing group id or a non-group chat never gets a bar.
         */
        if (groupId.isNullOrEmpty() || !isGroup) return null
        /**
         * While a call is active, the [ongoing] map is ignored: only [other] counts, and only if
         * it belongs to this group.
         */
        val o = if (callActive) (other?.takeIf { it.groupId == groupId }) else ongoing[groupId]
        /**
         * A call with no id cannot be joined, so no bar is offered.
         */
        if (o == null || o.callId.isEmpty()) return null
        // n only counts in 2..64
        val n = o.participants.takeIf { it in 2..64 } ?: 0
        /**
         * [Offer.other] mirrors [callActive].
         */
        return Offer(groupId, o.callId, o.video, n, other = callActive)
    }

    /** The bar's text. */
    fun text(o: Offer): String =
        if (o.other) "Un autre appel de ce groupe est en cours" +
            if (o.n > 0) " (${o.n}\u00A0participants)" else ""
        else "Appel de groupe en cours" +
            if (o.n > 0) " \u00B7 ${o.n}\u00A0participants" else ""

    /**
     * A non-breaking space keeps the count and its word on the same line.
     */
    const val NBSP = '\u00A0'

    const val JOIN = "Rejoindre"

    const val JOIN_LABEL = "Rejoindre l\u2019appel de groupe en cours"

    /** Whether the engine is occupied by a call at all. */
    fun callActive(c: UiCall): Boolean = c !is UiCall.Idle && c !is UiCall.Ended
}
