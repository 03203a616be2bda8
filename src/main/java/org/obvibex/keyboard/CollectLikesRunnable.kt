/*
 * Reports a batch of collected likes to the server on a background thread and applies the reply on
 * the UI thread. A one-item reply counts as success: the local total ChartsPanel.pageIndex grows
 * by count, a popup marks the very first like, level points animate, the pending rank values apply
 * once the total reaches Profile.likes, and count heart views fly off and are removed. A two-item
 * reply shows its second item as a message at the top. Any other reply size, or an IOException,
 * leaves all state unchanged.
 */
package org.obvibex.keyboard

import app.util.SlidePanel

import app.util.AppUtils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.View
import android.view.ViewManager
import app.util.Popup
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R
import java.io.IOException

internal class CollectLikesRunnable(
    private val count: Int, private val activity: Activity?,
    private val scale: Float
) : Runnable {
    override fun run() {
        // The request runs on its own thread because Android forbids network calls on the main
        // thread; all view and state changes are posted back through runOnUiThread.
        val t =
            Thread {
                try {
                    val request =
                        HttpRequest(
                            "https://api.example/keyboard/collectlikes153326123.php",
                            "UTF-8"
                        )
                    // The fields identify the account through hashes built from Keyboard values,
                    // and report the total as it stands before this batch (collected) plus the
                    // batch size (count).
                    request.addHeaderField("User-Agent", "Music Keyboard")
                    request.addFormField("cid", "" + Keyboard.lastAdTime)
                    request.addFormField(
                        "pw", "" + AccountManager2.hashPassword(
                            Keyboard.lastSongTitle, Keyboard.accountEmail
                        )
                    )
                    request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                    request.addFormField("ver", "278")
                    request.addFormField("ver", "278")
                    request.addFormField("collected", "" + ChartsPanel.pageIndex)
                    request.addFormField("count", "" + count)
                    val content = request.finish()
                    AppUtils.log("Room: content was " + content)
                    (activity as Activity).runOnUiThread {
                        // Only the number of items in the reply picks the branch; content[0] is
                        // read but not used to decide anything.
                        if (content.size == 1) {
                            val toast = content[0]
                            // The local total grows by count before any check. The previous total
                            // is kept so a move away from 0 can be detected.
                            val previous = ChartsPanel.pageIndex
                            ChartsPanel.pageIndex += count
                            // Example: previous 0 and count 1 give a total of 1, so the popup
                            // shows; every later batch starts above 0 and skips it.
                            if (previous == 0 && ChartsPanel.pageIndex >= 1) {

                                Popup(
                                    activity,
                                    Room2.pendingTasks,
                                    "<b>Congratulations!</b><br> You received your first like on a song! From now on, you are listed in the high score!",
                                    "Yay!"
                                ).addImage(
                                    activity, R.drawable.herz, 50, 50
                                )
                            }
                            // Passes count as the points to add, together with the base width
                            // scaled to the screen, the progress bar and both text views held by
                            // Room2.
                            Achievements
                                .animateLevelPoints(
                                    activity,
                                    Room2.pendingTasks,
                                    count,
                                    (Room2.baseWidth * scale).toInt(),
                                    Room2.blueProgressBar,
                                    Room2.levelText,
                                    Room2.pointsText,
                                    0
                                )
                            AppUtils.log(
                                "Room: OnLiebesbrief clicked: " + ChartsPanel.pageIndex
                                        + " new " + Profile.likes
                            )
                            val pitch: Int
                            // Only reaching or passing Profile.likes in this batch applies the pending
                            // rank values and plays the level sound. Otherwise the points sound plays.
                            if (previous < Profile.likes && ChartsPanel.pageIndex >= Profile.likes) {
                                // Example: previous 95, count 10, likes 100: 95 < 100 and 105 >=
                                // 100, so displayMode and selectedTab are copied to filterMode and
                                // loggedIn, the poster is redrawn and the settings saved; a later
                                // batch starting at 105 skips this.
                                ChartsPanel.filterMode = ChartsPanel.displayMode
                                ChartsPanel.loggedIn = ChartsPanel.selectedTab
                                Room2.updatePoster()
                                Keyboard.saveSettings("")
                                pitch = Room2.levelSound
                            } else {
                                pitch = Room2.pointsSound
                            }
                            // pitch holds the sound chosen above, the level sound or the points
                            // sound.
                            SoundPlayer.playWithOptions(pitch, 1.0f, 1.0f, 100, 1.0f)
                            run {
                                var i2 = 0
                                // One heart per like in the batch, so count 10 adds ten views at
                                // once.
                                while (i2 < count) {
                                    val temp =
                                        Room2.addRoomView(
                                            R.drawable.herz,
                                            950,
                                            950,
                                            80,
                                            80,
                                            null
                                        )
                                    val mover = ObjectAnimator
                                        .ofFloat(
                                            temp, View.X, 950 * scale - 50 + (Math.random() * 100 * scale).toInt(),
                                            820 * scale - 50 + (Math.random() * 100 * scale).toInt()
                                        ).setDuration(1200)
                                    val mover2 = ObjectAnimator
                                        .ofFloat(
                                            temp, View.Y, 950 * scale - 50 + (Math.random() * 100 * scale).toInt(),
                                            246 * scale - 50 + (Math.random() * 100 * scale).toInt()
                                        ).setDuration(1200)
                                    // The heart fades to 0.1 alpha over the same 1200 ms as the
                                    // move, so all three parts end together.
                                    val mover3 = ObjectAnimator
                                        .ofFloat(
                                            temp,
                                            View.ALPHA,
                                            1.0f, 0.1f
                                        )
                                        .setDuration(1200)
                                    val pulse = AnimatorSet()
                                    pulse.playTogether(mover, mover2, mover3)
                                    pulse.start()
                                    // Removes the flying heart once its animation is over
                                    pulse.addListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            super.onAnimationEnd(animation)
                                            (temp.parent as ViewManager).removeView(temp)
                                        }
                                    })
                                    i2++
                                }
                            }
                        } else if (content.size == 2) {
                            // A two-item reply carries a message in its second item, shown in a
                            // slide panel at the top; the local like total is not changed.
                            SlidePanel(
                                activity as Activity,
                                Keyboard.createTextView(activity, content[1]), 10, 5000, SlidePanel.POSITION_TOP

                            )
                        }
                    }
                } catch (e: IOException) {

                }
            }
        // Returns at once; the reply is applied later on the UI thread, so a caller cannot rely on
        // pageIndex having changed yet.
        t.start()
    }
}
