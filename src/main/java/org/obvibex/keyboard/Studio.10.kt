/*
 * Builds the studio screen of a keyboard app: a timeline of beat bars, a popup menu per instrument
 * group, a settings popup for tempo, snapping and note length, and a prompt to save on exit. Every
 * popup or menu is handed the shared pendingActions list, and a back press runs its last entry
 * before anything else. onCreate initialises Keyboard, sets the layout, registers a listener that
 * loads a file once layout has run, then builds the layout; onPause saves settings and stops
 * playback, and onResume reloads settings and may schedule a reload for a pending remix.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import app.util.PopupMenu
import app.util.dpToPx
import app.util.dpToPxInt
import app.util.getStringRes
import org.obvibex.keyboardpro.R

class Studio : Activity() {
    private var caption = ""
    private var dirty = false
    private var lastSnapStep = 0
    /**
     * Set in onCreate to 1 for left-to-right text and -1 otherwise; createBeatBars multiplies x
     * positions by it so the timeline is mirrored for right-to-left languages.
     */
    private var zoom = 1
    private var screenWidth = 0
    private var screenHeight = 0
    var busy = false
        private set
    private var maxKey = 50
    private var gridSize = 26
    /**
     * Divisor in the beat spacing formula of createBeatBars; it evaluates to 10000.
     */
    private var resolution = 20000 - 10000

    lateinit var beatbalkenlayout: RelativeLayout
    lateinit var entitylayout: RelativeLayout
    lateinit var playbalken: View
 
    lateinit var tastenlayout: RelativeLayout
    var barWidth = 0
        private set
    lateinit var clearButton: ImageView
    lateinit var groupinstruments: Array<ImageView>

    lateinit var export: View

    lateinit var groupName: TextView  

    lateinit var lasteditedentity: View
    var actionCount = 0
        private set

    lateinit var selectedGroup: Group

    private var moveStep: Int = 1

    var player: Recorder = Recorder(this, Keyboard.soundPlayer, 100)
        private set


    private var lastClickIndex = 0


    /**
     * Clears the bar layout, then adds one thin view per beat, stepping x by the beat spacing
     * while x is below width; the layouts' minimum widths are then set to width so the timeline
     * scrolls that far.
     */
    fun createBeatBars(width: Int): Unit {
      beatbalkenlayout.removeAllViews()
      AppUtils.log("Creating Beat Balken up to $width")
      // Pixels per beat = screenWidth * (1 - decayRate) * 60000 / resolution / timeSignature; e.g.
      // 1000 px wide at 120 gives 950 * 60000 / 10000 / 120 = 47.5 px. A timeSignature of 0 makes
      // the spacing infinite, so only one bar is drawn.
      val beatsPerWidth = (screenWidth * (1 - decayRate)).toFloat().toDouble() * 60000.0 / resolution / player.timeSignature
        var currentBeat = 0

        var x = 0.0
        while (x < width) {
            val nextBar = View(this)
            nextBar.setBackgroundColor(if (currentBeat % 4 == 0) Color.argb(100, 150, 150, 150)
            else Color.argb(50, 0, 0, 0))
            nextBar.x = zoom * x.toFloat()
            var length = if (currentBeat % 4 == 0) 4 else 2
            // The last bar is the one whose next step would reach width; first and last bars are
            // 30 px wide and moved back by 15 * zoom so they sit centred on their beat.
            if (currentBeat == 0 || x + beatsPerWidth >= width) { // first and last
                length = 30
                nextBar.x -= zoom * 15
            }
            // Index 0 puts each new bar behind the bars added before it.
            beatbalkenlayout.addView(nextBar, 0, RelativeLayout.LayoutParams(length, ViewGroup.LayoutParams.MATCH_PARENT))
            // Tags the view as a beat bar under the ViewType key.
            nextBar.setTag(R.string.ViewType, "B")
            currentBeat++
            x += beatsPerWidth
        }
        beatbalkenlayout.minimumWidth = width
        entitylayout.minimumWidth = width
    }

    // The first instrument is only offered for group 1; instruments that are not loaded
    // but may be obtained are summed up in a single "more" entry.
    fun showInstrumentMenu(group: Int) {
        // The menu is anchored on the group's icon and registered in pendingActions, so a back
        // press closes it.
        val menu = PopupMenu(this, groupinstruments[group], pendingActions)
        var first = true
        var moreCount = 0
        for (instrument in Instruments.instruments) {
            if (!first || group == 1) {
                if (instrument.isLoaded()) {
                    menu.addItem(instrument.icon, 8,
                            Keyboard.createLabel(this, instrument.name),
                            SelectInstrumentRunnable(this, group, instrument))
                } else if (instrument.available && instrument.requiredLevel <= Keyboard.userLevel()) {
                    moreCount++
                }
            }
            first = false
        }
        // The "more" entry is added only when at least one unloaded instrument is available at the
        // user's level.
        if (moreCount > 0) {
            menu.addItem(R.drawable.empty, 8,
                    Keyboard.createLabel(this, "<b>$moreCount more...</b>"),
                    MoreInstrumentsRunnable(this))
        }
    }

    /**
     * Runs the most recently added pending action while any popup is open; otherwise asks to save
     * if dirty, or falls back to the default back behaviour.
     */
    override fun onBackPressed() {
       if (pendingActions.size > 0) {
           pendingActions.get(pendingActions.size-1).run()
       } else {
         if (dirty) {
             // Yes runs RefreshRunnable, No runs ReloadRunnable and Cancel runs NoOpTask; the
             // caption is filled into the question template.
             val dialog = Popup(self,
                     pendingActions,
                     "<b>" + AppUtils.fillDollarTemplate(
                             Keyboard.getStringResource(R.string.SaveChangesToXX),
                             caption
                     ) +
                             "</b><br>",
                     getStringRes(R.string.Yes),
                     RefreshRunnable(this),
                     getStringRes(R.string.No),
                     ReloadRunnable(this),
                     getStringRes(R.string.Cancel),
                     NoOpTask
             )
             dialog.addImage(
                     self,
                     R.drawable.exit,
                     Keyboard.percentOfWidth(5),
                     Keyboard.percentOfWidth(5)
             )
             dialog.enableBackKey()
             dialog.setDismissOnTouch(self)
         } else super.onBackPressed()
     }

}
    /**
     * Recomputes the screen size first, because buildLayout(true) depends on it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppUtils.log("On Config Changed!")
        Keyboard.updateScreenSize(this, true, false, false)
        buildLayout(true)
    }

    /**
     * Shared by every popup and menu of this screen; onBackPressed runs only its last element, so
     * the newest popup is closed first.
     */
    private val pendingActions = ArrayList<Runnable>()

    lateinit var multiselectlayout: View

    /**
     * One undoable change: its type, the note's time, length and tone, the view it affects and,
     * with both defaulting to 0, the group it left and the group it entered.
     */
    data class UndoEvent(val type: Int, val time: Long,
                         val length: Long, val tone: Float,
                         var view: View, val oldgroup: Int = 0,
                         val newgroup: Int = 0)

     /**
      * Keyboard.initAll runs before setContentView; dirty is cleared last, after updateGroups and
      * buildLayout.
      */
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        Keyboard.initAll(this)
         setContentView(R.layout.activity_studio)

        zoom = if (CountryLookup.isLeftToRight) 1 else -1

        /**
         * Hiding the system UI is only attempted on API level 17 and above.
         */
        if (Build.VERSION.SDK_INT > 16) {
              Keyboard.hideSystemUi(this)
        }


        val globalLayout = findViewById<View>(R.id.StudioLayout)


           /**
            * InitialFileLoader is called on layout passes, so the file is loaded only after the
            * views have been measured.
            */
           globalLayout.viewTreeObserver.addOnGlobalLayoutListener(InitialFileLoader(globalLayout, self))




         /**
          * Clearing the flag here keeps the following onResume from scheduling a remix reload too.
          */
         KeyboardWidget.remixPending = false
         updateGroups()
         buildLayout(false)
        dirty = false

    }

    /**
     * Settings are saved and playback is stopped before the two refresh tasks are queued.
     */
    override fun onPause() {
        AppUtils.log("Main: Pause")
        super.onPause()
        Keyboard.cacheValid = false
        Keyboard.updatePlayTime()
        Keyboard.saveSettings("")
        player.stopPlayback()


        Keyboard.runInBackground(RefreshTaskA(self))
        Keyboard.increaseChannels(RefreshTaskB(self))
    }

    override fun onResume() {
         super.onResume()
         Keyboard.chatId = AppUtils.uptime()
         Keyboard.cacheValid = true
         val self: Context = this

         Chat.startNotificationThread(self)

         Keyboard.loadSettings("", false)

          NoOpHelper.attachContext(self)

          setupContext(self)

         if (Build.VERSION.SDK_INT > 16) {
              Keyboard.hideSystemUi(this)
         }

         Keyboard.updateScreenSize(self, true, true, false)

         // The flag is reset before the listener is added, so a pending remix is reloaded only
         // once, after the next layout pass.
         if (KeyboardWidget.remixPending) {
             KeyboardWidget.remixPending = false
             AppUtils.log("Remix: Reloading recordings/" + caption)
             val globalLayout = findViewById<View>(R.id.StudioLayout)
             globalLayout.viewTreeObserver.addOnGlobalLayoutListener(
                     LayoutReadyListener(globalLayout, this)
             )
         }

    }

    /**
     * Builds a popup with a single OK button and three rows: tempo with step buttons and a seek
     * bar, the snap choice and the note length choice. The popup joins pendingActions, and back or
     * a touch dismisses it.
     */
    fun onSettingsClicked() {
      val self: Context = this
      val settings = Popup(
                self,
                pendingActions,
                "",
          getStringRes(R.string.OK),
              NoOpTaskA
        )
      settings.setDismissOnTouch(self)
      settings.enableBackKey()

        val mainLayout = LinearLayout(self)
        mainLayout.orientation = LinearLayout.VERTICAL

        val heading = Keyboard.createTextView2(self, "<b>" + getStringRes(R.string.Settings) + "</b>")
        heading.setPadding(0, 0, 0, dpToPx(5.0))
        mainLayout.addView(heading)

        val layout = TableLayout(self)

        val row = TableRow(self)
        row.addView(Keyboard.createScaledTextView(self, getStringRes(R.string.BeatsPerMinute) + "     "))

        val seekLayout = LinearLayout(self)
        seekLayout.gravity = Gravity.CENTER_VERTICAL

        val seekControl = SeekBar(self)
        val seekText = Keyboard.createScaledTextView(self, "" + player.timeSignature)

        val slowerButton = Button(self)
        slowerButton.text = " ◀ "
        slowerButton.setPadding(dpToPx(4.0), 0, dpToPx(4.0), 0)
        slowerButton.setOnClickListener(SeekBarDecrementClickListener(this, seekControl))

        seekLayout.addView(slowerButton)

        // The seek bar covers 0 to 400 and starts at the current timeSignature, whose value is
        // also shown in seekText.
        seekControl.max = 400
        seekControl.progress = player.timeSignature
        seekControl.setOnSeekBarChangeListener(SeekBarChangeListener(this, seekText))

        // The seek bar is a third of the screen width in landscape and a sixth in portrait; e.g.
        // 2000 px landscape gives 660 px.
        if (screenWidth > screenHeight) {
            seekLayout.addView(seekControl, LinearLayout.LayoutParams((0.33 * screenWidth).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        } else {
            seekLayout.addView(seekControl, LinearLayout.LayoutParams((0.16 * screenWidth).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        // The padding goes on the side facing the seek bar, which depends on text direction.
        if (CountryLookup.isLeftToRight) {
            seekText.setPadding(dpToPx(20.0), 0, 0, 0)
        } else {
            seekText.setPadding(0, 0, dpToPx(20.0), 0)
        }

        seekLayout.addView(seekText)

        val fasterButton = Button(self)
        fasterButton.text = " ▶ "
        fasterButton.setPadding(dpToPx(4.0), 0, dpToPx(4.0), 0)
        fasterButton.setOnClickListener(SeekBarIncrementClickListener(this, seekControl))

        seekLayout.addView(fasterButton)

        row.addView(seekLayout)
        layout.addView(row)

       val row1 = TableRow(self)
        row1.addView(Keyboard.createScaledTextView(self, getStringRes(R.string.SnapInOn) + "    "))

        val ll1 = LinearLayout(self)

        // Clamps moveStep into 0..3 before indexing rangeOptions; e.g. 7 becomes 3 and -1 becomes
        // 0.
        if (moveStep >= rangeOptions.size) moveStep = rangeOptions.size - 1
        if (moveStep < 0) moveStep = 0
        val range = Keyboard.createScaledTextView(self, rangeOptions[moveStep] + " ▾")
        range.isClickable = true
        range.setBackgroundColor(Color.rgb(170, 170, 170))
        range.setPadding(
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f),
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f))
        range.setOnClickListener(PrecisionMenuClickListener(this, range))


        ll1.addView(range)
        row1.addView(ll1)
        layout.addView(row1)


        val row2 = TableRow(self)

        row2.addView(Keyboard.createScaledTextView(self, getStringRes(R.string.NoteLengthAlways) + "    "))
        row2.setPadding(0, dpToPxInt(3), 0, 0)

        val ll2 = LinearLayout(self)

        // Same clamp for lastClickIndex against lengthOptions.
        if (lastClickIndex >= lengthOptions.size) lastClickIndex = lengthOptions.size - 1
        if (lastClickIndex < 0) lastClickIndex = 0

        val range1 = Keyboard.createScaledTextView(self, lengthOptions[lastClickIndex] + " ▾")
        range1.isClickable = true
        range1.setBackgroundColor(Color.rgb(170, 170, 170))
        range1.setPadding(
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f),
                Keyboard.dpToPx(10f),
                Keyboard.dpToPx(3f))
       // The listener is given both dropdown labels, the snap one and the length one.
       range1.setOnClickListener(SecondaryPrecisionMenuClickListener(this, range, range1))

        ll2.addView(range1)
        row2.addView(ll2)
        layout.addView(row2)


        mainLayout.addView(layout, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))


        // The two gravity flags are separate bits, so adding them gives the same value as or-ing
        // them.
        mainLayout.gravity = Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL

        mainLayout.setPadding(0, 0, 0, dpToPx(10.0))

        // The settings content fills the width of the popup's message area and takes only the
        // height it needs.
        settings.messageLayout.addView(mainLayout,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
        ))

    }

    override  fun onWindowFocusChanged(hasFocus: Boolean) {
        AppUtils.log(if (!hasFocus) "App visible: Studio: Lost Focus." else "App visible: Studio: Got focus.")
    }



    private val self: Studio = this

    var volume: Float = 1f
        private set
    /**
     * Index 0 means any length; indices 1 to 3 are full, half and quarter beats and are selected
     * through lastClickIndex.
     */
    private val lengthOptions = arrayOf<String>(
           getStringRes(R.string.AnyLength),
            getStringRes(R.string.fullbeats),
            getStringRes(R.string.halfbeats),
            getStringRes(R.string.quarterbeats))

    /**
     * Same order as lengthOptions, with index 0 meaning snap everywhere; moveStep selects the
     * entry.
     */
    private val rangeOptions = arrayOf<String>(
           getStringRes(R.string.everywhere),
           getStringRes(R.string.fullbeats),
           getStringRes(R.string.halfbeats),
           getStringRes(R.string.quarterbeats))

    private var baseOffset = -23


    /**
     * Index 0 is Off and 1 is On, as in echoOptions.
     */
    val enabledOptions = arrayOf<String>(
            getStringRes(R.string.Off),
            getStringRes(R.string.On))
    val echoOptions = arrayOf<String>(
            getStringRes(R.string.Off),
            getStringRes(R.string.On))

    /**
     * Share of the screen width left out of the beat spacing in createBeatBars; 0.05 keeps 95 %.
     */
    private var decayRate = 0.05

    private var dragFactor = 0.06666666666666667

    /**
     * Four fade choices, starting with Off at index 0.
     */
    val fadeOptions = arrayOf<String>(getStringRes(R.string.Off),
            getStringRes(R.string.Fast),
            getStringRes(R.string.Slow),
            getStringRes(R.string.Voice))
}
