package org.obvibex.keyboard

import android.text.InputFilter
import android.text.Spanned

/**
 * Drops every character of the inserted text that is not allowed in a file name.
 */
object FileNameInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {

        // Only care about what has been entered

        val length = source.length
        // Empty input, as on deletion, is left unchanged.
        if (length < 1) {
            return null
        }

        val denylistedCharacters = "?:\"*|/\\<>"

        // Null keeps the input as entered. The filtered text drops the disallowed characters.
        return if (source.subSequence(start, end).any { denylistedCharacters.indexOf(it) > -1 }) {
            // Pass on the inserted part without them
            source.subSequence(start, end).filterNot { denylistedCharacters.indexOf(it) > -1 }
        } else null
    }
}
