/*
 * Builds the views and click handlers of a popup that shows a chat user: an enlargeable portrait,
 * a statistics panel, a headline with name, country flag and friend, ignore, ban and subscribe
 * controls, favorites charts and, for one's own profile, a picture and text editor. preparePopup
 * creates the Popup, stores it in Chat.helper.popup and returns the zoom and orientation that the
 * other builders take as parameters. createUserHeadline in portrait and the image overlay read
 * that shared field, so preparePopup has to run before them. Most listeners open a confirmation
 * Popup registered in Chat.helper.closeList and, on Yes, pass the work to Chat.helper. The popup's
 * dismiss action sets Chat.helper.popup back to null and, when a Chat was given, makes the message
 * box focusable again.
 */
package org.obvibex.keyboard

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import app.util.SlidePanel
import org.obvibex.keyboardpro.R
import java.io.File
import java.io.FileOutputStream

/**
 * Stateless holder of builders and listeners; all shared state lives in Chat.helper and Keyboard,
 * so these functions depend on what those objects hold when they are called.
 */
object ChatViewFactory {
    /**
     * Action for buttons that only need to close their popup, used as the OK action of the popup
     * made by preparePopup.
     */
    object NoOpRunnable : Runnable {
        override fun run() {}
    }

    /** Bundle returned by [preparePopup]: the zoom level, portrait flag, and popup instance. */
    data class PreparePopupData(
        val zoom: Float,
        val portrait: Boolean,
        val userpopup: Popup?
    )

    /**
     * Runnable that closes the image overlay.
     * Removes the overlay from the popup, hides it and detaches it.
     */
    class ImageOverlayDismisser : Runnable {
        /**
         * Safe to run when the overlay is already gone: if Chat.helper.rootLayout is null, only
         * the closeList entry is removed.
         */
        override fun run() {
            // Unregisters itself first, so a later pass over closeList does not run this dismisser
            // again for an overlay it has already removed.
            Chat.helper.closeList.remove(this)
            Chat.helper.rootLayout?.let {
                // rootLayout is cleared last, after every use of it in this block.
                it.removeAllViews(); Chat.helper.popup?.overlay?.removeView(Chat.helper.rootLayout); Chat.helper.rootLayout!!.visibility = View.GONE; Chat.helper.rootLayout = null
            }
        }
    }

    /**
     * Click listener for the portrait image.
     * Shows the image enlarged in a full-screen overlay that closes on tap, with a report button for logged-in users.
     */
    class PortraitClickListener(private val context: Context, private val zoomFactor: Float, private val chatId2: Long) : View.OnClickListener {
        /**
         * The view is cast to ImageView below, so this listener only works on image views such as
         * the one from createPortraitView.
         */
        override fun onClick(view: View) {
            // The same dismisser is both put in closeList and given to the background click
            // listener, so either path tears down the overlay through one routine.
            val removable = ImageOverlayDismisser()  // Prepare the runnable for closing the overlays
            Chat.helper.closeList.add(removable)
            Chat.helper.rootLayout = RelativeLayout(context)
            // Being clickable, the full-screen layout takes every tap on it, and the listener set
            // below turns such a tap into closing the overlay.
            Chat.helper.rootLayout!!.isClickable = true

            Chat.helper.rootLayout!!.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            Chat.helper.rootLayout!!.setBackgroundColor(Color.argb(240, 50, 50, 50))
            Chat.helper.rootLayout!!.setOnClickListener(ImageCloseClickListener(removable))
            // Without a current popup the layout is built but never attached, so nothing is shown.
            if (Chat.helper.popup != null) Chat.helper.popup!!.overlay.addView(Chat.helper.rootLayout)

            val image = ImageView(context)
            // Copies the drawable of the tapped portrait rather than reloading the picture.
            try {
                image.setImageDrawable((view as ImageView).drawable)
            } catch (e: Exception) {
                // On failure only an error popup is shown; the empty image view is still added
                // below.
                Popup(context, Chat.helper.closeList, "Cannot load the picture: not enough memory.", Keyboard.getStringResource(R.string.OK))
            }
            // Fixed 250 by 250 dp square centred in the overlay, whatever the source size.
            val p1 = RelativeLayout.LayoutParams(Keyboard.dpToPx(250.0f), Keyboard.dpToPx(250.0f))
            p1.addRule(RelativeLayout.CENTER_IN_PARENT)
            image.layoutParams = p1
            Chat.helper.rootLayout!!.addView(image)

            // The report control is added only while Keyboard.lastAdTime is above zero.
            if (Keyboard.lastAdTime > 0) {
                val closeLayout = LinearLayout(context)
                closeLayout.alpha = 0.38f
                closeLayout.setPadding(Keyboard.dpToPx(5.0f), Keyboard.dpToPx(5.0f), Keyboard.dpToPx(5.0f), Keyboard.dpToPx(5.0f))
                val closeImage = ImageView(context)
                closeImage.isClickable = true
                closeImage.setImageResource(R.drawable.error)
                closeLayout.addView(closeImage, LinearLayout.LayoutParams(Keyboard.dpToPx(22.0f), Keyboard.dpToPx(22.0f)))
                // Text size scales with zoomFactor: 6 * 0.66 = 3.96 in portrait, 6 in landscape.
                val closeText = Keyboard.createScaledTextView(context, "Report", 6 * zoomFactor)
                closeLayout.addView(closeText)
                closeText.setPadding(Keyboard.dpToPx(5.0f), 0, 0, 0)
                closeText.setTextColor(Color.argb(200, 255, 255, 255))
                val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // Opens a second confirmation popup above the overlay; confirming calls
                // Chat.helper.startSubscription with chatId2, and the context must be an Activity
                // for that cast.
                closeLayout.setOnClickListener({ v ->
                    val p = Popup(context, Chat.helper.closeList,
                        "<b>Report Image</b><br><br>You can report a picture if it contains <b>pornography</b> or <b>violence</b>. Do you want to report this picture?",
                        "⚠ Report", Runnable { Chat.helper.startSubscription(chatId2, context as Activity) }, "Cancel",
                        null)
                    // Tints the confirm button of the report popup by multiplying its background
                    // with a fixed color value.
                    p.button1.background.setColorFilter(-21846, PorterDuff.Mode.MULTIPLY)
                    p.addImage(context, R.drawable.error, Keyboard.dpToPx(25.0f), Keyboard.dpToPx(25.0f))
                })
                Chat.helper.rootLayout!!.addView(closeLayout, lp)
            }
        }
    }

    /**
     * Click listener for the image overlay.
     * Runs the ImageOverlayDismisser to close and clean up the overlay.
     */
    class ImageCloseClickListener(private val runnable: Runnable) : View.OnClickListener {
        /**
         * Delegates to the runnable it was given, which in PortraitClickListener is the overlay's
         * ImageOverlayDismisser.
         */
        override fun onClick(view: View) {
            runnable.run()
        }
    }

    /**
     * Creates a popup layout with center gravity and appropriate margins.
     *
     * @param context The context for view creation
     * @param zoomFactor The zoom factor for scaling
     * @return LinearLayout configured for popup display
     */
    fun createPopupLayout(context: Context, zoomFactor: Float): LinearLayout {
        // Returns a detached vertical layout; the caller adds it to a RelativeLayout, where the
        // CENTER_IN_PARENT rule takes effect.
        val popupLayout = LinearLayout(context)
        // Minimum width is a share of the screen height scaled by zoom, e.g. zoom 0.66 gives
        // percentOfHeight(59.4) and zoom 1.0 gives percentOfHeight(90).
        popupLayout.minimumWidth = Keyboard.percentOfHeight((90 * zoomFactor).toDouble())
        popupLayout.gravity = Gravity.CENTER
        popupLayout.orientation = LinearLayout.VERTICAL
        val popupParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        popupParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Landscape keeps 30 dp side padding and 18 dp side margins; portrait halves both, to 15
        // dp and 9 dp, while top and bottom stay the same.
        var pad = 30f
        if (Keyboard.isPortrait(context)) {
            pad = 15f
            popupParams.setMargins(Keyboard.dpToPx(9.0f), Keyboard.dpToPx(38.0f), Keyboard.dpToPx(9.0f), Keyboard.dpToPx(18.0f))
        } else {
            popupParams.setMargins(Keyboard.dpToPx(18.0f), Keyboard.dpToPx(38.0f), Keyboard.dpToPx(18.0f), Keyboard.dpToPx(18.0f))
        }
        popupLayout.setPadding(Keyboard.dpToPx(pad), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(pad), Keyboard.dpToPx(10.0f))
        popupLayout.layoutParams = popupParams
        popupLayout.setBackgroundColor(Color.argb(200, 220, 220, 220))
        return popupLayout
    }

    /**
     * Checkbox listener for the "chat always on" setting.
     * Stores the setting and updates keepScreenOn of the chat layout.
     */
    class KeepScreenOnListener(private val activtiy: Activity) : CompoundButton.OnCheckedChangeListener {
        /**
         * The checked state is stored in Keyboard.hapticFeedback and saved at once, so the value
         * survives a restart.
         */
        override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
            Keyboard.hapticFeedback = b
            Keyboard.saveSettings("")
            // The view change is posted to the UI thread; the activity must contain
            // R.id.ChatLayout or the non-null assertion throws.
            activtiy.runOnUiThread({
                val rootLayout = activtiy.findViewById<View>(R.id.ChatLayout)!!
                rootLayout.keepScreenOn = b
            })
        }
    }

    /**
     * Adds a clickable 120 dp square image to imageandstats and returns it empty; the caller sets
     * the picture. A tap passes timeStamp on to PortraitClickListener as chatId2.
     */
    fun createPortraitView(context: Context, imageandstats: LinearLayout, zoomFactor: Float, timeStamp: Long): ImageView {
        val portraitView = ImageView(context)
        portraitView.scaleType = ImageView.ScaleType.FIT_CENTER
        val portraitLP = LinearLayout.LayoutParams(Keyboard.dpToPx(120.0f), Keyboard.dpToPx(120.0f))
        imageandstats.addView(portraitView, portraitLP)
        portraitView.isClickable = true
        portraitView.setOnClickListener(PortraitClickListener(context, zoomFactor, timeStamp))
        return portraitView
    }

    /**
     * Builds the statistics column next to the portrait and adds it to imageandstats. Rows from
     * top: ID line, ranking line, rank title, then a row (vertical in portrait) with likes,
     * subscribers and lessons. The views that are filled or shown later are returned in
     * CreateStatisticsData.
     */
    fun createStatisticsPanel(context: Context, imageandstats: LinearLayout, zoomFactor: Float, portrait: Boolean, timeStamp: Long, totalLessons: Int, chatscore: Int, aboCount: Int, iso: String, ranking: Int): CreateStatisticsData {
        val statistics = LinearLayout(context)
        statistics.orientation = LinearLayout.VERTICAL
        statistics.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(0.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(0.0f))
        val chatIdText = TextView(context)
        // All statistic texts use the same pixel size from computeBalancedSize(6 * zoomFactor).
        chatIdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeBalancedSize((6 * zoomFactor).toDouble()).toFloat())
        chatIdText.setPadding(0, 0, 0, 0)  // Chat ID number
        // Timestamps 0 and 1 get fixed labels instead of an ID; any other value shows the ID
        // string, a colon and the formatted number.
        if (timeStamp == 0L) {   //no user timestamp
            chatIdText.setText("old user")
            chatIdText.setTextColor(Color.rgb(0, 0, 0))
        } else if (timeStamp == 1L) {
            chatIdText.setText("Example Developer")
            chatIdText.setTextColor(Color.rgb(100, 0, 0))
        } else {
            chatIdText.setText(Keyboard.getStringResource(R.string.ID) + ": " + AppUtils.formatNumber(timeStamp.toDouble()))
            chatIdText.setTextColor(Color.rgb(0, 0, 0))
        }
        var nsLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        statistics.addView(chatIdText, nsLp)

        val rank = TextView(context)
        rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeBalancedSize((6 * zoomFactor).toDouble()).toFloat())
        rank.setPadding(0, 0, 0, 0)  // Ranking
        // A ranking of 0 or below shows a single space, which keeps the row's height; otherwise
        // the text is "#", the formatted rank, the ChartsOf string and the country name looked up
        // from iso.
        rank.text = if (ranking > 0) "#" + AppUtils.formatNumber(ranking.toDouble()) + " " + Keyboard.getStringResource(R.string.ChartsOf) + " " + CountryLookup.find(iso).name else " "
        rank.setTextColor(Color.rgb(0, 0, 0))
        nsLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        statistics.addView(rank, nsLp)

        val rankLayout = LinearLayout(context)  // Rank
        val rankText = TextView(context)
        rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeBalancedSize((6 * zoomFactor).toDouble()).toFloat())
        // Color and title of the rank both come from Achievements.Rank using the chat score and
        // subscriber count.
        rankText.setTextColor(Achievements.Rank.rankColor(chatscore, aboCount, true))                                //set font color
        rankText.setText(Achievements.Rank.rankTitle(chatscore, aboCount))
        rankLayout.addView(rankText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        rankLayout.isClickable = true
        // Tapping the rank title opens the table of rank thresholds built by RankClickListener.
        rankLayout.setOnClickListener(RankClickListener(context))
        statistics.addView(rankLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val scoreAbos = LinearLayout(context)  // 2nd  layout for statistics
        // In portrait the likes, subscribers and lessons items stack vertically; otherwise they
        // share one row.
        if (portrait) scoreAbos.orientation = LinearLayout.VERTICAL
        val likes = LinearLayout(context)      // Likes
        // Likes start hidden with empty text; they are returned as likeslayout and likestext for
        // other code to fill and reveal.
        likes.visibility = View.GONE
        likes.setPadding(0, 0, Keyboard.dpToPx(20.0f), 0)
        val herz = ImageView(context)      //likes icon
        herz.setImageResource(R.drawable.herz)
        // The heart icon is a square of computeBalancedSize(6.4 * zoomFactor), slightly smaller
        // than the 7 * zoomFactor used for the other two icons.
        likes.addView(herz, LinearLayout.LayoutParams(Keyboard.computeBalancedSize(zoomFactor.toDouble() * 6.4), Keyboard.computeBalancedSize(zoomFactor.toDouble() * 6.4)))
        herz.setPadding(0, Keyboard.dpToPx(6.0f), 0, 0)
        val scoreText = TextView(context)   //likes score text
        scoreText.text = ""
        // With right-to-left layout the 4 dp gap between icon and number moves to the right side
        // of the text.
        if (CountryLookup.rightToLeft) scoreText.setPadding(0, 0, Keyboard.dpToPx(4.0f), 0) else scoreText.setPadding(Keyboard.dpToPx(4.0f), 0, 0, 0)
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeBalancedSize((6 * zoomFactor).toDouble()).toFloat())
        scoreText.setTextColor(Color.rgb(0, 0, 0))
        likes.addView(scoreText)
        likes.isClickable = true
        likes.setOnClickListener(LikesClickListener(context))
        scoreAbos.addView(likes)

        val abos = LinearLayout(context)   //abos
        // Like the likes item, the subscribers item starts hidden with empty text and is returned
        // as aboslayout and abostext.
        abos.visibility = View.GONE
        val vkicon = ImageView(context)    //abos icon
        vkicon.setImageResource(R.drawable.abo)
        vkicon.setPadding(0, Keyboard.dpToPx(6.0f), 0, 0)
        abos.addView(vkicon, LinearLayout.LayoutParams(Keyboard.computeBalancedSize((7 * zoomFactor).toDouble()), Keyboard.computeBalancedSize((7 * zoomFactor).toDouble())))
        val aboText = TextView(context)   //abos text
        aboText.text = ""
        if (CountryLookup.rightToLeft) aboText.setPadding(0, 0, Keyboard.dpToPx(4.0f), 0) else aboText.setPadding(Keyboard.dpToPx(4.0f), 0, 0, 0)
        aboText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeBalancedSize((6 * zoomFactor).toDouble()).toFloat())
        aboText.setTextColor(Color.rgb(0, 0, 0))
        abos.addView(aboText)
        abos.isClickable = true
        abos.setOnClickListener(SubscribersClickListener(context))
        nsLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        nsLp.setMargins(0, 0, Keyboard.dpToPx(20.0f), 0)
        scoreAbos.addView(abos, nsLp)

        val lessons = LinearLayout(context)
        val bookicon = ImageView(context)   //lessons icon
        bookicon.setImageResource(R.drawable.book)
        bookicon.setPadding(0, Keyboard.dpToPx(6.0f), 0, 0)
        lessons.addView(bookicon, LinearLayout.LayoutParams(Keyboard.computeBalancedSize((7 * zoomFactor).toDouble()), Keyboard.computeBalancedSize((7 * zoomFactor).toDouble())))
        val lessonsText = TextView(context)   // lessons text
        lessonsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeBalancedSize((6 * zoomFactor).toDouble()).toFloat())
        lessonsText.setTextColor(Color.rgb(0, 0, 0))
        // The lesson count is shown only for a timestamp above 0 and a count of 0 or more, e.g. 12
        // shows "12"; a timestamp of 0 or a count of -1 shows a single space.
        val lessonString = if (timeStamp > 0 && totalLessons >= 0) "" + totalLessons else " "
        lessonsText.text = lessonString
        lessons.addView(lessonsText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        lessons.isClickable = true
        lessons.setOnClickListener(LessonsClickListener(context))
        scoreAbos.addView(lessons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))   // adding lessons to row 2 (likes and abos)
        statistics.addView(scoreAbos, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))    //add 2nd statistics line (likes and subscribers) to statistics
        // end 2nd  layout for statistics
        imageandstats.addView(statistics)   //add statistics to imageAndstats
        // Order matters for the positional constructor: rankLayout and rankText go into the fields
        // named daysplayedview and daysplayedtext, and rank into ranktext.
        return CreateStatisticsData(lessonsText, rankLayout, rankText, scoreText, likes, aboText, abos, rank)
    }

    /** Views of the statistics panel, returned by [createStatisticsPanel]. */
    data class CreateStatisticsData(val lessonsmasteredview: TextView?, val daysplayedview: LinearLayout?, val daysplayedtext: TextView?, val likestext: TextView?, val likeslayout: LinearLayout?, val abostext: TextView?, val aboslayout: LinearLayout?, val ranktext: TextView?)

    /**
     * Opens the base popup for a user profile and returns what the other builders need. Zoom is
     * 0.66 in portrait and 1.0 in landscape. The popup is stored in Chat.helper.popup, closes on
     * touch and with the back key, and its dismiss action resets chat focus and clears that field.
     */
    fun preparePopup(context: Context, closelist: ArrayList<Runnable>, chat: Chat?): PreparePopupData {
        val zoomFactor = if (Keyboard.isPortrait(context)) 0.66f else 1.0f

        val portrait = Keyboard.isPortrait(context)
        /**
         * Empty message with only an OK button doing nothing; the profile content is added later
         * into the popup's messageLayout by the other builders.
         */
        Chat.helper.popup = Popup(context, closelist, "",
            Keyboard.getStringResource(R.string.OK),  /* buttonText */
            NoOpRunnable)
        /**
         * The three !! calls require Chat.helper.popup to be non-null once it is set above.
         * Each one throws otherwise.
         */
        Chat.helper.popup!!.setDismissOnTouch(context)
        /**
         * The dismiss action is the only code here that sets Chat.helper.popup back to null.
         */
        Chat.helper.popup!!.onDismiss = ChatFocusResetRunnable(chat, context)
        Chat.helper.popup!!.enableBackKey()

        /**
         * Only when a Chat is given does the activity need R.id.ChatSendText; the context is cast
         * to Activity and a missing view throws.
         */
        if (chat != null) {  // we need to unfocus the message text box
            val chatApp = context as Activity
            val text = chatApp.findViewById<View>(R.id.ChatSendText)!!
            text.isFocusableInTouchMode = true
            chatApp.findViewById<View>(R.id.ChatSendText)!!.isFocusableInTouchMode = false
        }
        /**
         * The returned popup is the same instance held in Chat.helper.popup at this moment.
         */
        return PreparePopupData(zoomFactor, portrait, Chat.helper.popup)
    }

    /**
     * Dismiss action of preparePopup's popup: with a Chat it makes R.id.ChatSendText focusable in
     * touch mode again, and in every case it clears Chat.helper.popup.
     */
    class ChatFocusResetRunnable(private val chat: Chat?, private val context: Context) : Runnable {
        override fun run() {
            if (chat != null) {    //we need to allow the message text box to be focused again
                val chatApp = context as Activity
                val text = chatApp.findViewById<View>(R.id.ChatSendText)!!
                text.isFocusableInTouchMode = true
            }
            Chat.helper.popup = null
        }
    }

    /**
     * The three label listeners differ only in the string resource shown; each needs an Activity
     * context for SlidePanel.
     */
    private class LessonsClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(view: View) {
            val chatApp = context as Activity
            SlidePanel(chatApp, Keyboard.createTextView(context, Keyboard.getStringResource(R.string.LessonsMastered)), 13, 3000L, SlidePanel.POSITION_TOP)
        }
    }

    private class SubscribersClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(view: View) {
            val chatApp = context as Activity
            SlidePanel(chatApp, Keyboard.createTextView(context, Keyboard.getStringResource(R.string.Subscribers)), 13, 3000L, SlidePanel.POSITION_TOP)
        }
    }

    private class LikesClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(view: View) {
            val chatApp = context as Activity
            SlidePanel(chatApp, Keyboard.createTextView(context, Keyboard.getStringResource(R.string.Likes)), 13, 3000L, SlidePanel.POSITION_TOP)
        }
    }

    /**
     * Lists every rank as a colored line of its like range and name. Each line is written one pass
     * late, because its upper bound is the next threshold minus one. Example with thresholds 0,
     * 10, 50 and names A, B, C: "0-9 Likes: A", "10-49 Likes: B", then after the loop "50- ∞
     * Likes: C".
     */
    private class RankClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(view: View) {
            val explanation = LinearLayout(context)  // Rank explanation popup
            explanation.orientation = LinearLayout.VERTICAL
            var str = ""
            var i = 0
            var thr = 0

            val tv1 = Keyboard.createTextView(context, Keyboard.getStringResource(R.string.Rank) + ":")
            tv1.typeface = Keyboard.boldFont
            explanation.addView(tv1)
            for (achievement in Achievements.ranks) {
                // The first pass only remembers the first rank; nothing is written until the next
                // threshold is known.
                if (str != "") {
                    val tv2 = Keyboard.createTextView(context, "$i-" + (achievement.threshold - 1) + " " + Keyboard.getStringResource(R.string.Likes) + ": " + str)
                    tv2.setTextColor(thr)
                    explanation.addView(tv2)
                }
                thr = achievement.color
                str = achievement.name
                i = achievement.threshold
            }
            // The last rank is open-ended; with an empty rank list this still writes one line
            // starting at 0 with an empty name and color 0.
            val tv2 = Keyboard.createTextView(context, "$i- ∞ " + Keyboard.getStringResource(R.string.Likes) + ": " + str)
            tv2.setTextColor(thr)
            explanation.addView(tv2)
            val chatApp = context as Activity
            SlidePanel(chatApp, explanation, 30, 0L, SlidePanel.POSITION_TOP)
        }
    }

    /**
     * Holds everything Chat.helper.subscribe needs so the call can be made later from the popup's
     * Yes button.
     */
    class SubscribeClickListener(val context: Context, val user: String, val userId: Long, val versionCode: Int, val iso: String, val deviceId: String, val localVersion: Int, val n2: Int, val chat: Chat?, val chart: ChartsPanel, val chart2: ChartsPanel, val showUserPopup: Popup?) : View.OnClickListener {
        object UnsubCancel : Runnable {
            override fun run() {}
        }

        override fun onClick(view: View) {
            // Yes subscribes through Chat.helper.subscribe, and No runs the empty
            // UnsubCancel.
            val p = Popup(context, Chat.helper.closeList, "<b>Subscribe to '$user'</b>?<br>All of their songs will be added to your 'subscriptions' in the charts, and you will get notifications each time they upload a new song!", Keyboard.getStringResource(R.string.Yes),  /*buttonText*/
                Runnable {
                    Chat.helper.subscribe(userId, context as Activity, Chat.helper.closeList,
                        user, versionCode, iso, deviceId, localVersion, n2, chat, chart, chart2,
                        showUserPopup, null)
                },  //Runnable attached to the first button click (of button1)
                Keyboard.getStringResource(R.string.No),  /*buttonText2*/
                UnsubCancel)               //Runnable attached to the second button click (of button2)
            // Adds the subscribers icon to the confirmation popup, sized 60 by 60 as passed.
            p.addImage(context, R.drawable.abo, 60, 60)
        }
    }

    /**
     * Same fields as SubscribeClickListener in a different parameter order, used by the
     * Unsubscribe button.
     */
    class UnsubscribeClickListener(val context: Context, val user: String, val showUserPopup: Popup?, val userId: Long, val versionCode: Int, val iso: String, val deviceId: String, val localVersion: Int, val n2: Int, val chat: Chat?, val chart: ChartsPanel, val chart2: ChartsPanel) : View.OnClickListener {
        object UnsubCancel : Runnable {
            override fun run() {}
        }

        override fun onClick(view: View) {
            // Yes closes the popup behind it if there is one, then calls Chat.helper.unsubscribe;
            // showUserPopup is still passed on after that close.
            val p = Popup(context, Chat.helper.closeList, "<b>Unsubscribe from '$user'</b>?<br>All songs of them will be removed from your 'subscriptions' in the charts, and you will get no more notifications when they upload a new song.", Keyboard.getStringResource(R.string.Yes),  /*buttonText*/
                Runnable {
                    if (showUserPopup != null)
                        showUserPopup.close(context, true)  //close the popup behind, only if we have one
                    Chat.helper.unsubscribe(userId, context as Activity, Chat.helper.closeList,
                        user, versionCode, iso, deviceId, localVersion, n2, chat, chart, chart2,
                        showUserPopup, null)
                },  //Runnable attached to the first button click (of button1)
                Keyboard.getStringResource(R.string.No),  /*buttonText2*/
                UnsubCancel)               //Runnable attached to the second button click (of button2)
            p.addImage(context, R.drawable.info, 60, 60)
        }
    }

    // Adds the unfriend/open chat controls for a friend, or the ban, ignore and friend buttons for another user
    fun createFriendButton(context: Context, headline: LinearLayout, timeStamp: Long, caller2: Chat?, user: String, deviceid: String): Button {
        // The returned button is added to headline and labelled only in the not-a-friend branch;
        // for one's own id or an existing friend the caller gets a blank, unattached button.
        val friendButton = Button(context)
        // No controls at all when timeStamp equals Keyboard.lastAdTime.
        if (timeStamp != Keyboard.lastAdTime)  //no button for ourself
        {
            // A friend is an entry in Chat.helper.friends with this id and isMuted set; friends
            // must not be null or the assertion throws.
            val conversation = Chat.helper.friends!!.firstOrNull { it.id == timeStamp && it.isMuted }
            if (conversation != null)  // already a friend
            {
                val unfriendButton = Button(context)   //only delete friendship
                unfriendButton.text = "Unfriend"
                unfriendButton.isSingleLine = true
                unfriendButton.background.setColorFilter(-13244, PorterDuff.Mode.MULTIPLY)
                headline.addView(unfriendButton)
                unfriendButton.setOnClickListener(UnfriendClickListener(context, user, timeStamp, caller2))   //unfriend other

                // The open-chat icon needs a Chat to switch to, so it is skipped without caller2.
                if (caller2 != null) // "Open chat" button
                {
                    val openChatButton = ImageView(context)
                    openChatButton.setImageResource(R.drawable.mail)
                    openChatButton.isClickable = true
                    openChatButton.setOnClickListener(OpenChatClickListener(context, conversation, caller2))
                    headline.addView(openChatButton, ViewGroup.LayoutParams(Keyboard.dpToPx(50.0f), Keyboard.dpToPx(50.0f)))
                }
            } else {  // not yet a friend
                // Ban and ignore are offered only when a Chat is given; the ban button
                // additionally needs Chat.helper.messageCount to be exactly 1.
                if (caller2 != null) {
                    if (Chat.helper.messageCount == 1) {
                        val banButton = Button(context)
                        AppUtils.log("Creating BAN Button")
                        banButton.setText(R.string.Ban)
                        banButton.isSingleLine = true
                        banButton.background.setColorFilter(-65536, PorterDuff.Mode.MULTIPLY)
                        headline.addView(banButton)
                        banButton.setOnClickListener(BanClickListener(context, caller2, deviceid, timeStamp, user))
                    }

                    val ignoreButton = Button(context)    //ignore button
                    ignoreButton.setText(R.string.Ignore)
                    ignoreButton.isSingleLine = true
                    ignoreButton.background.setColorFilter(-21846, PorterDuff.Mode.MULTIPLY)
                    headline.addView(ignoreButton)
                    ignoreButton.setOnClickListener(IgnoreClickListener(deviceid, timeStamp, context, user, caller2))
                }

                // The friend button is dimmed to half opacity and carries the user name as its
                // tag; a tap only shows an info popup.
                friendButton.setText(R.string.Friend)
                friendButton.isSingleLine = true
                friendButton.alpha = 0.5f
                friendButton.tag = user
                friendButton.setOnClickListener(FriendInfoClickListener(context))
                headline.addView(friendButton)
            }
        }
        return friendButton
    }

    /**
     * Confirms and removes a friendship. The Yes action closes the profile popup, deletes the
     * friendship, updates the chat view if one is given, and saves settings last.
     */
    class UnfriendClickListener(val context: Context, val user: String, val timeStamp: Long, val caller2: Chat?) : View.OnClickListener {
        object UnfriendCancel : Runnable {
            override fun run() {}
        }

        override fun onClick(view: View) {
            val p = Popup(context, Chat.helper.closeList, "Really unfriend '$user'? You will no more be able to exchange private messages with this person.", Keyboard.getStringResource(R.string.Yes),  // message, button1 text,
                Runnable  //Delete friendship
                {
                    Chat.helper.popup?.close(context, true)  //close the popup behind
                    Chat.helper.deleteFriendship(context, Chat.helper.closeList, timeStamp, false, null)
                    if (caller2 != null) {
                        // When the unfriended id is the friend of the private chat, that chat is
                        // dropped, the rooms are rebuilt, and the send button label is taken from
                        // labels at the current room.
                        if (Chat.helper.chatId == timeStamp)
                        {
                            Chat.helper.chatId = 0
                            Chat.helper.chatName = ""
                            Chat.helper.populateRooms()
                            if (caller2.sendButton != null) {
                                // Requires the current room to be in defaultParams; indexOf
                                // returns -1 otherwise and the labels lookup throws.
                                caller2.sendButton!!.text = "${Chat.helper.labels[Chat.helper.defaultParams.indexOf(Chat.helper.currentRoom())]} ▾"
                            }
                        }
                        // Runs for every unfriend with a Chat, whether or not the private chat was
                        // the one dropped.
                        caller2.updateChat(false, 0)
                    }
                    Keyboard.saveSettings("")
                },
                Keyboard.getStringResource(R.string.No),  // button2 text,
                UnfriendCancel)
            p.addImage(context, R.drawable.info, 60, 60)
        }
    }

    class OpenChatClickListener(val context: Context, val caller: Chat.Conversation?, val caller2: Chat) : View.OnClickListener {
        /**
         * The profile popup is closed before switching, so the chosen friend's chat is not covered
         * by it.
         */
        override fun onClick(view: View) {
            Chat.helper.popup?.close(context, true)  //close our popup behind
            if (caller != null) caller2.onFriendSelected(caller)
        }
    }

    class IgnoreClickListener(var deviceId: String, private var timeStamp: Long, val context: Context, val user: String, val caller2: Chat) : View.OnClickListener {
        private object IgnoreCancel : Runnable {
            override fun run() {}
        }

        /**
         * Opens the ignore confirmation only for a user not yet listed; otherwise it just logs.
         */
        override fun onClick(view: View) {
            AppUtils.log("Ignore button clicked...")
            var ignored = false
            // A listed user matches on either device id or timestamp, so a match on one field is
            // enough to skip the popup.
            for (w1 in Chat.helper.ignoredUsers) {     //Ignore only if not yet ignored
                if (w1.deviceId == deviceId || w1.timestamp == timeStamp) ignored = true
            }
            // An empty device id also skips the popup and falls through to the log line below.
            if (!ignored && deviceId != "") {
                AppUtils.log("Showing the ignore popup")
                // Yes sends the request through Chat.helper.sendBanRequest with this user's
                // timestamp and device id.
                val p = Popup(context, Chat.helper.closeList, "Really ignore '" + user + "'? From now on all chat of this user will be invisible to you, and your chat will be invisible to them (except for moderators).", Keyboard.getStringResource(R.string.Yes),  // message, button1 text,
                    Runnable { Chat.helper.sendBanRequest(context, caller2, timeStamp, deviceId, user) },
                    Keyboard.getStringResource(R.string.No),  // button2 text,
                    IgnoreCancel)
                p.addImage(context, R.drawable.info, 60, 60)
            } else {
                AppUtils.log("Already ignored: userid was " + deviceId)
            }
        }
    }

    class BanClickListener(val context: Context, val caller2: Chat?, val deviceId: String, val timeStamp: Long, val user: String) : View.OnClickListener {
        override fun onClick(view: View) {
            // Passes an empty string as the third argument and leaves the rest to
            // Chat.helper.showBanRules.
            Chat.helper.showBanRules(context, Chat.helper.closeList, "", caller2, deviceId, timeStamp, user)
        }
    }

    private class FriendInfoClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(view: View) {
            // Only explains why friendship is not possible yet; the click changes no state.
            val p = Popup(context, Chat.helper.closeList, "You cannot make friends with this user yet, as he needs to upgrade the Music Keyboard to version 5.0 first.", Keyboard.getStringResource(R.string.OK))
            p.addImage(context, R.drawable.info, Keyboard.dpToPx(20.0f), Keyboard.dpToPx(20.0f))
        }
    }

    /**
     * Adds the name, sized 30 and cut with an ellipsis, as the weighted first child of headline.
     * In portrait the headline goes into the popup's messageLayout and a new layout is returned
     * for portrait and statistics; in landscape headline itself is returned, so they share its
     * row.
     */
    fun createUserHeadline(context: Context, headline: LinearLayout, portrait: Boolean, user: String): LinearLayout {
        val nameText = LinearLayout(context)

        val t = TextView(context)
        // An empty user leaves the TextView without text rather than showing an empty string.
        if (user != "") t.text = user
        t.textSize = 30.0f
        t.setTextColor(Color.rgb(0, 0, 0))
        t.ellipsize = TextUtils.TruncateAt.END
        t.isSingleLine = true
        nameText.addView(t)

        // Width 0 with weight 1 makes the name take the width left over by later children of
        // headline such as the flag and buttons.
        val headlineLP = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        headlineLP.weight = 1.0f
        headline.addView(nameText, headlineLP)

        val imageandstats: LinearLayout
        if (portrait) {
            AppUtils.log("Portrait")
            // Requires Chat.helper.popup to be set, e.g. by preparePopup, or the assertion throws.
            Chat.helper.popup!!.messageLayout.addView(headline)
            imageandstats = LinearLayout(context)              //imageandstats wrapper
        } else {
            AppUtils.log("No Portrait!")
            imageandstats = headline
        }
        return imageandstats
    }

    /**
     * Full-size, semi-transparent layer; the caller attaches it. A tap hides it and clears its
     * children through DismissOverlayListener.
     */
    fun createOverlay(context: Context):RelativeLayout {
        val overlay = RelativeLayout(context)
        overlay.isClickable = true
        overlay.setOnClickListener(DismissOverlayListener(overlay))

        overlay.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        overlay.setBackgroundColor(Color.argb(150, 50, 50, 50))

        return overlay
    }

    fun createTextBubble(context: Context, zoomQuerier: Float): TextView {
        // Starts empty; text size 6 * zoomQuerier, e.g. 3.96 at zoom 0.66.
        val text: TextView = Keyboard.createScaledTextView(context, "", 6 * zoomQuerier)       //text bubble
        text.setBackgroundColor(Color.argb(100, 255, 255, 255))
        text.setPadding(Keyboard.dpToPx(5.0f), Keyboard.dpToPx(5.0f), Keyboard.dpToPx(5.0f), Keyboard.dpToPx(5.0f))
        val textLP = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        textLP.setMargins(Keyboard.dpToPx(0.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(0.0f), Keyboard.dpToPx(5.0f))
        text.layoutParams = textLP

        return text
    }

    class DismissOverlayListener( private val overlay: RelativeLayout) : View.OnClickListener {
        override fun onClick(view: View) {
            // The overlay is hidden and emptied but stays attached to its parent.
            overlay.visibility = View.GONE
            overlay.removeAllViews()
        }
    }

    class CountryFlagClickListener(private val context: Context, private val iso: String) : View.OnClickListener {
        override fun onClick(view: View) {
            // Shows the country name from CountryLookup near the top centre, 10 pixels down.
            Toast.makeText(context, CountryLookup.find(iso).name, Toast.LENGTH_SHORT).apply {
                setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 10)
                show()
            }
        }
    }

    /**
     * The flag is always added to headline and made clickable, even when hidden for an empty iso.
     */
    fun setupCountryFlag(context: Context, countryview: ImageView, headline: LinearLayout, iso:String) {
        countryview.layoutParams = LinearLayout.LayoutParams(Keyboard.dpToPx(45.0f), Keyboard.dpToPx(45.0f))
        if (iso != "") {
            // A non-empty iso must resolve to a flag resource; a null result throws at the
            // assertion.
            countryview.setImageResource(CountryLookup.find(iso).getFlagResource(context)!!) // country flag
        } else {
            countryview.visibility = View.GONE
        }
        countryview.setPadding(Keyboard.dpToPx(5.0f), 0, Keyboard.dpToPx(5.0f), 0)
        countryview.scaleType = ImageView.ScaleType.FIT_CENTER
        countryview.adjustViewBounds = true
        countryview.isClickable = true
        countryview.setOnClickListener(CountryFlagClickListener(context, iso))
        headline.addView(countryview)
    }

    /** One's own profile: a picture is picked beside the portrait; Save uploads it with the about-me text. */
    fun addProfileEditor(context: Context, list: ArrayList<Runnable>, profile: Popup, imageAndStats: LinearLayout, aboutMe: EditText) {
        // changed is reset so only a picture picked in this editor counts as new when Save is
        // pressed.
        val picture = Chat.helper.profilePicture
        picture.changed = false
        picture.addChangeButton(context as Activity, imageAndStats, "Set this image as your profile picture?", null)
        picture.changeButton.setImageResource(R.drawable.editbutton)
        val save = Button(context)
        save.setText(R.string.Save)
        save.setOnClickListener {
            // The upload reads the picture from this file.
            if (picture.changed) FileOutputStream(File(context.filesDir, "profilepicture.jpg")).use { picture.userBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The thread gets the changed flag, the charts setting and the about-me text read at
            // the moment of the tap.
            ProfileUploadThread(picture.changed, ChartsPanel.enabled, aboutMe.text.toString(), context, list).start()
        }
        profile.messageLayout.addView(save)
    }

    /**
     * Adds a checkbox and its label as two cells of the grid.
     */
    fun addAlwaysOnCheckbox(activity: Activity, layout: GridLayout, zoomFactor: Float) {
        val keepCheck = CheckBox(activity)
        // The initial checked state is read from Keyboard.hapticFeedback. The listener writes it
        // and saves settings on every change.
        keepCheck.isChecked = Keyboard.hapticFeedback
        keepCheck.setOnCheckedChangeListener(KeepScreenOnListener(activity))
        layout.addView(keepCheck)
        // The label uses Keyboard.activity rather than the passed activity; its size is 2.7 /
        // zoomFactor, e.g. about 4.09 at zoom 0.66 and 2.7 at zoom 1.0.
        layout.addView(Keyboard.createTextView(Keyboard.activity, Keyboard.activity.getString(R.string.ChatAlwaysOn), 2.7/zoomFactor.toDouble()))
    }

    fun addFavoritesCharts(context: Context, zoomFactor: Float, timestamp: Long, versionCode: Int, chart: ChartsPanel, chart2: ChartsPanel, tempConfig: Popup?, user: String) {
        // Nothing is added for a timestamp of 0 or below; for a positive one tempConfig must not
        // be null.
        if (timestamp > 0) {
            // favorites charts
            val threeFavorites = LinearLayout(context)
            threeFavorites.orientation = LinearLayout.VERTICAL
            // The first list uses chart with CAT_USER; it is added above the headline, and the
            // second list below it.
            Chat.helper.addChartView(threeFavorites, context, timestamp, versionCode, 100, chart, ChartsPanel.CAT_USER, "")
            tempConfig!!.messageLayout.addView(threeFavorites)  // here we add the favorites list

            // now only the headline
            val hl = Keyboard.createScaledTextView(context, Keyboard.getStringResource(R.string.FavoritesOf) + " " + AppUtils.escapeHtml(user) + ":", 6 * zoomFactor)
            hl.setPadding(0, Keyboard.percentOfHeight((7 * zoomFactor).toDouble()), 0, 0)
            tempConfig.messageLayout.addView(hl)

            //now their favorites
            val theirFavorites = LinearLayout(context)
            theirFavorites.orientation = LinearLayout.VERTICAL
            // Only chart2 is recolored, so the two lists can be told apart.
            chart2.setColors(Color.argb(120, 255, 180, 180), Color.argb(120, 230, 160, 160))     //LIGHT RED BACKGROUND FOR THEIR FAVORITES
            Chat.helper.addChartView(theirFavorites, context, timestamp, versionCode, 100, chart2, ChartsPanel.CAT_THEIR_FAVORITES, "")
            tempConfig.messageLayout.addView(theirFavorites)

            // fade in the favorites headline
            val underlineFadeIn = ObjectAnimator.ofFloat(hl, View.ALPHA, 0.0f, 1.0f)
            underlineFadeIn.duration = 1000
            val fadeIn = AnimatorSet()
            fadeIn.play(underlineFadeIn)
            fadeIn.start()
        }
    }

    fun addSubscribeButton(context: Context, headline: LinearLayout, timestamp: Long, user: String, versionCode: Int, iso: String, deviceid: String, localVersion: Int, n2: Int, chat: Chat?, chart: ChartsPanel, chart2: ChartsPanel, showUserPopup: Popup?) {
        // No button for an unset timestamp or one equal to Keyboard.lastAdTime.
        if (timestamp > 0 && timestamp != Keyboard.lastAdTime) {
            AppUtils.log("2 Subs: Our abos: " + ChartsPanel.subscriptionIds.toString())
            // An index of -1 means the timestamp is not in ChartsPanel.subscriptionIds, so the
            // Subscribe variant is built.
            val index = ChartsPanel.subscriptionIds.indexOfFirst { it == timestamp }           //this user is searched in subscriptions
            val subscribeButton: Button
            val subscribeListener: View.OnClickListener
            if (index == -1)  // not yet subscribed
            {
                subscribeButton = Button(context)
                subscribeButton.setText(R.string.Subscribe)
                subscribeButton.isSingleLine = true
                subscribeButton.background.setColorFilter(-3355393, PorterDuff.Mode.MULTIPLY)
                headline.addView(subscribeButton)
                subscribeListener = SubscribeClickListener(context, user, timestamp, versionCode, iso, deviceid, localVersion, n2, chat, chart, chart2, showUserPopup)
            } else {
                subscribeButton = Button(context)
                // The label keeps only the first five characters of the Unsubscribe string plus a
                // dot, e.g. "Unsubscribe" becomes "Unsub."; the string must have at least five
                // characters or substring throws.
                subscribeButton.text = Keyboard.getStringResource(R.string.Unsubscribe).substring(0, 5) + "."
                subscribeButton.isSingleLine = true
                subscribeButton.background.setColorFilter(-3355444, PorterDuff.Mode.MULTIPLY)
                headline.addView(subscribeButton)
                subscribeListener = UnsubscribeClickListener(context, user, showUserPopup, timestamp, versionCode, iso, deviceid, localVersion, n2, chat, chart, chart2)
            }
            // One listener is set in both branches, chosen by the subscription state found above.
            subscribeButton.setOnClickListener(subscribeListener)
        }
    }
}
