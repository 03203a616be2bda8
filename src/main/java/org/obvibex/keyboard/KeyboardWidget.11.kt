/*
 * Builds the keyboard's graphics each time the view gets a non-zero size: onSizeChanged loads
 * drawable resources, scales key, background and knob bitmaps from the new width, creates four
 * text paints, creates the BitmapItem buttons on the first pass that reaches them, and then sizes
 * and places them. Sizes flow from w: the pitch bend wheel takes a tenth of it, the rest (w2) is
 * shared among the white keys, and the background's scale factor sizes the knobs. A step counter
 * tracks progress so a failure report can name the step, and out-of-memory errors and exceptions
 * are reported rather than thrown. Afterwards a flag in the companion object can trigger a
 * one-time load of a saved recording into the first recorder, followed by startRemix.
 */
package org.obvibex.keyboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment
import android.view.View
import java.util.ArrayList
import org.obvibex.keyboardpro.R
import app.util.AppUtils
import app.util.BitmapUtils

/**
 * Most state is lateinit and first assigned inside onSizeChanged, so reading a bitmap, paint or
 * button before a size change has completed those steps throws. recorder, closelist, display and
 * context are never assigned here and must be set before onSizeChanged reaches the steps that use
 * them.
 */
class KeyboardWidget : View {

    /**
     * Separate from the View's getContext(): images are loaded through getContext(), but this
     * field is passed when a saved recording is loaded after layout.
     */
    internal lateinit var context: Context

    /**
     * Scaled to a tenth of the view width with the source aspect ratio kept; when
     * Keyboard.isLoaded() its width is taken out of the space shared by the white keys.
     */
    lateinit var pitchbendwheel: Bitmap
    /**
     * Same size as the white key bitmap, so it can be drawn in the same slot.
     */
    lateinit var gamelanKeyBitmap: Bitmap

    /**
     * Centered grey text, one scaleNautical step smaller than keyboardfont.
     */
    lateinit var keyboardfontgrey: Paint

    /**
     * Nullable, unlike the other bitmaps; stretched to the view's full width with its aspect ratio
     * kept.
     */
    private var backgroundBitmap: Bitmap? = null    //keyboard
    /**
     * Ratio of view width to the source keyboard image width, e.g. 1080 / 2160 = 0.5; the knob
     * bitmaps are scaled by the same factor so they match the background.
     */
    private var scale = 0f
    /**
     * Screen height minus 91% of the background height minus the key height, e.g. 1920 - 273 - 220
     * = 1427.
     */
    private var offset = 0

    lateinit var key: Bitmap
    lateinit var keyPressedBitmap: Bitmap
    /**
     * Holds the keygamelan2 image at white-key size, not the keyblack image.
     */
    lateinit var blackKeyBitmap: Bitmap
    /**
     * Narrow black key, scaled by space and 0.55 of a white-key width.
     */
    lateinit var blackKeyBitmap2: Bitmap
    /**
     * The keyblack image at 1.25 times the white-key width and full key height.
     */
    lateinit var blackKeyBigBitmap: Bitmap
    lateinit var blackKeyPressedBitmap: Bitmap

    /**
     * The knob images are scaled by scale, not by the key formulas.
     */
    lateinit var knobBitmap: Bitmap
    lateinit var knobOffBitmap: Bitmap
    lateinit var knobHaloBitmap: Bitmap

    /**
     * Created before the buttons because ShiftUp, ShiftDown and Lesson draw their text with it.
     */
    lateinit var keyboardfont: Paint
    lateinit var keyboardsmallfont: Paint
    lateinit var coinfont: Paint

    /**
     * Capacity is keyCount + 10 entries.
     */
    private var keyX = FloatArray(keyCount + 10)

    /**
     * Divisor for every key width; the white keys use integer division w2 / whiteKeyCount.
     */
    private var whiteKeyCount = 0


    /**
     * The buttons below are created once, inside the recordingButton == null block, but resized on
     * every pass.
     */
    lateinit var PitchbendButton: BitmapItem
    lateinit var KeyboardButton: BitmapItem
    lateinit var HelpButton: BitmapItem
    lateinit var MetronomFixButton: BitmapItem

    lateinit var Charts: BitmapItem
    lateinit var SpeedUp: BitmapItem
    lateinit var SpeedDown: BitmapItem
    lateinit var ShiftUp: BitmapItem
    lateinit var ShiftDown: BitmapItem

    /**
     * Nullable because its null value is the marker that the buttons have not yet been created.
     */
    private var recordingButton: BitmapItem? = null
    lateinit var PlayButton: BitmapItem
    lateinit var EditButton: BitmapItem

    lateinit var SettingsButton: BitmapItem
    lateinit var DemoButton: BitmapItem
    lateinit var Exit: BitmapItem

    lateinit var BackButton: BitmapItem
    lateinit var Start: BitmapItem   //start stop button
    lateinit var Sync: BitmapItem

    lateinit var Roto: BitmapItem
    lateinit var Vibra: BitmapItem
    lateinit var Echo: BitmapItem
    lateinit var FadeIn: BitmapItem

    lateinit var Dual: BitmapItem
    lateinit var Split: BitmapItem
    lateinit var Reset: BitmapItem

    lateinit var AchievementsButton: BitmapItem

    lateinit var AccButton: BitmapItem
    lateinit var InstrumentButton: BitmapItem
    lateinit var DrumsButton: BitmapItem

    lateinit var ChatButton: BitmapItem

    lateinit var News: BitmapItem
    lateinit var Coin: BitmapItem

    lateinit var BassEnableButton: BitmapItem
    lateinit var ABButton: BitmapItem
    lateinit var ChangeKeyboard: BitmapItem

    lateinit var KeyCountUp: BitmapItem
    lateinit var KeyCountDown: BitmapItem
    lateinit var Lesson: BitmapItem
    lateinit var ShopButton: BitmapItem


    /**
     * Only index 0 is used here, as the target of the saved recording load.
     */
    lateinit var recorder: Array<Recorder>

    /**
     * Handed to Keyboard.checkMemoryWarning when image loading runs out of memory.
     */
    lateinit var closelist: ArrayList<Runnable>

    /**
     * Its layoutButtons runs only after this widget's own buttons have been sized.
     */
    internal lateinit var display: KeyboardDisplay

    /**
     * Cleared by a zero-size change; it is private and nothing in this class sets it back to true.
     */
    private var enabled = true

    /**
     * Multiplies every key width and height, so each white key bitmap is 10% wider than its share
     * of w2.
     */
    private var keyOverlap = 1.1f

    // Loads and scales the key, keyboard and knob bitmaps, creates the paints and places the buttons.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A zero dimension would make the scaled sizes zero, so it is reported and everything else
        // is skipped.
        if (w == 0 || h == 0) {
            // The first zero-size report says "OnSizeChanged"; once enabled is cleared, later ones
            // say "Manual OnSizeChanged".
            Keyboard.sendEvent("e", ((if (enabled) "OnSizeChanged with width " else "Manual OnSizeChanged with width ") + w+" and height "+h+". This should be impossible."))
            enabled = false
            return
        }

        AppUtils.log("SIZE CHANGED to "+w+","+h+" and we have "+width+" and "+height+" with screen size"+Keyboard.getScreenWidth()+" and "+Keyboard.getScreenHeight2())

        // Placeholder so temp always holds a bitmap; the error report prints its size, which shows
        // either the last loaded image or 10x10.
        var temp = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444)

        // Screen height from Keyboard rather than the view's h; offset is computed from it.
        val h2 = Keyboard.getScreenHeight2()
        var w2 = w

        // step that is running, reported when loading fails
        var line = 0

        // Each step sets line first, so the Exception report can tell which step failed; some
        // values repeat, so a number can point to more than one step.
        try {
            val viewContext = getContext()
            line = 4
            // Runs before any key bitmap is scaled.
            layoutKeys()

            line = 5
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.pitchbendwheel)
            // Integer arithmetic: with w = 1100 and a 200x400 source, the width is 110 and the
            // height 110 * 400 / 200 = 220.
            pitchbendwheel = Bitmap.createScaledBitmap(
                temp,
                w / 10,
                w / 10 * temp.getHeight() / temp.getWidth(),
                true
            )

            line = 6
            // With w = 1100 the wheel is 110 wide, leaving w2 = 990 for the keys.
            if (Keyboard.isLoaded()) {
                w2 -= pitchbendwheel.width        //leave room for the pitch bend wheel
            }

            // k stretches every key height by 25% when Keyboard.getAdCount() is exactly 1.
            var k = 1.0f
            if (Keyboard.getAdCount() == 1)
                k = 1.25f

            // space widens only the narrow black keys (blackKeyBitmap2 and blackKeyPressedBitmap),
            // by 1.4 instead of 1.1, when Keyboard.getAdRetryCount() is exactly 1.
            var space = 1.1f
            if (Keyboard.getAdRetryCount() == 1)
                space = 1.4f

            //key
            line = 7
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.key)
            // Width: w2 / whiteKeyCount is integer division, e.g. 990 / 15 = 66, then * 1.1 =
            // 72.6, truncated to 72. Height: 1100 / 11 = 100, * 1.1 * 2 = 220, or 275 when k is
            // 1.25.
            key = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //keypressed
            line = 8
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keypressed)
            // Same formula as key, so the pressed and unpressed bitmaps line up exactly.
            keyPressedBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //keygamelan
            line = 7
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keygamelan)
            gamelanKeyBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //keygamelan2
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keygamelan2)
            // Loaded from keygamelan2 but sized like a white key.
            blackKeyBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //blackkey
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyblack)
            // With the numbers above: 66 * 1.1 * 1.25 = 90.75, truncated to 90.
            blackKeyBigBitmap = Bitmap.createScaledBitmap(
                temp,
                (w2 / whiteKeyCount * keyOverlap * 1.25f).toInt(),
                (w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //blackkey
            line = 9
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyblack)
            // The leading 0.55 makes the whole product a Double, so w2 / whiteKeyCount is not
            // truncated here: 0.55 * 990 / 15 = 36.3, * 1.1 * 1.1 * 1.5 = 65.88, giving 65, or 83
            // with space 1.4. Height: 0.5 * 1100 / 11 * 1.1 * 2 = 110.
            blackKeyBitmap2 = Bitmap.createScaledBitmap(
                temp,
                (0.55 * w2 / whiteKeyCount * keyOverlap * space * 1.5f).toInt(),
                (0.5 * w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            //blackkeypressed
            line = 10
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyblackpressed)
            // Same formula as blackKeyBitmap2, so the pressed black key covers it exactly.
            blackKeyPressedBitmap = Bitmap.createScaledBitmap(
                temp,
                (0.55 * w2 / whiteKeyCount * keyOverlap * space * 1.5f).toInt(),
                (0.5 * w / 11 * keyOverlap * 2 * k).toInt(),
                true
            )

            line = 11
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboard)
            // Uses the View's width property rather than w; e.g. width 1080 and a 2160x600 source
            // give 1080 * 600 / 2160 = 300 pixels high.
            backgroundBitmap = Bitmap.createScaledBitmap(temp, width, width * temp.getHeight() / temp.getWidth(), true)

            line = 12
            // Read from temp before temp is reused, since it must be the background's source
            // width.
            scale = width.toFloat() / temp.getWidth()

            line = 13
            AppUtils.log("Zoom is " + scale)


            line = 14
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.drehknopf)
            // e.g. a 120x120 knob at scale 0.5 becomes 60x60.
            knobBitmap = Bitmap.createScaledBitmap(
                temp,
                (temp.getWidth() * scale).toInt(),
                (temp.getHeight() * scale).toInt(),
                true
            )

            line = 14
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.drehknopfoff)
            knobOffBitmap = Bitmap.createScaledBitmap(
                temp,
                (temp.getWidth() * scale).toInt(),
                (temp.getHeight() * scale).toInt(),
                true
            )

            line = 14
            temp = BitmapUtils.loadBitmap(viewContext, R.drawable.drehknopfhalo)
            knobHaloBitmap = Bitmap.createScaledBitmap(
                temp,
                (temp.getWidth() * scale).toInt(),
                (temp.getHeight() * scale).toInt(),
                true
            )

            line = 15
            // The four paints must exist before the button block, which draws text with
            // keyboardfont.
            keyboardfont = Paint()

            line = 16
            keyboardfont.setColor(Color.rgb(180, 180, 180))

            line = 17
            keyboardfont.setTextSize(scaleNautical(12).toFloat())

            line = 18
            keyboardfont.setTypeface(Keyboard.getRegularFont())

            line = 19
            keyboardfont.setTextAlign(Paint.Align.CENTER)

            line = 15
            keyboardfontgrey = Paint()

            line = 16
            keyboardfontgrey.setColor(Color.rgb(110, 110, 110))

            line = 17
            keyboardfontgrey.setTextSize(scaleNautical(11).toFloat())

            line = 18
            keyboardfontgrey.setTypeface(Keyboard.getRegularFont())

            line = 19
            keyboardfontgrey.setTextAlign(Paint.Align.CENTER)


            line = 20
            // Left aligned, unlike the other three paints, with a warmer color and a larger size.
            coinfont = Paint()

            line = 21
            coinfont.setColor(Color.rgb(220, 220, 180))

            line = 22
            coinfont.setTextSize(scaleNautical(15).toFloat())
            line = 23
            coinfont.setTypeface(Keyboard.getRegularFont())
            line = 24
            coinfont.setTextAlign(Paint.Align.LEFT)


            line = 25
            keyboardsmallfont = Paint()

            line = 26
            keyboardsmallfont.setColor(Color.rgb(180, 180, 180))

            line = 27
            keyboardsmallfont.setTextSize(scaleNautical(6).toFloat())

            line = 28
            keyboardsmallfont.setTypeface(Keyboard.getRegularFont())

            line = 29
            keyboardsmallfont.setTextAlign(Paint.Align.CENTER)

            line = 30
            backgroundBitmap!!.width
            line = 31
            // 91% of the background height, e.g. 300 becomes 273, which offset then subtracts
            // together with the key height.
            val height3 = (backgroundBitmap!!.height * 0.91f).toInt()
            line = 32
            offset = h2 - height3 - key.height

            line = 33
            // temp3, temp5 and temp6 are loaded on every pass but only used when the buttons are
            // created.
            val temp3 = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbutton)

            line = 34
            BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbuttonpressed)

            line = 35
            val temp5 = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbuttonup)

            line = 36
            val temp6 = BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardbuttondown)

            line = 37
            // the buttons are only created once
            if (recordingButton == null) {
                //start
                line = 38
                // Two-bitmap BitmapItems get a normal and a pressed image; one-bitmap ones get a
                // single image.
                Start = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.start),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.startpressed)
                )
                line = 39
                Sync = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.sync),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.syncpressed)
                )
                line = 40

                Dual = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.dual),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.dualpressed)
                )
                // The selected state is read from Keyboard only when the button is created, not on
                // later passes.
                Dual.setSelected(Keyboard.isSoundEnabled())
                line = 41

                Split = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.split),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.splitpressed)
                )
                Split.setSelected(Keyboard.isOrientationLocked())
                line = 42

                // Reset passes the same image twice, so its pressed look matches the normal one.
                Reset = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.reset),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.reset)
                )
                line = 44


                BassEnableButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.bassenablebutton),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.bassenabledbuttonpressed)
                )
                line = 44

                ABButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.ab),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.abpressed)
                )
                line = 44

                ChangeKeyboard = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.changekeyboard)
                )
                line = 44


                DemoButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.demo),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.demopressed)
                )
                line = 47

                PitchbendButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.pitchbend2),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.pitchbend2)
                )
                line = 48

                //Record, Play, Edit Buttons
                recordingButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.recordoff),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.record)
                )
                line = 48

                PlayButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.playbutton),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.playbuttonpressed)
                )
                line = 48


                EditButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.editbutton),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.editbuttonpressed)
                )
                line = 49


                //zurueck
                BackButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.back)
                )
                line = 50

                //up arrow
                KeyCountUp = BitmapItem(temp5)
                line = 51


                //down arrow
                KeyCountDown = BitmapItem(temp6)
                line = 51

                SpeedUp = BitmapItem(temp5)
                line = 51


                SpeedDown = BitmapItem(temp6)
                line = 52


                ShiftUp = BitmapItem(temp3)
                // ShiftUp and ShiftDown share temp3 and differ only in the text drawn over it.
                ShiftUp.setText("<", keyboardfont)
                line = 53


                ShiftDown = BitmapItem(temp3)
                ShiftDown.setText(">", keyboardfont)
                line = 46


                Echo = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.echo),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.echopressed)
                )
                line = 45

                //effects
                Roto = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.roto),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.rotopressed)
                )
                line = 46

                Vibra = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.vibra),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.vibrapressed)
                )
                line = 46

                FadeIn = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.fade),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.fadepressed)
                )
                line = 56

                //settings
                SettingsButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.welcomesettings)
                )
                line = 56

                //exit button
                Exit = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.exit)
                )
                line = 57

                //Achievements
                AchievementsButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.trophy),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.trophy1)
                )
                line = 58

                Coin = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.coin)
                )
                line = 58

                Charts = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.charts),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chartsanimated)
                )
                line = 58

                HelpButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.helpgrey),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.help)
                )
                // Taken from the companion's showHints, which all instances share.
                HelpButton.setSelected(showHints)
                line = 58

                KeyboardButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.keyboardsymbol)
                )

                MetronomFixButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.metronomfix)
                )
                line = 59

                Lesson = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chalkboard)
                )
                line = 60

                ShopButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.shop)
                )

                ChatButton = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chatbubble),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.chatbubble1)
                )


                News = BitmapItem(
                    BitmapUtils.loadBitmap(viewContext, R.drawable.mailfriends),
                    BitmapUtils.loadBitmap(viewContext, R.drawable.mailfullfriends)
                )
                line = 63

                InstrumentButton = BitmapItem(BitmapUtils.loadBitmap(viewContext, R.drawable.instrumentbutton))
                line = 64
                AccButton = BitmapItem(BitmapUtils.loadBitmap(viewContext, R.drawable.bassbutton))
                line = 65
                DrumsButton = BitmapItem(BitmapUtils.loadBitmap(viewContext, R.drawable.drumsbutton))
            }

            line = 91
            // Row knotsToKmhWithOffset(13): horizontal arguments 188, 227 and 266 step by 39 for
            // size 32.
            InstrumentButton.resize(
                knotsToKmh(188).toFloat(),
                knotsToKmhWithOffset(13).toFloat(),
                scaleNautical(32).toFloat()
            )
            line = 92
            AccButton.resize(knotsToKmh(227).toFloat(), knotsToKmhWithOffset(13).toFloat(), scaleNautical(32).toFloat())

            line = 93
            DrumsButton.resize(knotsToKmh(266).toFloat(), knotsToKmhWithOffset(13).toFloat(), scaleNautical(32).toFloat())


            line = 64
            // Row 132 holds Start, Sync, BassEnableButton and ABButton at 36, 78, 120 and 161,
            // then DemoButton, Dual, Split and Reset at 291 to 417, roughly 42 apart for size 38.
            Start.resize(
                knotsToKmh(36).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                scaleNautical(38).toFloat()
            )
            Start.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 65
            Sync.resize(
                knotsToKmh(78).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                scaleNautical(38).toFloat()
            )
            Sync.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //bass enable change
            line = 66
            BassEnableButton.resize(
                knotsToKmh(120).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                scaleNautical(38).toFloat()
            )
            BassEnableButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 67
            ABButton.resize(knotsToKmh(161).toFloat(), knotsToKmhWithOffset(132).toFloat(), scaleNautical(38).toFloat())
            ABButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 68
            // Sits in row 130 at 230 with size 27, between ABButton and DemoButton.
            ChangeKeyboard.resize(
                knotsToKmh(230).toFloat(),
                knotsToKmhWithOffset(130).toFloat(),
                scaleNautical(27).toFloat()
            )
            ChangeKeyboard.setPadding(0, scaleNautical(0), 0, scaleNautical(0))

            //zurueck Button
            line = 70
            // Uses plain numbers rather than the scaling helpers; e.g. width 1040 gives size 1040
            // * 5 / 26 = 200.
            BackButton.resize(15f, 10f, (width * 5 / 26).toFloat())

            line = 71
            // The arrows form two columns (38 and 65) over two rows (50 and 97): key count on the
            // left, speed on the right.
            KeyCountUp.resize(knotsToKmh(38).toFloat(), knotsToKmhWithOffset(50).toFloat(), scaleNautical(23).toFloat())

            line = 72
            KeyCountDown.resize(knotsToKmh(38).toFloat(), knotsToKmhWithOffset(97).toFloat(), scaleNautical(23).toFloat())

            line = 72
            SpeedUp.resize(knotsToKmh(65).toFloat(), knotsToKmhWithOffset(50).toFloat(), scaleNautical(23).toFloat())

            line = 72
            SpeedDown.resize(knotsToKmh(65).toFloat(), knotsToKmhWithOffset(97).toFloat(), scaleNautical(23).toFloat())

            line = 73
            // ShiftUp and ShiftDown sit at the two ends of row 130, at 3 and at 460.
            ShiftUp.resize(knotsToKmh(3).toFloat(), knotsToKmhWithOffset(130).toFloat(), scaleNautical(23).toFloat())
            ShiftUp.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 74
            ShiftDown.resize(
                knotsToKmh(460).toFloat(),
                knotsToKmhWithOffset(130).toFloat(),
                scaleNautical(23).toFloat()
            )
            ShiftDown.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //recordbutton, playbutton, editbutton
            line = 79
            // Row 103: record, play and edit at 326, 366 and 406, 40 apart.
            recordingButton!!.resize(
                knotsToKmh(326).toFloat(),
                knotsToKmhWithOffset(103).toFloat(),
                scaleNautical(38).toFloat()
            )
            recordingButton!!.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 79
            PlayButton.resize(
                knotsToKmh(366).toFloat(),
                knotsToKmhWithOffset(103).toFloat(),
                scaleNautical(38).toFloat()
            )
            PlayButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 79
            EditButton.resize(
                knotsToKmh(406).toFloat(),
                knotsToKmhWithOffset(103).toFloat(),
                scaleNautical(38).toFloat()
            )
            EditButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //demobutton
            line = 66
            DemoButton.resize(
                knotsToKmh(291).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                scaleNautical(38).toFloat()
            )
            DemoButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //dual button
            line = 67
            Dual.resize(
                knotsToKmh(333).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                scaleNautical(38).toFloat()
            )
            Dual.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 68
            Split.resize(
                knotsToKmh(375).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                scaleNautical(38).toFloat()
            )
            Split.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 69
            Reset.resize(
                knotsToKmh(417).toFloat(),
                knotsToKmhWithOffset(132).toFloat(),
                scaleNautical(38).toFloat()
            )
            Reset.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //fadein
            line = 81
            // Row 61: the four effect toggles at 325, 356, 387 and 418, 31 apart, with size 31.
            FadeIn.resize(
                knotsToKmh(325).toFloat(),
                knotsToKmhWithOffset(61).toFloat(),
                scaleNautical(31).toFloat()
            )
            FadeIn.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //roto
            line = 80
            Roto.resize(
                knotsToKmh(356).toFloat(),
                knotsToKmhWithOffset(61).toFloat(),
                scaleNautical(31).toFloat()
            )
            Roto.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //vibra
            line = 81
            Vibra.resize(
                knotsToKmh(387).toFloat(),
                knotsToKmhWithOffset(61).toFloat(),
                scaleNautical(31).toFloat()
            )
            Vibra.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //echo
            line = 80
            Echo.resize(knotsToKmh(418).toFloat(), knotsToKmhWithOffset(61).toFloat(), scaleNautical(31).toFloat())
            Echo.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //exit button
            line = 83
            // The top-right buttons are placed from the right edge, at width minus scaleNautical
            // of 30, 60, 90, 120 and 150.
            Exit.resize((width - scaleNautical(30)).toFloat(), scaleNautical(2).toFloat(), scaleNautical(18).toFloat())
            Exit.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //settings button
            line = 83
            SettingsButton.resize(
                (width - scaleNautical(60)).toFloat(),
                scaleNautical(4).toFloat(),
                scaleNautical(20).toFloat()
            )
            SettingsButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 83
            HelpButton.resize(
                (width - scaleNautical(90)).toFloat(),
                scaleNautical(2).toFloat(),
                scaleNautical(24).toFloat()
            )

            line = 83
            KeyboardButton.resize(
                (width - scaleNautical(120)).toFloat(),
                scaleNautical(2).toFloat(),
                scaleNautical(24).toFloat()
            )

            MetronomFixButton.resize(
                (width - scaleNautical(150)).toFloat(),
                scaleNautical(2).toFloat(),
                scaleNautical(24).toFloat()
            )


            //Achievements
            line = 84
            // Uses the same position and size as SettingsButton.
            AchievementsButton.resize(
                (width - scaleNautical(60)).toFloat(),
                scaleNautical(4).toFloat(),
                scaleNautical(20).toFloat()
            )
            AchievementsButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //chat button
            line = 85
            ChatButton.resize(
                (width - scaleNautical(96)).toFloat(),
                scaleNautical(4).toFloat(),
                scaleNautical(25).toFloat()
            )
            ChatButton.setPadding(scaleNautical(0), scaleNautical(10), scaleNautical(0), scaleNautical(10))

            //charts
            line = 87
            // At width minus scaleNautical(175) with size 70.
            Charts.resize(
                (width - scaleNautical(175)).toFloat(),
                scaleNautical(2).toFloat(),
                scaleNautical(70).toFloat()
            )

            //pitchbend
            line = 88
            // The left group is placed with knotsToKmh; News and Lesson share the horizontal
            // argument 45.
            PitchbendButton.resize(knotsToKmh(10).toFloat(), scaleNautical(6).toFloat(), scaleNautical(25).toFloat())
            PitchbendButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            //messages
            line = 86
            News.resize(knotsToKmh(45).toFloat(), scaleNautical(8).toFloat(), scaleNautical(31).toFloat())
            News.setPadding(scaleNautical(0), scaleNautical(10), scaleNautical(0), scaleNautical(10))

            //lessons
            line = 89
            Lesson.resize(knotsToKmh(45).toFloat(), scaleNautical(7).toFloat(), scaleNautical(33).toFloat())
            Lesson.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 90
            // The missing lessons are reported as an event and then created.
            if (Lessons.lessons == null) {
                Keyboard.sendEvent("e", "Draw: Lessons was null")
                Lessons.createLessons()
            }

            //default text on lesson button
            line = 91
            // The lesson button shows the selected key count as text.
            val lessonsText = "" + Keyboard.getSelectedKeyCount()
            Lesson.setText(lessonsText, keyboardfont)

            line = 92
            ShopButton.resize(knotsToKmh(88).toFloat(), scaleNautical(5).toFloat(), scaleNautical(25).toFloat())
            ShopButton.setPadding(0, scaleNautical(10), 0, scaleNautical(10))

            line = 93
            Coin.resize(knotsToKmh(125).toFloat(), scaleNautical(6).toFloat(), scaleNautical(20).toFloat())
            // The right padding of 30 differs from the other buttons' zero side padding.
            Coin.setPadding(scaleNautical(0), scaleNautical(10), scaleNautical(30), scaleNautical(10))

            line = 94
            display.layoutButtons()

            line = 95
            // A pending refresh runs only after every button has its new size.
            if (Keyboard.isRefreshPending()) {
                Keyboard.refresh()
            }
        } catch (e: OutOfMemoryError) {
            AppUtils.log("KeyboardWidget Init: Catching out of memory.")

            Keyboard.sendEvent("e", "Error onSizeChanged: Out of Memory.")

            Keyboard.setNetworkError(true)

            Keyboard.checkMemoryWarning(getContext(), closelist)
        } catch (e: Exception) {
            AppUtils.log("KeyboardWidget Init: Error: Cannot load keyboard images.")

            // The report includes the step counter, the size of temp and the stack trace.
            Keyboard.sendEvent(
                "e",
                ("Error onSizeChanged with w: " + w + " and h: " + h2 + " and oldw: " + w + " and oldh " + h2 + " and temp: " + temp.getWidth() + " to " + temp.getHeight() + " in line: " + line + " " + AppUtils.stackTraceString(
                    e
                ))
            )
            AppUtils.logException(e)
        }

        // Runs whether or not the layout above succeeded, and the flag is cleared first, so the
        // load is tried only once even if it fails.
        if (hintsEnabled) {
            hintsEnabled = false

            try {
                // The recording is loaded into the first recorder only.
                val activeRecorder = recorder[0]
                // Path is the external storage directory + "/MusicKeyboard/Recordings/" +
                // lastMessage + ".sav"; a null lastMessage gives "null.sav" through string
                // concatenation.
                activeRecorder.loadFromFile(
                    context,
                    (Environment.getExternalStorageDirectory().toString()
                            + "/MusicKeyboard/Recordings/" + lastMessage + ".sav"), -1
                )

                // Runs only if loadFromFile returned without throwing; an exception from either
                // call is just logged.
                startRemix(false, lastMessage)
            } catch (e: Exception) {
                AppUtils.log("Remixing: cannot load " + lastMessage + ": " + e)
            }
        }
    }

    /**
     * Shared by all KeyboardWidget instances and private to this class.
     */
    companion object {
        private var showHints: Boolean = false
        private var hintsEnabled: Boolean = false
        private var lastMessage: String? = null
    }
}
