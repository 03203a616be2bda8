/*
 * Clears the room's old letter views and draws new ones for the likes still to collect. The gap is
 * drawn as ten-letters while more than 20 remain, then as single letters; tapping a single letter
 * collects 1 like and a ten-letter 10, both through Room2.collectLikes. When the total already
 * reaches Profile.likes the pending rank values apply, and when nothing is collected yet but likes
 * exceed 100 all of them count as collected at once with no letters drawn.
 */
package org.obvibex.keyboard

import app.util.AppUtils

import android.view.ViewManager
import org.obvibex.keyboardpro.R

/**
 * Rebuilds the letter views for likes not yet collected, which number Profile.likes minus pageIndex.
 */
internal object LoveLetterUpdateRunnable : Runnable {
    internal object LetterClearRunnable : Runnable {
        override fun run() {

            Room2.collectLikes(1)
        }
    }

    internal object LetterClearRunnableAlt : Runnable {
        override fun run() {

            Room2.collectLikes(10)
        }
    }

    override fun run() {
        // Every old letter is detached first; null entries and letters without a parent are
        // skipped, and the list is cleared after.
        for (i in 0 until Room2.loveLetters!!.size) {
            AppUtils.log(
                "Room: Loveletter is " + (if (Room2.loveLetters!![i] != null)
                    Room2.loveLetters!![i] else "null")
            )
            if (Room2.loveLetters!![i] != null && (Room2.loveLetters!![i]!!
                    .parent as ViewManager?) != null
            ) {

                (Room2.loveLetters!![i]!!
                    .parent as ViewManager).removeView(Room2.loveLetters!![i])
            }
        }
        Room2.loveLetters!!.clear()


        AppUtils.log(
            "Room: AfterAchievementcheck: Likes are " + ChartsPanel.pageIndex + " new is "
                    + Profile.likes
        )
        // Nothing is left to collect, so the pending displayMode and selectedTab apply now.
        if (ChartsPanel.pageIndex >= Profile.likes) {
            ChartsPanel.filterMode = ChartsPanel.displayMode
            ChartsPanel.loggedIn = ChartsPanel.selectedTab
            Room2.updatePoster()
            AppUtils.log("Room: Updating your rank because we already have all likes!")
        }
        // A first visit with over 100 likes skips the letters and takes the whole count directly.
        if (ChartsPanel.pageIndex == 0 && Profile.likes > 100) {
            ChartsPanel.pageIndex = Profile.likes
            ChartsPanel.filterMode = ChartsPanel.displayMode
            ChartsPanel.loggedIn = ChartsPanel.selectedTab
            Room2.updatePoster()
        } else {

            AppUtils.log("Room: Creating Love Letters")
            var count = 0
            var count2 = 0
            // Example: likes 45, pageIndex 0: count goes 10, 20, 30 (45 > 40 still holds, 45 > 50
            // does not), giving 3 ten-letters; the next loop adds 15 single letters, for 45 in
            // total.
            while (Profile.likes > ChartsPanel.pageIndex + count + 20) {
                count += 10
                count2++
            }
            while (Profile.likes > ChartsPanel.pageIndex + count) {
                AppUtils.log("Room Adding Letter")
                count++
                val x: Int = AppUtils.mod(98837 * (count * count), 300)
                val y: Int = AppUtils.mod(85991 * (count * count), 150)
                Room2.loveLetters!!.add(
                    Room2.addRoomView(
                        R.drawable.liebesbrief,
                        700 + x,
                        940 + y,
                        (203 * (1 + (y / 500.0))).toInt(),
                        (126 * (1 + (y / 500.0))).toInt(),
                        LetterClearRunnable,
                        true,
                        true
                    )
                )
            }
            for (i in 0 until count2) {
                // Ten-letters index from 0, so the first lands at 500, 940 with its base size of
                // 208 by 180.
                val x: Int = AppUtils.mod(98837 * (i * i), 300)
                val y: Int = AppUtils.mod(85991 * (i * i), 150)
                Room2.loveLetters!!.add(
                    Room2.addRoomView(
                        R.drawable.liebesbrief10,
                        500 + x,
                        940 + y,
                        (208 * (1 + (y / 500.0))).toInt(),
                        (180 * (1 + (y / 500.0))).toInt(),
                        LetterClearRunnableAlt,
                        true,
                        false
                    )
                )
            }
        }
    }
}
