/*
 * Orders conversations with larger listAt first; its comparison is identical to
 * ListAtDescendingFirst.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.Conversation

internal class ListAtDescendingSecond : Comparator<Conversation> {
    override fun compare(first: Conversation, second: Conversation): Int =
        compareValues(second.listAt, first.listAt)
}
