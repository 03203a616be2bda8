/*
 * Downloads one user's profile with a GET request on its own thread. It then fills whichever of
 * the passed views are non-null on the UI thread of the context, which must be an Activity. The
 * response is read as eight single-value lines in fixed order, and every remaining line is joined
 * into the description. All parsing finishes before any view is touched, so a failed or short
 * response leaves the views unchanged. Only IOException and NumberFormatException are caught; both
 * are logged and reported through Keyboard.sendEvent.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.util.AppUtils
import app.util.CountryLookup
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder
import kotlin.math.max
import kotlin.math.sqrt
import org.obvibex.keyboardpro.R

/**
 * descriptionView is the only view that is always filled; every other view is skipped when null.
 * friendList and requestButton's tag feed the friend-request click handler.
 */
internal class ProfileLoaderThread(
    private val context: Context,
    private val chatId: Long,
    private val descriptionView: TextView,
    private val trophyLayout: LinearLayout?,
    private val levelView: TextView?,
    private val songsView: TextView?,
    private val requestButton: TextView?,
    private val friendList: ArrayList<Chat.Conversation>,
    private val flagView: ImageView?,
    private val likesView: TextView?,
    private val likesLayout: LinearLayout?,
    private val followersView: TextView?,
    private val followersLayout: LinearLayout?,
    private val rankView: TextView?
) : Thread() {

    override fun run() {
        //build request and send it to server
        var reader: BufferedReader? = null
        try {

            val serial = Keyboard.deviceSerial
            // If encoding the country code fails, lang is sent empty and the request still goes
            // out.
            var country = ""
            try {
                country = URLEncoder.encode(CountryLookup.getCountryCode(context), "UTF-8")
            } catch (e: Exception) {
                AppUtils.log("Exception encoding country: $e")
            }

            val doGetUrl = "https://keyboard.example/keyboard/profiledownload153326123.php?ver=278&mcid=" + serial + "&cid=" + chatId + "&n=" + Keyboard.subscriptionTime + "&lang=" + country


            AppUtils.log(doGetUrl)
            // The lines below are parsed in this exact order. A missing line makes readLine return
            // null, and parseInt or parseLong of null throws NumberFormatException, which ends the
            // load before any view update.
            reader = BufferedReader(InputStreamReader(HttpRequest.openStream(doGetUrl)))
            //version
            val version = Integer.parseInt(reader.readLine())
            //got time
            val gottime = Integer.parseInt(reader.readLine())
            //got songs
            val gotsongs = Integer.parseInt(reader.readLine())
            //gotcountry
            val country2 = reader.readLine()
            //gotlike
            val gotlike = Integer.parseInt(reader.readLine())
            //gotfollowers
            val gotfollowers = Integer.parseInt(reader.readLine())
            //got points
            val points = java.lang.Long.parseLong(reader.readLine())
            //got rank
            val rank = Integer.parseInt(reader.readLine())

            //Level
            if (points != -1L) {
                // The level is computed only for this log line and is never shown. Example: points
                // 300 gives sqrt(300 / 3) = 10; points 0 gives 0, raised to 1 by max. A points
                // value of -1 switches to the time-based formula below.
                val levelFromPoints = max(1.0, sqrt((points / 3.0f).toDouble())).toInt()
                AppUtils.log("Chat: Retrieving level from points: " + points + "," + levelFromPoints + ", we have" + Achievements.currentLevel())
            } else {
                // Example: gottime 30 gives sqrt(30 * 10 / 3) = sqrt(100) = 10.
                val levelFromMinutes = max(1.0, sqrt((gottime * 10 / 3.0f).toDouble())).toInt()
                AppUtils.log("Chat: Retrieving level from daysplayed: $gottime,$levelFromMinutes, we have"
                              + Achievements.currentLevel()
                             )
            }

            //description
            var readResponse = reader.readLine()
            // readLine strips line endings, so the lines are joined with no separator: "ab"
            // followed by "cd" becomes "abcd".
            var description = ""
            while (readResponse != null) {
                description += readResponse
                readResponse = reader.readLine()

            }
            // The reader is closed again in finally; a second close of a BufferedReader has no
            // effect.
            reader.close()
            //description loaded

            val finalDescription = description
            //update view
            (context as Activity).runOnUiThread {
                descriptionView.text = finalDescription
                Linkify.addLinks(descriptionView, Linkify.WEB_URLS)
                if (trophyLayout != null) {
                    // trophies - 1 images are drawn, so a value of 1 or less draws none. Each
                    // image is inserted at index 0, so the one added last (i == level) ends up
                    // leftmost and is the only one without a margin. The others get a negative
                    // left margin of trophies * 2 dp, so they overlap. Example: trophies 4 gives
                    // three images, two of them pulled 8 dp left.
                    val trophies = Achievements.Rank.indexForPoints(gotlike)
                    val level = trophies - 1
                    for (i in 1..level) {
                        val image = ImageView(context)
                        image.setImageResource(R.drawable.trophygold2)
                        val tablet = Keyboard.isPortrait(context)
                        // The factor is 0.66 when Keyboard.isPortrait returns true, so
                        // computeBalancedSize gets 4.62 instead of 7.
                        val factor = if (tablet) 0.66f else 1.0f
                        val sizePx = (7 * factor).toDouble()
                        val layoutParams = LinearLayout.LayoutParams(Keyboard.computeBalancedSize(sizePx),
                                Keyboard.computeBalancedSize(sizePx))
                        if (i < level)
                            layoutParams.setMargins(-Keyboard.dpToPx(trophies * 2.0f),
                                    0, 0, 0
                                                   )

                        trophyLayout.addView(image, 0, layoutParams)
                    }
                }
                // A negative gottime leaves the level view untouched.
                if (levelView != null && gottime >= 0) {
                    levelView.text = "" + Achievements.Rank.rankTitle(gotlike, gottime)
                    levelView.setTextColor(Achievements.Rank.rankColor(gotlike, gottime, true))


                }
                // The song count is shown only for a positive chat id and a non-negative count.
                if (chatId > 0 && gotsongs >= 0 && songsView != null) {
                    songsView.text = AppUtils.formatNumber(gotsongs.toDouble())
                }
                // The button appears only when the server reports version 117 or higher. Its click
                // handler requires the button's tag to hold a String, which is passed to
                // checkFriendRequest.
                if (version >= 117 && requestButton != null) {
                    requestButton.visibility = View.VISIBLE
                    requestButton.alpha = 1.0f
                    requestButton.background.setColorFilter(-8926089, PorterDuff.Mode.MULTIPLY)
                    requestButton.setOnClickListener {
                        Chat.helper.checkFriendRequest(context,
                                friendList,
                                chatId,
                                requestButton.tag as String
                                                      )
                    }
                }
                if (flagView != null) {
                    // "xx" and an empty code skip the flag image and the click handler, but the
                    // view is still made visible below. For other codes, the !! requires
                    // getFlagResource to return a resource.
                    if (country2 != "xx" && country2 != "") {
                        flagView.setImageResource(CountryLookup.find(country2).getFlagResource(context)!!)
                        flagView.setOnClickListener {
                            val toast = Toast.makeText(context,
                                    CountryLookup.find(country2).name,
                                    Toast.LENGTH_SHORT
                                                      )
                            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 10)
                            toast.show()
                        }
                    }
                    flagView.visibility = View.VISIBLE
                }
                // Likes and followers stay hidden unless their count is positive.
                if (gotlike > 0 && likesView != null && likesLayout != null) {
                    likesLayout.visibility = View.VISIBLE
                    likesView.text = "" + gotlike
                }
                if (gotfollowers > 0 && followersView != null && followersLayout != null) {
                    followersLayout.visibility = View.VISIBLE
                    followersView.text = "" + gotfollowers
                }
                AppUtils.log("Rank was $rank")
                if (rankView != null) {
                    // The rank line needs both a positive like count and a positive rank.
                    // Otherwise it is set to GONE, so it takes no space in the layout.
                    if (gotlike > 0 && rank > 0) {
                        rankView.visibility = View.VISIBLE
                        rankView.text = "#" + AppUtils.formatNumber(rank.toDouble()) + " " + Keyboard.getStringResource(
                                R.string.ChartsOf) + " " + CountryLookup.find(country2).name
                    } else {
                        rankView.visibility = View.GONE
                    }
                }
            }
        } catch (e: IOException) {
            AppUtils.log("IO Error receiving Profile:" + e.message)
            Keyboard.sendEvent("e", "IO Error receiving Profile:" + e.message)
        } catch (e: NumberFormatException) {
            AppUtils.log("NumberFormat Error receiving URL in Chat: Description loading:" + e.message)
            Keyboard.sendEvent("e", "NumberFormat Error receiving Profile:" + e.message)
        } finally {
            try {
                // Runs after both success and failure, so the stream is released even when parsing
                // throws midway.
                reader?.close()
            } catch (e: IOException) {
                AppUtils.log("IO Error closing Profile reader:" + e.message)
            }
        }

    }
}
