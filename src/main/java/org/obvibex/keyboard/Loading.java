/*
 * Splash screen. Each time it resumes, it marks the app visible and enables the mic, then waits
 * 300 ms on a background thread. After that, on the UI thread, it initializes Keyboard state and
 * opens Room.
 */
package org.obvibex.keyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.util.AppUtils;

import org.obvibex.keyboardpro.R;

public class Loading extends Activity {


    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_loading);
    }

    @Override
    protected void onPause() {
        AppUtils.log("onActivityPause LOCAL LOADING 1");
        super.onPause();
        AppUtils.log("onActivityPause LOCAL LOADING 2");
        // The app counts as hidden whenever this screen leaves the foreground; onResume marks it
        // visible again.
        Keyboard.Companion.setAppVisible(false);
    }

    @Override
    protected void onResume() {
        AppUtils.log("onActivityResume LOCAL RESUME 1");
        super.onResume();
        AppUtils.log("onActivityResume LOCAL RESUME 2");
        Keyboard.Companion.setAppVisible(true);
        Keyboard.Companion.setMicEnabled(true);
        // Captured so the anonymous thread and runnable can pass this activity to initAll and the
        // Intent.
        final Activity activity = this;
        // The wait runs off the UI thread, so onResume returns at once; an interrupt only shortens
        // the wait.
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(300);
                } catch (InterruptedException ignored) {
                }

                // Posted back to the UI thread. Since this runs on every resume, returning to this
                // screen calls initAll again and starts another Room.
                Loading.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.log("Loading: init all");
                        Keyboard.Companion.initAll(activity);
                        AppUtils.log("Loading: start intent for room.");
                        Intent intent = new Intent(activity, Room.class);
                        activity.startActivity(intent);
                    }
                });
            }
        };
        t.start();
    }
}
