/*
 * An Android activity that builds an effects popup for the current group or view selection. The
 * popup has a volume slider and four rows (fade-in, vibration, rotation, echo), each with a mode
 * picker, a strength picker and a hidden apply button. Current values are copied from the
 * activity's fields into kotlin Ref boxes. The same boxes go to the row listeners and to the
 * ApplyPropertiesTask handed to the popup with the OK label, so a value one of them stores is seen
 * by all the others. Each mode index is clamped to the size of its option array before it is used
 * as an index. selectedgroup must be set before the dialog opens whenever selectedViews is empty,
 * because the apply-button labels read its name.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import kotlin.jvm.internal.Ref
import org.obvibex.keyboardpro.R
import util.LayoutConfig
import app.util.Popup
import util.dpToPx
import util.fillDollarTemplate
import util.getStringRes

/**
 * Its fields seed the effects popup. Within this class the dialog writes back to them only when it
 * clamps the four mode indices; all other edits go into the Ref boxes.
 */
class Studio : Activity() {

    lateinit var backButton: ImageView
    lateinit var addButton: ImageView

    lateinit var groupLayout: RelativeLayout
    /**
     * Read only when selectedViews is empty. Reading it before it is assigned throws
     * UninitializedPropertyAccessException, as with any lateinit property.
     */
    lateinit var selectedgroup: EntityGroup
    /**
     * Sets the width of the first column in each popup row: a quarter for volume and a fifth for
     * the others. For example, 1000 px gives 250 px and 200 px.
     */
    private var screenWidth = 0
    private var lastTime: Long = 0
    private var busy = false
    /**
     * Passed by reference to each Popup this activity creates, so the popup and the activity work
     * on the same list.
     */
    private val pendingActions = ArrayList<Runnable>()

    /**
     * Four entries, so barWidth (the rotation mode) is kept to 0..3. The strings are looked up
     * when the activity object is constructed.
     */
    private val fadeOptions = arrayOf(getStringRes(R.string.Off), getStringRes(R.string.Fast), getStringRes(R.string.Slow), getStringRes(R.string.Voice))
    /**
     * Two entries, so fadeInMode is kept to 0..1. echoOptions below bounds echoMode the same way.
     */
    private val enabledOptions = arrayOf(getStringRes(R.string.Off), getStringRes(R.string.On))
    private val echoOptions = arrayOf(getStringRes(R.string.Off), getStringRes(R.string.On))

    private var volume = 1.0f
    private var barWidth = 0
    private var cutoff = 50
    private var actionCount = 0
    private var echoMode = 0 // off
    /**
     * groupLevel2, attack, fadeInStrength and cutoff are shown divided by ten with integer
     * division. The default 50 displays as "5", and 59 would also display as "5".
     */
    private var groupLevel2 = 50
    private var attack = 50
    private var fadeInStrength = 50
    private var fadeInMode = 0

    /**
     * When this set is non-empty, every apply button names the selection instead of the group.
     */
    private var selectedViews = HashSet<View>()

    /**
     * Builds the whole popup in one pass: a bold title, then five rows stacked in one vertical
     * layout, which is attached to the popup's content last. Nothing is applied here; saving is
     * left to the listeners and the task.
     */
    fun showEffectsDialog() {
        // Scale factor applied to text sizes, the seekbar width and some padding: 1.0 in landscape
        // and 0.33 in portrait. For example, text size dpx*6 becomes 1.98 in portrait, and the 200
        // dp bar shrinks to 66 dp.
        val dpx = Ref.DoubleRef()
        dpx.element = 1.0

        if (Keyboard.isPortrait(this)) {
            dpx.element = 0.33
        }

        // This local box shadows the field, which is why the field is reached through this.volume.
        // Every holder starts as a copy of its field, so listeners change the copies, not the
        // fields.
        val volume = Ref.FloatRef()
        volume.element = this.volume
        val emodeHolder = Ref.IntRef()
        emodeHolder.element = this.echoMode
        val attackHolder = Ref.IntRef()
        attackHolder.element = this.attack
        val bwHolder = Ref.IntRef()
        bwHolder.element = this.barWidth
        val cutoffHolder = Ref.IntRef()
        cutoffHolder.element = this.cutoff
        val countHolder = Ref.IntRef()
        countHolder.element = this.actionCount
        val groupLevelHolder = Ref.IntRef()
        groupLevelHolder.element = this.groupLevel2
        val fadeInModeHolder = Ref.IntRef()
        fadeInModeHolder.element = this.fadeInMode
        val fadeInStrengthHolder = Ref.IntRef()
        fadeInStrengthHolder.element = this.fadeInStrength

        // All arguments are positional. The rotation pair (bwHolder, cutoffHolder) comes last,
        // after the fade-in pair, so the order must match the task's constructor exactly.
        val task = ApplyPropertiesTask(this, volume, emodeHolder, attackHolder, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, bwHolder, cutoffHolder)

        // The popup can be closed by a touch or the back key as well as by OK.
        val popup = Popup(this, pendingActions, "", getStringRes(R.string.OK), task)
        popup.setDismissOnTouch(this)
        popup.enableBackKey()

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        val text = Keyboard.createScaledTextView(this, "<b>" + getStringRes(R.string.Effects) + "</b>", dpx.element * 6)
        text.setPadding(0, 0, 0, dpToPx(5.0))
        layout.addView(text)

        val items = LinearLayout(this)
        items.addView(Keyboard.createStyledText(this, getStringRes(R.string.Volume), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 4, ViewGroup.LayoutParams.MATCH_PARENT))
        val percentage = Keyboard.createStyledText(this, "" + (this.volume * 100f).toInt(), dpx.element * 6)

        // Held in an ObjectRef so the seek and apply listeners reach the same Button through the
        // box.
        val applyButton = Ref.ObjectRef<Button>()
        applyButton.element = Button(this)
        applyButton.element.visibility = View.GONE
        // Button text size comes from percentOfHeight2, scaled by dpx like the rest of the popup.
        applyButton.element.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight2(dpx.element * 4.0))
        percentage.setPadding(dpToPx(dpx.element * 20.0), 0, dpToPx(dpx.element * 20.0), 0)
        val bar = SeekBar(this)
        // A range of 0..100 maps onto volume 0.0..1.0. Volume 0.75 gives progress 75 and the label
        // "75"; toInt truncates, so 0.999 gives 99.
        bar.max = 100
        bar.progress = (this.volume * 100f).toInt()
        // The seek listener gets the percentage text, the volume box and the hidden apply button,
        // so dragging can update all three.
        val color = AlphaSeekListener(percentage, volume, applyButton)
        bar.setOnSeekBarChangeListener(color)

        items.addView(bar, LinearLayout.LayoutParams(Keyboard.dpToPx(dpx.element.toFloat() * 200.0f), ViewGroup.LayoutParams.WRAP_CONTENT))
        items.addView(percentage)
        // The template is filled with "selection" when views are selected, otherwise with the
        // group's name.
        applyButton.element.text = fillDollarTemplate(if (selectedViews.size > 0) getStringRes(R.string.ApplyToXX) else getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedgroup.getName())
        applyButton.element.setOnClickListener(
                ColorApplyListener(this, volume, applyButton, percentage))
        items.addView(applyButton.element)

        layout.addView(items, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // end volume row

        // fade-in row
        val fadeInRow = LinearLayout(this)
        // This label column is a fifth of screenWidth, narrower than the volume row's quarter.
        fadeInRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.FadeIn), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val fadeInApply = Button(this)
        fadeInApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight2(dpx.element * 4.0))
        // Shows the fade-in strength divided by ten, followed by a down-pointing triangle that
        // marks a drop-down picker.
        val fadeInStrengthView = Keyboard.createStyledText(this, "${fadeInStrength / 10} \u25be", dpx.element * 6)
        val fadeInStrengthLabel = Keyboard.createStyledText(this, getStringRes(R.string.Strength), dpx.element * 6)
        fadeInRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // Clamps the field, not only the view. For example, fadeInMode 3 becomes 1 and -2 becomes
        // 0, so the lookup below cannot go out of bounds.
        if (fadeInMode >= enabledOptions.size) {
            fadeInMode = enabledOptions.size - 1
        }
        if (fadeInMode < 0) {
            fadeInMode = 0
        }
        val fadeInModeView = Keyboard.createStyledText(this, enabledOptions[fadeInMode] + " \u25be", dpx.element * 6)
        fadeInModeView.isClickable = true
        // The gray background marks the picker as clickable. The same color and padding are used
        // on every mode and strength picker.
        fadeInModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        fadeInModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        // The listener gets both pickers, the strength label, the apply button, dpx, both fade-in
        // holders and the root layout, so it can update the row and store the choice.
        fadeInModeView.setOnClickListener(FadeInModeClickListener(this, fadeInModeView, fadeInStrengthView, fadeInApply, fadeInStrengthLabel, dpx, fadeInModeHolder, fadeInStrengthHolder, layout))
        fadeInRow.addView(fadeInModeView)
        // the wider gap goes on the side away from the mode selector
        if (LayoutConfig.rightToLeft) {
            fadeInStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            fadeInStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        fadeInRow.addView(fadeInStrengthLabel)
        // Mode index 0, the Off entry, hides the strength label and picker. INVISIBLE keeps their
        // space, so the row does not shift when they are shown again.
        if (fadeInMode == 0) {
            fadeInStrengthLabel.visibility = View.INVISIBLE
        }
        fadeInStrengthView.isClickable = true
        fadeInStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        fadeInStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        fadeInStrengthView.setOnClickListener(FadeInStrengthClickListener(this, fadeInStrengthView, fadeInModeView, fadeInApply, dpx, fadeInModeHolder, fadeInStrengthHolder, layout))
        fadeInRow.addView(fadeInStrengthView)
        if (fadeInMode == 0) {
            fadeInStrengthView.visibility = View.INVISIBLE
        }
        // Starts GONE so it takes no space. Only the listeners it was given could reveal it.
        fadeInApply.visibility = View.GONE
        fadeInApply.text = fillDollarTemplate(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedgroup.getName())
        fadeInApply.setOnClickListener(FadeInApplyListener(this, fadeInApply, fadeInStrengthView, fadeInModeView, dpx, fadeInModeHolder, fadeInStrengthHolder, layout))
        fadeInRow.addView(fadeInApply)
        // 3 dp above and below separates the stacked rows. The vibration, rotation and echo rows
        // repeat this.
        fadeInRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(fadeInRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // vibration row
        val vibrationRow = LinearLayout(this)
        vibrationRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.Vibration), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val vibrationApply = Button(this)
        vibrationApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight2(dpx.element * 4.0))
        val vibrationStrengthView = Keyboard.createStyledText(this, "${groupLevel2 / 10} \u25be", dpx.element * 6)
        val vibrationStrengthLabel = Keyboard.createStyledText(this, getStringRes(R.string.Strength) + ":", dpx.element * 6)
        vibrationRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // Clamps actionCount to vibrationOptions in the same way as fade-in, before it is used as
        // an index.
        if (actionCount >= vibrationOptions.size) {
            actionCount = vibrationOptions.size - 1
        }
        if (actionCount < 0) {
            actionCount = 0
        }
        val vibrationModeView = Keyboard.createStyledText(this, vibrationOptions[actionCount] + " \u25be", dpx.element * 6)
        vibrationModeView.isClickable = true
        vibrationModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        vibrationModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        // Besides the vibration pair (countHolder, groupLevelHolder), this listener also gets the
        // fade-in holders. The rotation and echo listeners receive them too.
        vibrationModeView.setOnClickListener(VibrationModeClickListener(this, vibrationModeView, vibrationStrengthView, vibrationApply, vibrationStrengthLabel, dpx, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        vibrationRow.addView(vibrationModeView)
        // The padding is mirrored in the same way as on the fade-in strength label.
        if (LayoutConfig.rightToLeft) {
            vibrationStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            vibrationStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        vibrationRow.addView(vibrationStrengthLabel)
        // With vibration mode 0, both strength views start INVISIBLE.
        if (actionCount == 0) {
            vibrationStrengthLabel.visibility = View.INVISIBLE
        }
        vibrationStrengthView.isClickable = true
        vibrationStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        vibrationStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        vibrationStrengthView.setOnClickListener(VibrationStrengthClickListener(this, vibrationStrengthView, vibrationModeView, vibrationApply, dpx, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        vibrationRow.addView(vibrationStrengthView)
        if (actionCount == 0) {
            vibrationStrengthView.visibility = View.INVISIBLE
        }
        vibrationApply.visibility = View.GONE
        vibrationApply.text = fillDollarTemplate(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedgroup.getName())
        vibrationApply.setOnClickListener(VibrationApplyListener(this, vibrationApply, vibrationStrengthView, vibrationModeView, dpx, countHolder, groupLevelHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        vibrationRow.addView(vibrationApply)
        vibrationRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(vibrationRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // rotation row
        val rotationRow = LinearLayout(this)
        rotationRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.Rotation), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val rotationApply = Button(this)
        rotationApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight2(dpx.element * 4.0))
        // Rotation strength is cutoff divided by ten, while its mode comes from barWidth.
        val rotationStrengthView = Keyboard.createStyledText(this, "${cutoff / 10} \u25be", dpx.element * 6)
        val rotationStrengthLabel = Keyboard.createStyledText(this, getStringRes(R.string.Strength) + ":", dpx.element * 6)
        rotationRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // fadeOptions has four entries, so barWidth 5 becomes 3 and -1 becomes 0 before the
        // lookup.
        if (barWidth >= fadeOptions.size) {
            barWidth = fadeOptions.size - 1
        }
        if (barWidth < 0) {
            barWidth = 0
        }
        val rotationModeView = Keyboard.createStyledText(this, fadeOptions[barWidth] + " \u25be", dpx.element * 6)
        rotationModeView.isClickable = true
        rotationModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        rotationModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        rotationModeView.setOnClickListener(RotationModeClickListener(this, rotationModeView, rotationStrengthView, rotationApply, rotationStrengthLabel, dpx, bwHolder, cutoffHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        rotationRow.addView(rotationModeView)
        if (LayoutConfig.rightToLeft) {
            rotationStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            rotationStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        rotationRow.addView(rotationStrengthLabel)
        // With rotation mode 0, both strength views start INVISIBLE.
        if (barWidth == 0) {
            rotationStrengthLabel.visibility = View.INVISIBLE
        }
        rotationStrengthView.isClickable = true
        rotationStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        rotationStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        rotationStrengthView.setOnClickListener(RotationStrengthClickListener(this, rotationStrengthView, rotationModeView, rotationApply, dpx, bwHolder, cutoffHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        rotationRow.addView(rotationStrengthView)
        if (barWidth == 0) {
            rotationStrengthView.visibility = View.INVISIBLE
        }
        rotationApply.visibility = View.GONE
        rotationApply.text = fillDollarTemplate(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedgroup.getName())
        rotationApply.setOnClickListener(RotationApplyListener(this, rotationApply, rotationStrengthView, rotationModeView, dpx, bwHolder, cutoffHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        rotationRow.addView(rotationApply)
        rotationRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(rotationRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // echo row
        val echoRow = LinearLayout(this)
        echoRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.Echo), dpx.element * 6), LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT))
        val echoApply = Button(this)
        echoApply.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.percentOfHeight2(dpx.element * 4.0))
        // Echo strength is attack divided by ten, and its mode is echoMode.
        val echoStrengthView = Keyboard.createStyledText(this, "${attack / 10} \u25be", dpx.element * 6)
        val echoStrengthLabel = Keyboard.createStyledText(this, getStringRes(R.string.Strength) + ":", dpx.element * 6)
        echoRow.addView(Keyboard.createStyledText(this, getStringRes(R.string.Mode) + ":", dpx.element * 6))
        // echoOptions has two entries, so echoMode ends up as 0 or 1.
        if (echoMode >= echoOptions.size) {
            echoMode = echoOptions.size - 1
        }
        if (echoMode < 0) {
            echoMode = 0
        }
        val echoModeView = Keyboard.createStyledText(this, echoOptions[echoMode] + " \u25be", dpx.element * 6)
        echoModeView.isClickable = true
        echoModeView.setBackgroundColor(Color.rgb(170, 170, 170))
        echoModeView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        // This listener works like the other mode listeners, using emodeHolder and attackHolder as
        // its own pair.
        echoModeView.setOnClickListener(EchoModeClickListener(this, echoModeView, echoStrengthView, echoApply, echoStrengthLabel, dpx, emodeHolder, attackHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        echoRow.addView(echoModeView)
        if (LayoutConfig.rightToLeft) {
            echoStrengthLabel.setPadding(dpToPx(30.0), 0, dpToPx(5.0), 0)
        } else {
            echoStrengthLabel.setPadding(dpToPx(5.0), 0, dpToPx(30.0), 0)
        }
        echoRow.addView(echoStrengthLabel)
        if (echoMode == 0) {
            echoStrengthLabel.visibility = View.INVISIBLE
        }
        echoStrengthView.isClickable = true
        echoStrengthView.setBackgroundColor(Color.rgb(170, 170, 170))
        echoStrengthView.setPadding(Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(10.0f), Keyboard.dpToPx(3.0f))
        echoStrengthView.setOnClickListener(EchoStrengthClickListener(this, echoStrengthView, echoModeView, echoApply, dpx, emodeHolder, attackHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        echoRow.addView(echoStrengthView)
        if (echoMode == 0) {
            echoStrengthView.visibility = View.INVISIBLE
        }
        echoApply.visibility = View.GONE
        echoApply.text = fillDollarTemplate(getStringRes(R.string.ApplyToXX), if (selectedViews.size > 0) getStringRes(R.string.selection) else selectedgroup.getName())
        echoApply.setOnClickListener(EchoApplyListener(this, echoApply, echoStrengthView, echoModeView, dpx, emodeHolder, attackHolder, fadeInModeHolder, fadeInStrengthHolder, layout))
        echoRow.addView(echoApply)
        echoRow.setPadding(0, dpToPx(3.0), 0, dpToPx(3.0))
        layout.addView(echoRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Centers the rows and adds 10 dp under the last one.
        layout.gravity = Gravity.CENTER
        layout.setPadding(0, 0, 0, dpToPx(10.0))
        // Attached only after every row is built, at full popup width and wrap-content height.
        popup.contentLayout.addView(layout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

}
