/*
 * Main hub activity that forwards its lifecycle calls to Room2.Companion and Keyboard.Companion,
 * where most of its state lives. The back key runs the newest entry of the pending-task list, or
 * shows an exit confirmation dialog when the list is empty. Pausing marks the app hidden, saves
 * settings and stats, starts syncing and sound loading, and stops tip animators and chart
 * playback. A second later it ends the remaining animations.
 */
package org.obvibex.keyboard;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import app.util.AppUtils;

import org.obvibex.keyboardpro.R;

public final class Room extends Activity {
    /**
     * Both handlers bind to the looper of the thread constructing the activity. This one goes to
     * onCreateRoom, and resumeHandler goes to onResumeRoom.
     */
    private Handler handler = new Handler();
    private Handler resumeHandler = new Handler();

    @Override
    protected void onActivityResult(
            int request,
            int result,
            Intent data
    ) {
        super.onActivityResult(request, result, data);

        // The charts panel's throttle gets the result only when the panel exists; the profile
        // picture helper always does, and both receive the pending-task list.
        ChartsPanel chartPanel = Room2.Companion.getChartPanel();
        if (chartPanel != null) chartPanel.throttle.onActivityResult(this, request, result, data, Room2.Companion.getPendingTasks());
        Chat.helper.getProfilePicture().onActivityResult(this, request, result, data, Room2.Companion.getPendingTasks());
    }

    @Override
    public void onBackPressed() {
        AppUtils.log("Back pressed: closelist is " + Room2.Companion.getPendingTasks().size());

        // The last entry of the pending-task list is run as a Runnable, then animateLevelPoints is
        // called with that list and Room2's progress views and sound.
        if (Room2.Companion.getPendingTasks().size() > 0) {
            ((Runnable) Room2.Companion.getPendingTasks().get(Room2.Companion.getPendingTasks().size() - 1)).run();
            // Scales the base width by screen height over 1238. For example, a 2476-pixel-tall
            // screen gives 2.0, so a base width of 300 becomes 600.
            float scaleX = (float) Keyboard.Companion.getScreenHeight() / 1238.0f;
            Achievements.Companion.animateLevelPoints(
                    this,
                    Room2.Companion.getPendingTasks(),
                    0,
                    (int) (Room2.Companion.getBaseWidth() * scaleX),
                    Room2.Companion.getBlueProgressBar(),
                    Room2.Companion.getLevelText(),
                    Room2.Companion.getPointsText(),
                    Room2.Companion.getLevelSound()
            );
        } else {
            final Room room = this;
            Keyboard.Companion.sendEvent("Exit", "Exit Dialog Opened");
            // If building or showing the dialog runs out of memory, the question is skipped and
            // the task's activities close directly.
            try {
                new AlertDialog.Builder(
                        (Context) this
                ).setTitle(R.string.ExitReally).setMessage(R.string.ExitReallyLong).setNegativeButton(
                        android.R.string.no,
                        ExitCancelListener.INSTANCE
                ).setPositiveButton(
                        android.R.string.yes,
                        (DialogInterface.OnClickListener) (new ExitConfirmListener(
                                room

                        )
                                )
                ).create().show();

            } catch (OutOfMemoryError e) {
                this.finishAffinity();
                Keyboard.Companion.sendEvent("Exit", "Exiting with no memory");
            }
        }
    }

    public void onConfigurationChanged(
            Configuration newConfig
    ) {
        super.onConfigurationChanged(newConfig);
        //Update settings to new width/height
        Keyboard.Companion.updateScreenSize((Context) this, false, true, false);
        AppUtils.log("Room: onConfigurationChanged! Height is now: " + Keyboard.Companion.getScreenHeight() + "," + Keyboard.Companion.getScreenWidth());
    }

    protected void onCreate(Bundle state) {
        // Any Exception from super.onCreate or onCreateRoom is caught and its stack trace string
        // passed to AppUtils.noOp. The activity then continues with whatever onCreateRoom set up
        // before the failure.
        try {
            super.onCreate(state);
            Room2.Companion.onCreateRoom((Activity) this, handler);
        } catch (Exception e) {
            AppUtils.noOp((Context) this, AppUtils.stackTraceString(e));
        }

    }

    public void onDestroy() {
        AppUtils.log("Room OnDestroy");
        super.onDestroy();
        // isFinishing separates a real close from a recreate for a configuration change. Only a
        // real close sets the network online and calls increaseChannels with null.
        if (this.isFinishing()) {
            Keyboard.Companion.setNetworkOnline(true);
            Keyboard.Companion.increaseChannels((Runnable) null);
            Keyboard.Companion.sendEvent("Room", "Destroy and Finish");
        } else {
            Keyboard.Companion.sendEvent("Room", "Destroy and ConfigChange");
        }
    }

    public void onPause() {
        super.onPause();
        Keyboard.Companion.setAppVisible(false);
        Keyboard.Companion.sendEvent("Debug", "Animation: Room Pause");
        Keyboard.Companion.updatePlayTime();

        Keyboard.Companion.saveSettings("");
        // Adds the time since Room2's last sync, divided by 1000 and truncated, to the room stat.
        // For example, 125400 minus 120000 is 5400, which adds 5.
        Keyboard.Companion.setRoomStat(
                Keyboard.Companion.getRoomStat() + (int) ((AppUtils.uptime()
                        - Room2.Companion.getLastSyncTime())
                        / 1000)
        );

        Keyboard.Companion.startSyncThread();
        // A logged-in user's profile is sent with it, quietly and keeping the about-me text.
        if (Keyboard.Companion.getLastAdTime() > 0) new ProfileUploadThread(false, ChartsPanel.enabled, null, null, Room2.Companion.getPendingTasks()).start();
        // loadSounds is requested twice, once through runInBackground and once as the callback
        // given to increaseChannels.
        Keyboard.Companion.runInBackground(new Runnable() {
            public final void run() {
                Room2.Companion.loadSounds((Context) Room.this);
            }
        });
        Keyboard.Companion.increaseChannels(new Runnable() {
            public final void run() {
                Room2.Companion.loadSounds((Context) Room.this);
            }
        });

        Room2.Companion.setRoomLocked(true);
        // The hub's delayed start work would look up its views on the next screen.
        resumeHandler.removeCallbacks(StartRoomRunnable.INSTANCE);

        // Tip animator slots 0 through 9 are ended, so the array must hold at least ten entries;
        // empty slots are skipped.
        for (int i = 0; i <= 9; i++) {
            AnimatorSet set = Room2.Companion.getTipAnimators()[i];
            if (set != null) {
                set.end();
            }
        }

        // Both chart players are stopped whenever the panel exists, so players needs at least two
        // entries.
        if (Room2.Companion.getChartPanel() != null) {
            ChartsPanel.players[0].stopPlayback();
            ChartsPanel.players[1].stopPlayback();
        }
        // AnimationFinisher is posted on the RoomLayout view's queue and runs one second after the
        // pause.
        this.findViewById(R.id.RoomLayout).postDelayed((Runnable) (AnimationFinisher.INSTANCE), 1000);
    }

    public void onRequestPermissionsResult(
            int request,
            String[] permissions,
            int[] result
    ) {
        // Only the request code equal to getDefaultDelay() is handled here. A grant of the first
        // permission calls onResume again to redo the resume work. A denial, or the empty result
        // of an interrupted request, closes the task's activities.
        if (request == Room2.Companion.getDefaultDelay()) {
            AppUtils.log("Permissons: Result was " + result + " for " + permissions);
            if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.log("Permission C granted!");
                this.onResume();
            } else {
                AppUtils.log("Permission C revoked!");
                finishAffinity();
            }
        }
    }


    public void onResume() {
        super.onResume();
        Room2.Companion.onResumeRoom(resumeHandler);
    }

    /**
     * Losing focus sets Room2's first-run flag. Gaining it clears the flag, starts the chat
     * notification thread and plays a random jingle. A dialog shown over the room, such as the
     * exit dialog, also moves focus.
     */
    public void onWindowFocusChanged(boolean focus) {
        if (!focus) {
            Room2.Companion.setFirstRun(true);
            AppUtils.log("App visible: Room: Lost Focus.");
        } else {
            Chat.helper.startNotificationThread((Context) this);
            Room2.Companion.setFirstRun(false);
            AppUtils.log("App visible: Room: Got focus.");
            Room2.Companion.playRandomJingle();
        }

    }

}
