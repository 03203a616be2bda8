/*
 * Sends a daily reward claim to a server on a background thread and shows the result in popups on
 * the UI thread. run builds a form request from static fields of Keyboard, the reward amounts and
 * device data, then reads the reply as a list of strings indexed by position. The first entry
 * picks the branch: an error message, a refused claim, or a success that updates the static
 * Keyboard fields and animates the reward once the user confirms. The context must be an Activity,
 * since both result paths cast it before posting to the UI thread.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import app.util.AppUtils
import app.util.Popup
import org.obvibex.keyboardpro.R

class DailyRewardThread(
    private val gold: Int,
    private val levelPoints: Int,
    private val context: Context,
    popupList: ArrayList<Runnable>,
    goldAmount: TextView?,
    goldRow: Int,
    levelRow: Int,
    levelImage: ImageView?,
    levelText: TextView?,
    levelProgress: TextView?,
    levelOrThersPoints: Int,
    onDismissAction: Runnable,
) : Thread() {
    /**
     * Filled by the init block below, while gold, levelPoints and context are properties taken
     * directly from the constructor. Every Popup built here gets popupList.
     */
    private val popupList: ArrayList<Runnable>
    private val goldAmount: TextView?
    private val levelImage: ImageView?
    private val levelText: TextView?
    private val levelProgress: TextView?
    private val levelOrThersPoints: Int
    /**
     * Attached only to the success popup's onDismiss; the error popups get no dismiss action.
     */
    private val onDismissAction: Runnable
    /**
     * goldRow and levelRow are passed through unchanged to the coin and level point animations.
     */
    private val goldRow: Int
    private val levelRow: Int
    /**
     * The network call blocks this thread, so start() is needed rather than run(); all popups and
     * field updates that follow are posted with runOnUiThread.
     */
    override fun run() {
        val it: HttpRequest
        val response: List<String?>?
        try {
            it =
                HttpRequest("https://app.example/keyboard/achievementget153326123.php", "UTF-8")
            // add request header
            it.addHeaderField("User-Agent", "CodeJava")
            // The value is sent as decimal text by prefixing an empty string, as in most fields
            // below.
            it.addFormField("cid", "" + Keyboard.lastAdTime)
            it.addFormField(
                "pw",
                "" + AccountManager2.hashPassword(
                    Keyboard.Companion!!.lastSongTitle,
                    Keyboard.Companion!!.accountEmail
                )
            )
            it.addFormField(
                "npw",
                "" + AccountManager2.hashPasswordForId(
                    Keyboard.Companion!!.lastAdTime,
                    Keyboard.Companion!!.accountEmail
                )
            )
            it.addFormField("ver", "278")
            it.addFormField("cg", "" + Keyboard.score)
            it.addFormField("g", "" + gold)
            it.addFormField("cp", "" + Keyboard.rank)
            it.addFormField("lp", "" + levelPoints)
            // Joins the fingerprint, hardware and Keyboard.deviceSerial with "*", then the screen
            // size as width "x" height, for example 1080x2340.
            it.addFormField(
                "extra",
                "" + Build.FINGERPRINT + "*" + Build.HARDWARE + "*" + Keyboard.deviceSerial + "*" + Keyboard.screenWidth + "x" + Keyboard.screenHeight
            )
            it.addFormField("gog", AppUtils.getAccountName(context, Keyboard.streakDays))
            it.addFormField(
                "t",
                "" + 0
            )

            // Any exception from building or sending the request ends up in the catch below, so
            // response is only read after a completed call.
            response = it.finish()
            AppUtils.log("Response was " + response.toString())
        } catch (e: Exception) {
            (context as Activity?)!!.runOnUiThread(object : Runnable {
                override fun run() {
                    val p = Popup(
                        context,
                        popupList,
                        "Internet error: Could not update your gold and levelpoints! Please try again! (" + e.message + ")",
                        Keyboard.Companion!!.getStringResource(R.string.OK)
                    )
                }
            })
            // Returning here means the result handler below is never posted after a failed
            // request.
            return
        }
        (context as Activity?)!!.runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    // A null list, a null or non-numeric first entry, or a missing index throws
                    // and reaches the catch at the end, so only an event is sent and no popup
                    // appears.
                    val code = response!![0]!!.toInt()
                    when {
                        // Must come before the general negative case. For a reply of ["-2",
                        // "message", "17"], lastPlayedDay becomes 17 and "message" is shown.
                        code == -2 -> {
                            Keyboard.lastPlayedDay = response.get(2)!!.toInt()
                            val pp = Popup(
                                context,
                                popupList,
                                "" + response.get(1),
                                Keyboard.Companion!!.getStringResource(R.string.OK)
                            )
                            pp.addImage(
                                context,
                                R.drawable.info,
                                Keyboard.Companion!!.dpToPx(20f),
                                Keyboard.Companion!!.dpToPx(20f)
                            )
                        }
                        // Any other negative code only shows entry 1 and changes no stored value.
                        code < 0 -> {
                            val pp = Popup(
                                context,
                                popupList,
                                "" + response.get(1) + "",
                                Keyboard.Companion!!.getStringResource(R.string.OK)
                            )
                            pp.addImage(
                                context,
                                R.drawable.info,
                                Keyboard.Companion!!.dpToPx(20f),
                                Keyboard.Companion!!.dpToPx(20f)
                            )
                        }
                        // Reached only with a code of zero or above and exactly four entries. For
                        // ["1", "150", "40", "17"], score becomes 150, rank 40 and lastPlayedDay
                        // 17 before the popup appears.
                        response.size == 4 -> {
                            Keyboard.score= response.get(1)!!.toInt()
                            Keyboard.Companion!!.rank = response.get(2)!!.toInt().toLong()
                            Keyboard.lastPlayedDay= response.get(3)!!.toInt()
                            AppUtils.log("Challenges: Lastchallengeday is " + Keyboard.Companion!!.lastPlayedDay + " while lastserverday is " + Keyboard.Companion!!.today)
                            val pp = Popup(
                                context,
                                popupList,
                                Html.fromHtml(Keyboard.Companion!!.getStringResource(R.string.AchievementDailyUnlocked)),
                                Keyboard.Companion!!.getStringResource(R.string.Yay),
                                object : Runnable {
                                    // Runs on the popup's confirm button, not when the popup is
                                    // built, so the subtractions and animations wait for the user.
                                    override fun run() {
                                        // The server total already includes the reward, and the
                                        // reward is taken off again before animateCoins receives
                                        // it. For example, a server total of 150 with gold 50
                                        // stores 100.
                                        Keyboard.score =
                                            Keyboard.score- gold
                                        // Receives the raw gold amount together with the view and
                                        // row that display it.
                                        Achievements.animateCoins(
                                            context,
                                            gold,
                                            goldAmount,
                                            goldRow
                                        )
                                        // The same subtraction is applied to the level points
                                        // before animateLevelPoints receives levelPoints.
                                        Keyboard.rank=
                                            Keyboard.rank- levelPoints
                                        Achievements.animateLevelPoints(
                                            context,
                                            popupList,
                                            levelPoints,
                                            levelRow,
                                            levelImage,
                                            levelText,
                                            levelProgress,
                                            levelOrThersPoints
                                        )
                                        // Cleared only after both adjustments and animations have
                                        // started.
                                        Achievements.newDayChallenge = false
                                        Keyboard.Companion!!.sendEvent(
                                            "ChallengeDaily",
                                            "New Gold: " + Keyboard.score
                                        )
                                        // Called last, after score, rank and newDayChallenge have
                                        // all been changed.
                                        Keyboard.Companion!!.saveSettings("")
                                    }
                                })
                            pp.addImage(
                                context,
                                R.drawable.paket,
                                Keyboard.percentOfHeight(11.0),
                                Keyboard.percentOfHeight(11.0)
                            )
                            // The qualified this is needed because this inside the object
                            // expression refers to the Runnable.
                            pp.onDismiss =
                                this@DailyRewardThread.onDismissAction
                        }
                        else -> {
                            // A reply with a non-negative code and any entry count other than four
                            // lands here, for example ["1", "150"].
                            val pp = Popup(
                                context,
                                popupList,
                                "Internet error: Could not update your gold and levelpoints! Please try again!",
                                Keyboard.Companion!!.getStringResource(R.string.OK)
                            )
                            pp.addImage(
                                context,
                                R.drawable.info,
                                Keyboard.Companion!!.dpToPx(20f),
                                Keyboard.Companion!!.dpToPx(20f)
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Only reports the stack trace as an event; the user sees no popup for a
                    // failure in this block.
                    Keyboard.Companion!!.sendEvent(
                        "e",
                        "Achievements: Exception on daily reward: " + AppUtils.stackTraceString(e)
                    )
                }
            }
        })
    }

    /**
     * Copies the remaining constructor parameters into the fields declared above; it runs during
     * construction, before start() can be called.
     */
    init {
        this.popupList = popupList
        this.goldAmount = goldAmount
        this.goldRow = goldRow
        this.levelRow = levelRow
        this.levelImage = levelImage
        this.levelText = levelText
        this.levelProgress = levelProgress
        this.levelOrThersPoints = levelOrThersPoints
        this.onDismissAction = onDismissAction
    }
}
