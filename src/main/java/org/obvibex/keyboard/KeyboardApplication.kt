package org.obvibex.keyboard

import android.app.Application

/**
 * The application: keeps Keyboard's context and current activity up to date for every screen.
 */
class KeyboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Keyboard.appContext = this
        registerActivityLifecycleCallbacks(ActivityLifecycleLogger())
    }
}
