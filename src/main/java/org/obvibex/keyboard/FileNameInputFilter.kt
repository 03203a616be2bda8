package org.obvibex.keyboard

import android.text.InputFilter
import android.text.Spanned

/**
 * Checks only the last character of the inserted text, so a disallowed character earlier in pasted
 * text passes through.
 */
object FileNameInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {

        // Only care about what has been entered

        val length = source.length
        // Empty input, as on deletion, is left unchanged.
        if (length < 1) {
            return null
        }

        // Fetch the last character entered
        val lastCharacterEntered = source[source.length - 1]
        val denylistedCharacters = "?:\"*|/\\<>"
        val index = denylistedCharacters.indexOf(lastCharacterEntered)

        // Null keeps the input as entered. The shortened text drops the disallowed character.
        return if (index > -1) {
            // Pass on the first part from index 0 to length - 1
            source.subSequence(0, source.length - 1)
        } else null
    }
}
