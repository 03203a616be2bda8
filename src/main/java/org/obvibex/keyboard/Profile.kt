package org.obvibex.keyboard

/**
 * The user's own profile as the achievements read it: the likes the user's songs got, which decide
 * the rank. Kept with Keyboard's settings.
 */
object Profile {
    var likes = 0
}
