/*
 * Describes one conversation-list entry for a peer or group, with unread and missed-call counts.
 */
package com.syrodex.app.contract

/**
 * The last three fields default to zero or false, so callers may omit them; for example, lastAt
 * 100 and missedAt 250 give a listAt of 250.
 */
data class Conversation(
    val id: String,
    val kind: String,
    val peerId: String?,
    val groupId: String?,
    val title: String,
    val lastText: String?,
    val lastAt: Long,
    val unread: Int,
    val timer: Timer,
    val left: Boolean,
    val missedCalls: Int = 0,
    val missedAt: Long = 0,
    val virtual: Boolean = false,
) {
    /** Время для сортировки списка: последнее сообщение или пропущенный звонок. */
    val listAt: Long get() = maxOf(lastAt, missedAt)
}
