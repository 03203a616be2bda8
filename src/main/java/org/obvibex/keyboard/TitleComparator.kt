/*
 * Orders conversations by their photo values in descending order; a null conversation or null
 * photo on either side compares as equal.
 */
package org.obvibex.keyboard

import java.util.Comparator

internal object TitleComparator : Comparator<Chat.Conversation?> {
    fun compareTitles(x: Chat.Conversation?, y: Chat.Conversation?): Int {
        return if (y != null && x != null && y.photo != null && x.photo != null) y.photo!!.compareTo(x.photo!!) else 0
    }

    override fun compare(x: Chat.Conversation?, y: Chat.Conversation?): Int {
        return compareTitles(x, y)
    }
}
