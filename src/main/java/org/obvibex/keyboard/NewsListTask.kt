/*
 * Turns a flat server response into news lines in a container, grouped under date headers, and
 * merges consecutive message records for the same id into one counted line. The response is one
 * leading element followed by count records of five strings each, and it is drawn only when its
 * size fits that layout exactly. In compact mode, a container with entries becomes a button that
 * opens an overlay, which shows the same response through Room2.handleNewsResponse in full mode.
 * Full mode uses larger text and adds click handlers that open a song chart or a profile. In every
 * case the scroll view is then scrolled to the bottom.
 */
package org.obvibex.keyboard

import app.util.AppUtils

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.obvibex.keyboardpro.R
import java.util.Locale

internal class NewsListTask(private val full: Boolean, private val count: Int, private val container: LinearLayout?, private val response: List<String>, private val scrollView: ScrollView?) : Runnable {
    override fun run() {
        // Only the compact view with at least one record gets the click that opens the full list.
        if (count > 0 && !full) {
            container!!.isClickable = true
            container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The overlay fills the room layout. The holder sits inside it, inset by 12%
                    // of the width and 10% of the height, and the scroll view sits inside the
                    // holder, inset by a further 5% and 7%.
                    val overlay: LinearLayout = LinearLayout(Keyboard.activity)
                    val holder: LinearLayout = LinearLayout(Keyboard.activity)
                    val mainScroll: ScrollView = ScrollView(Keyboard.activity)
                    val listLayout: LinearLayout = LinearLayout(Keyboard.activity)
                    listLayout.orientation = LinearLayout.VERTICAL
                    val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    mainScroll.addView(listLayout)
                    layoutParams.setMargins(Keyboard.percentOfWidth(5), Keyboard.percentOfHeight(7.0), Keyboard.percentOfWidth(5), Keyboard.percentOfHeight(7.0))
                    holder.addView(mainScroll, layoutParams)
                    val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    lp.setMargins(Keyboard.percentOfWidth(12), Keyboard.percentOfHeight(10.0), Keyboard.percentOfWidth(12), Keyboard.percentOfHeight(10.0))
                    overlay.addView(holder, lp)
                    val room: ViewGroup = Keyboard.activity.findViewById<View>(R.id.RoomLayout) as ViewGroup
                    room.addView(overlay, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    holder.setBackgroundResource(R.drawable.pinnwand)
                    // Tapping anywhere on the overlay runs removeTask. The task detaches the
                    // overlay and drops itself from pendingTasks, where it was added after
                    // rendering.
                    val removeTask: RoomItemRemoveTask = RoomItemRemoveTask(overlay)
                    overlay.isClickable = true
                    overlay.setOnClickListener(RoomItemClickListener(removeTask))
                    Room2.handleNewsResponse(response, listLayout, mainScroll, true)
                    Room2.pendingTasks.add(removeTask)
                }
            })
        }
        // The text scale is 5 in full mode and 3 in compact mode. The main header uses 1.2 times
        // that, so 3.6 when compact.
        val fontSize: Double = (if ((full)) 5 else 3).toDouble()

        // A size mismatch skips all drawing and leaves the container as it was. For example, count
        // 2 needs exactly 1 + 2 × 5 = 11 elements.
        if (response.size == (count * 5) + 1) {
            val today: String = AppUtils.today()
            val yesterday: String = AppUtils.yesterday()
            container!!.removeAllViews()

            val generalHeader: TextView = Keyboard.createScaledTextView(
                Keyboard.activity!!, "<b>" + Keyboard.getStringResource(R.string.News) + ":</b>", 1.2 * fontSize
            )
            generalHeader.setTextColor(Color.WHITE)
            container.addView(generalHeader)
            generalHeader.setSingleLine(true)

            // This state carries over between records. lastDate decides when a date header is
            // drawn, lastId and lastType find consecutive message records for the same id, and
            // likeCount counts them.
            var lastDate: String = ""
            var lastId: Int = 0
            var lastType: String = ""
            var likeCount: Int = 0
            for (i in 0..<count) {
                // Record i starts at index 1 + 5i, so record 0 covers indices 1 to 5 and record 1
                // covers 6 to 10.
                val offset: Int = (i * 5) + 1

                val type: String = response[offset]
                val stamp: String = AppUtils.toLocalTimestamp(response[offset + 1])
                val firstValue: String = response[offset + 2]
                // A non-numeric fourth field throws NumberFormatException, which ends the
                // rendering partway through.
                val secondValue: Int = Integer.valueOf(response[offset + 3])
                val thirdValue: String = response[offset + 4]

                // The first ten characters of the local timestamp are compared with AppUtils'
                // today and yesterday strings. Headers appear wherever the date changes from the
                // previous record, so the order of the input decides the grouping.
                val date: String = stamp.substring(0, 10)
                if (lastDate != date) {
                    // Display new date header
                    val dateHeader: TextView
                    if (date == today) {
                        dateHeader = Keyboard.createScaledTextView(
                            Keyboard.activity!!,
                            "<br><b>" + Keyboard.getStringResource(R.string.today).uppercase(Locale.getDefault()) + "</b>", fontSize
                        )
                    } else if (date == yesterday) {
                        dateHeader = Keyboard.createScaledTextView(
                            Keyboard.activity!!,
                            "<br><b>" + Keyboard.getStringResource(R.string.yesterday).uppercase(Locale.getDefault()) + "</b>", fontSize
                        )
                    } else {
                        dateHeader = Keyboard.createScaledTextView(
                            Keyboard.activity!!, "<br><b>" + date + "</b>", fontSize
                        )
                    }
                    dateHeader.setTextColor(Color.argb(200.toInt(), 200.toInt(), 200.toInt(), 255.toInt()))
                    container.addView(dateHeader)
                    // With lastId reset, a message record right after a date header cannot merge
                    // with the previous one. A merge would otherwise remove the header that was
                    // just added.
                    lastId = 0
                }

                // Kind 1 shows the text field as given. Kinds 2 to 6 are milestone lines for 10,
                // 100, 1000, 10000 and 100000, kind 7 is a subscription line and kind 8 is a
                // message count line. Any other kind leaves this empty, so no line is added.
                var newsType: String = ""
                if (firstValue == "1") newsType = thirdValue

                // The text field is HTML-escaped and shown in pink, followed by the reachedlikes
                // template filled with the formatted threshold.
                if (firstValue == "2") {
                    newsType =
                        "${Keyboard.getStringResource(R.string.MixText)}- <font color='#FFAAAA'>${AppUtils.escapeHtml(thirdValue)}</font> ${
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(R.string.reachedlikes), AppUtils.formatNumber(10.0)
                            )
                        }!"
                }

                if (firstValue == "3") {
                    newsType =
                        "${Keyboard.getStringResource(R.string.MixText)}- <font color='#FFAAAA'>${AppUtils.escapeHtml(thirdValue)}</font> ${
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(R.string.reachedlikes), AppUtils.formatNumber(100.0)
                            )
                        }!"
                }

                if (firstValue == "4") {
                    newsType =
                        "${Keyboard.getStringResource(R.string.MixText)}- <font color='#FFAAAA'>${AppUtils.escapeHtml(thirdValue)}</font> ${
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(R.string.reachedlikes), AppUtils.formatNumber(1000.0)
                            )
                        }!"
                }

                if (firstValue == "5") {
                    newsType =
                        "${Keyboard.getStringResource(R.string.MixText)}- <font color='#FFAAAA'>${AppUtils.escapeHtml(thirdValue)}</font> ${
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(R.string.reachedlikes), AppUtils.formatNumber(10000.0)
                            )
                        }!"
                }

                if (firstValue == "6") {
                    newsType =
                        "${Keyboard.getStringResource(R.string.MixText)}- <font color='#FFAAAA'>${AppUtils.escapeHtml(thirdValue)}</font> ${
                            AppUtils.fillTemplate1(
                                Keyboard.getStringResource(R.string.reachedlikes), AppUtils.formatNumber(100000.0)
                            )
                        }!"
                }

                if (firstValue == "7") {
                    newsType =
                        "${Keyboard.getStringResource(R.string.MixText)}- <font color='#FFAAAA'>${AppUtils.escapeHtml(thirdValue)}</font> ${Keyboard.getStringResource(R.string.subscribedtochannel)}"
                }

                if (firstValue == "8") {
                    // Compact mode cuts names of 20 or more characters to the first 19 plus "...",
                    // so a 25-character name becomes 22 characters.
                    var name = thirdValue
                    if (!full && (name.length >= 20)) {
                        name = name.substring(0, 19) + "..."
                    }
                    // When the previous record was also kind 8 with the same id, its line is still
                    // the container's last child, so it is removed and redrawn with a higher
                    // count. Three such records in a row end as one line showing 3.
                    if ((lastType == "8") && (lastId == secondValue)) {
                        // Remove the last entry as it will be overwritten
                        container.removeViewAt(container.childCount - 1)
                        likeCount = likeCount + 1
                    } else {
                        // First entry of a run, start counting at 1
                        likeCount = 1
                    }
                    newsType = "${Keyboard.getStringResource(R.string.MixText)}- ${
                        AppUtils.formatNumber(
                            likeCount.toDouble()
                        )
                    } \uD83D\uDCAC ${Keyboard.getStringResource(R.string.messagesON)} <font color='#FFAAAA'>${AppUtils.escapeHtml(name)}</font> "
                }

                // An unknown kind produces an empty text and adds no view.
                if (!(newsType == "")) {
                    val notify: TextView = Keyboard.createScaledTextView(Keyboard.activity!!, newsType, fontSize)
                    notify.setTextColor(Color.WHITE)
                    container.addView(notify)
                    // Click handlers are added only in full mode. Kinds 2 to 6 and 8 open the song
                    // chart for the id and text, and kind 7 opens a profile by text and id.
                    if (full) {
                        if ((firstValue == "8") || (firstValue == "2") || (firstValue == "3") || (firstValue == "4") || (firstValue == "5") || (firstValue == "6")) {
                            notify.isClickable = true
                            notify.setOnClickListener(ChatLinkClickListener(secondValue, thirdValue))
                        } else if (firstValue == "7") {
                            notify.isClickable = true
                            notify.setOnClickListener(ChatOpenClickListener(thirdValue, secondValue))
                        }
                    }
                }
                // These are updated for every record, including kinds that add no line.
                lastId = secondValue
                lastType = firstValue
                lastDate = date
            }
        }

        // Scroller update
        scrollView!!.post(object : Runnable {
            // The scroll is posted so it runs after the new views are laid out, and it runs even
            // when the response was skipped. scrollView must not be null.
            override fun run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        })
    }
}
