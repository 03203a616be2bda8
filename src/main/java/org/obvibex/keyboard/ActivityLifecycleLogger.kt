/*
 * Logs each activity lifecycle callback with the activity's local class name, and keeps
 * Keyboard.activity set to the activity most recently created or resumed.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.util.AppUtils

class ActivityLifecycleLogger : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {
        AppUtils.log("onActivityPaused:" + activity.localClassName)
    }
    override fun onActivityStarted(activity: Activity) {
        AppUtils.log("onActivityStarted:" + activity.localClassName)
    }
    override fun onActivityDestroyed(activity: Activity) {
        AppUtils.log("onActivityDestroyed:" + activity.localClassName)

    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        AppUtils.log("onActivitySaveInstanceState:" + activity.localClassName)
    }
    override fun onActivityStopped(activity: Activity) {
        AppUtils.log("onActivityStopped:" + activity.localClassName)
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)  {
        AppUtils.log("onActivityCreated:" + activity.localClassName)
        // Both created and resumed overwrite Keyboard.activity, so going back to an earlier
        // activity points it there again; paused, stopped and destroyed leave it unchanged.
        Keyboard.activity = activity
    }
    override fun onActivityResumed(activity: Activity) {
        AppUtils.log("onActivityResumed:" + activity.localClassName)
        Keyboard.activity = activity
    }
}
