/*
 * Sorts conversations by listAt in descending order by passing the second argument first.
 */
package com.syrodex.app.core

import com.syrodex.app.contract.Conversation

internal class ListAtDescendingFirst : Comparator<Conversation> {
    override fun compare(first: Conversation, second: Conversation): Int =
        compareValues(second.listAt, first.listAt)
}
