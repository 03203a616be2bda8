package org.obvibex.keyboard

import android.text.InputFilter
import android.text.Spanned

object FileNameFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // Returning null keeps the input as typed; empty input needs no check.
        if (source.isEmpty()) return null
        val forbidden = "?:\"*|/\\<>"

        // If any character typed is not allowed in a file name, drop it
        return if (source.subSequence(start, end).any { forbidden.contains(it) }) {
            // Returning the filtered source replaces the inserted text without its disallowed
            // characters.
            source.subSequence(start, end).filterNot { forbidden.contains(it) }
        } else {
            null // Character is fine
        }
    }
}
