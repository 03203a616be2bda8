/*
 * Draws a keyboard instrument panel onto an Android View canvas: a background surface, the playing
 * keys with a sink-on-press animation, four rotary knobs, text labels and a set of ClickAction
 * buttons. Every lateinit bitmap, paint, button and array must be assigned before the first
 * onDraw, because reading an unassigned lateinit throws. Key layout is read from the parallel
 * arrays keyTypes, keyX and keyPitch. Per-key press state lives in keyPressed and keyStuck, and
 * each draw advances keyStuck by one animation step. Other state comes from Keyboard,
 * BackingTrack, Achievements and Chat, and any exception during drawing is caught and logged with
 * the number of the section that was running.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import android.widget.ProgressBar
import app.util.AppUtils

/**
 * The keyboard is used to display the keys on the surface.
 */
class KeyboardWidget(context: Context) : View(context) {

    /**
     * Shared by most bitmap draws; onDraw sets its typeface and color, and briefly lowers its
     * alpha for the pitch-bend button.
     */
    private val paint = Paint()

    lateinit var parentView: View

    lateinit var keyboardFont: Paint
    lateinit var keyboardFontGrey: Paint
    lateinit var keyboardSmallFont: Paint

    lateinit var changeKeyboardButton: ClickAction

    lateinit var instrumentButton: ClickAction
    lateinit var drumsButton: ClickAction
    lateinit var accButton: ClickAction
    lateinit var fadeInButton: ClickAction
    lateinit var rotoButton: ClickAction
    lateinit var echoButton: ClickAction
    lateinit var vibraButton: ClickAction
    lateinit var pitchbendButton: ClickAction

    lateinit var startButton: ClickAction
    lateinit var syncButton: ClickAction
    lateinit var demoButton: ClickAction

    lateinit var playButton: ClickAction
    lateinit var editButton: ClickAction
    lateinit var dualButton: ClickAction

    lateinit var splitButton: ClickAction
    lateinit var resetButton: ClickAction
    lateinit var bassEnableButton: ClickAction
    lateinit var abButton: ClickAction

    lateinit var settingsButton: ClickAction
    lateinit var exitButton: ClickAction
    lateinit var helpButton: ClickAction
    lateinit var keyboardButton: ClickAction
    lateinit var metronomeFixButton: ClickAction
    lateinit var newsButton: ClickAction

    /**
     * onDraw dereferences this with !!, so while it is null the frame stops at section 6 and the
     * remaining buttons of that frame are not drawn.
     */
    private var overlayButton: ClickAction? = null

    /**
     * Copied into syncButton.isSelected on every draw, so the sync highlight follows this flag
     * frame by frame.
     */
    private var recordingActive = false

    lateinit var songProgress: ProgressBar

    lateinit var keyboardDisplay: KeyboardDisplay

    lateinit var keyBitmap: Bitmap
    lateinit var keyPressedBitmap: Bitmap
    lateinit var keyGamelanBitmap: Bitmap
    lateinit var blackKeyBitmap: Bitmap
    lateinit var blackKeyBitmap2: Bitmap
    lateinit var blackKeyBigBitmap: Bitmap
    lateinit var blackKeyPressedBitmap: Bitmap
    lateinit var backgroundBitmap2: Bitmap
    private var backgroundBitmap: Bitmap? = null

    lateinit var knobBitmap: Bitmap
    lateinit var knobOffBitmap: Bitmap
    lateinit var knobHaloBitmap: Bitmap

    lateinit var keyNames: Array<String>
    lateinit var keyNames2: Array<String>
    lateinit var keyNames3: Array<String>

    /**
     * A value of 1 means the key is held and 0 means released; no other value changes keyStuck.
     */
    lateinit var keyPressed: IntArray
    /**
     * Per-key sink depth in percent of key height: held keys gain 2 per frame while below 10,
     * released keys lose 1 per frame down to 0, so an odd value such as 9 can climb to 11.
     */
    lateinit var keyStuck: IntArray

    // remaining frames for which another redraw is scheduled
    private var redrawCount = 0

    /**
     * Indexed from 0 to Keyboard.textSize + 1, so Keyboard.textSize must stay at or below
     * maxKeyCount + 8; keyPressed and keyStuck need at least textSize + 2 entries for the same
     * reason.
     */
    private val keyPitch = FloatArray(maxKeyCount + 10)
    private val keyTypes = IntArray(maxKeyCount + 10)
    private val keyX = FloatArray(maxKeyCount + 10)

    /**
     * Reused for all four knobs and reset before each one, so no knob inherits another's rotation.
     */
    private val matrix = Matrix()

    /**
     * Draws the keyboard surface, the keys, the knobs and the buttons.
     * An exception is logged together with the number of the section
     * in which it was thrown.
     */
    override fun onDraw(canvas: Canvas) {
        // Start time for the duration logged after the loop.
        val log = AppUtils.uptime()
        // The body runs exactly once, and a return inside it leaves onDraw entirely.
        for (pass in 0..0) {
            // With no background nothing is drawn at all, and the timing line at the end is
            // skipped.
            val bb = backgroundBitmap ?: return
            // Set to 1 through 7 as drawing proceeds, so a caught exception names the section that
            // failed.
            var line = 1
            try {
                val context = this.context

                if (Keyboard.isTapToPlay) {
                    // Requires the view's context to be an Activity; any other context makes the
                    // cast throw, and the exception is caught and logged as section 1.
                    AppUtils.finishActivity(context as Activity)
                    return
                }

                AppUtils.log("Canvas width is " + canvas.width + " while keyboard width is " + Keyboard.chordSize + "," + Keyboard.chordInversion)
                val widthL = canvas.width
                val widthH = canvas.height

                val backWidth = bb.width
                val offsetX = 0
                val localbb = backgroundBitmap
                // Places the background so that 91% of its height lies above the canvas bottom,
                // then lifts it by the key height. For example, a canvas 1000 tall, a background
                // 400 tall and keys 200 tall give 1000 - 364 - 200 = 436, so the background spans
                // 436 to 836 and overlaps the key row, which starts at 800, by 36 pixels.
                var offsetY = widthH - (localbb!!.height * 0.91f).toInt()
                offsetY -= keyBitmap.height
                AppUtils.log("Offsety is $offsetY")

                paint.typeface = Keyboard.standardFont

                // Drawn first so that keys, knobs and buttons paint over it.
                canvas.drawBitmap(bb, offsetX.toFloat(), offsetY.toFloat(), paint)    // draw keyboard surface

                keyboardDisplay.draw(canvas)

                paint.color = Color.RED
                if (Keyboard.isSoundsLoaded) {
                    scaleSize(50)
                }

                val clickareawidth = if (Keyboard.isSoundsLoaded) {
                    (widthL - scaleSize(50)) / Keyboard.textSize
                } else {
                    widthL / Keyboard.textSize
                }

                line = 2
                // First pass: white and other key types 1, 3, 4 and 5 over indices 1 to textSize.
                // Type 2 keys are drawn in a later pass so they appear on top of these.
                for (i in 1..Keyboard.textSize) {
                    if (keyTypes[i].toInt() == 1 || keyTypes[i].toInt() == 3 || keyTypes[i].toInt() == 4 || keyTypes[i].toInt() == 5) {
                        if (keyPressed[i].toInt() == 0) {
                            // A released key rises one step per frame rather than jumping back.
                            if (keyStuck[i] > 0) {
                                keyStuck[i]--
                            }

                        }
                        if (keyPressed[i].toInt() == 1) {
                            // Starting from 0, a held key steps 2, 4, 6, 8, 10 and then stops
                            // growing.
                            if (keyStuck[i] < 10) {
                                keyStuck[i] += 2
                            }
                        }

                        // The key whose index equals Keyboard.chordType is drawn with the pressed
                        // bitmap while the keyboard has focus, even when keyStuck is 0.
                        if (keyStuck[i] > 0 || (i == Keyboard.chordType && Keyboard.isHasFocus)) {
                            if (keyTypes[i].toInt() == 1) {
                                // Types 1 and 5 sink by the full keyStuck percentage. With canvas
                                // height 1000, key height 200 and keyStuck 10, y = 1000 - 200 *
                                // 0.9 = 820, which is 20 pixels below the resting 800.
                                canvas.drawBitmap(keyPressedBitmap, keyX[i].toFloat(), widthH - keyBitmap.height * (1f - 0.01f * keyStuck[i]), paint)
                            }
                            if (keyTypes[i].toInt() == 3) {
                                // Types 3 and 4 sink only by AppUtils.mod(keyStuck, 2) percent,
                                // and they keep the same bitmap whether pressed or not.
                                canvas.drawBitmap(blackKeyBitmap, keyX[i], widthH - keyBitmap.height * (1f - 0.01f * AppUtils.mod(keyStuck[i], 2)), paint)
                            }
                            if (keyTypes[i].toInt() == 4) {
                                canvas.drawBitmap(keyGamelanBitmap, keyX[i], widthH - keyBitmap.height * (1f - 0.01f * AppUtils.mod(keyStuck[i], 2)), paint)
                            }
                            if (keyTypes[i].toInt() == 5) {
                                canvas.drawBitmap(blackKeyBigBitmap, keyX[i], widthH - keyBitmap.height * (1f - 0.01f * keyStuck[i]), paint)
                            }
                        } else {
                            if (keyTypes[i].toInt() == 1) {
                                canvas.drawBitmap(keyBitmap, keyX[i].toFloat(), (widthH - keyBitmap.height).toFloat(), paint)
                            }
                            if (keyTypes[i].toInt() == 3) {
                                canvas.drawBitmap(blackKeyBitmap, keyX[i], (widthH - keyBitmap.height).toFloat(), paint)
                            }
                            if (keyTypes[i].toInt() == 4) {
                                canvas.drawBitmap(keyGamelanBitmap, keyX[i], (widthH - keyBitmap.height).toFloat(), paint)
                            }
                            if (keyTypes[i].toInt() == 5) {
                                canvas.drawBitmap(blackKeyBigBitmap, keyX[i], (widthH - keyBitmap.height).toFloat(), paint)
                            }
                        }

                        // Maps the key's pitch to a row of the name tables by adding 35, with
                        // negative results clamped to 0. A pitch of 25 gives row 60, and a pitch
                        // of -40 gives row 0.
                        val j = kotlin.math.max(0, keyPitch[i].toInt() + 47 - 12)
                        val ytext: Float
                        if (keyTypes[i].toInt() == 3 || keyTypes[i].toInt() == 4 || keyTypes[i].toInt() == 5) {
                            // The label sits 7/8 of a key height below the key's current top, so
                            // it sinks together with the key image.
                            ytext = widthH - keyBitmap.height * (1f - 0.01f * AppUtils.mod(keyStuck[i], 2)) + keyBitmap.height * 7 / 8
                        } else
                            ytext = widthH - keyBitmap.height * (1f - 0.01f * keyStuck[i]) + keyBitmap.height * 7 / 8

                        // The notation mode picks the name table. CONLY draws only names that
                        // contain "C", and any other mode draws no label.
                        if (Keyboard.noteMode == Keyboard.NotationMode.ALL) {
                            canvas.drawText(keyNames[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                        } else if (Keyboard.noteMode == Keyboard.NotationMode.DOREMI) {
                            canvas.drawText(keyNames2[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                        } else if (Keyboard.noteMode == Keyboard.NotationMode.SAREGA) {
                            canvas.drawText(keyNames3[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                        } else if (Keyboard.noteMode == Keyboard.NotationMode.CONLY) {
                            if (keyNames[j].contains("C")) {
                                canvas.drawText(keyNames[j], (keyX[i] + (keyBitmap.width / 2)), ytext, keyboardFont)
                            }
                        }
                    }
                }

                line = 3
                // Second pass for type 2 keys over 0 to textSize + 1, one index beyond each end of
                // the first pass, drawn after it so these keys overlap their neighbours.
                for (ix in 0..Keyboard.textSize + 1) {
                    if (keyTypes[ix].toInt() == 2) {
                        if (keyPressed[ix].toInt() == 0) {
                            if (keyStuck[ix] > 0) {
                                keyStuck[ix]--
                            }

                        }
                        if (keyPressed[ix].toInt() == 1) {
                            if (keyStuck[ix] < 10) {
                                keyStuck[ix] += 2
                            }
                        }

                        if (keyStuck[ix] > 0 || (ix == Keyboard.chordType && Keyboard.isHasFocus)) {
                            if (keyTypes[ix].toInt() == 2) {
                                // Pressed and resting type 2 keys are both shifted left by 15% of
                                // blackKeyBitmap2's width.
                                canvas.drawBitmap(blackKeyPressedBitmap, (keyX[ix] - blackKeyBitmap2.width * 0.15f), widthH - keyBitmap.height * (1f - 0.01f * keyStuck[ix]), paint)
                            }
                        } else {
                            if (keyTypes[ix].toInt() == 2) {
                                canvas.drawBitmap(blackKeyBitmap2, (keyX[ix] - blackKeyBitmap2.width * 0.15f), (widthH - keyBitmap.height).toFloat(), paint)
                            }
                        }
                    }
                }

                // This overlay is drawn only when sounds are loaded, at scaled position (0, 153).
                if (Keyboard.isSoundsLoaded) {
                    canvas.drawBitmap(backgroundBitmap2, scaleX(0).toFloat(), scaleY(153).toFloat(), paint)
                }

                // The first knob always gets its halo; the other three get one only when their
                // condition holds.
                canvas.drawBitmap(knobHaloBitmap, scale(180).toFloat(), scale2(110).toFloat(), paint)

                // Each knob is turned about its own centre: move the centre to the origin, rotate
                // by 270 degrees times the value, then move it to its panel position. A value of
                // 0.5 turns the knob 135 degrees.
                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyAlpha)
                matrix.postTranslate(scale(210).toFloat(), scale2(140).toFloat())
                canvas.drawBitmap(knobBitmap, matrix, null)

                // The halo and the lit knob bitmap both show focus; without focus the knob is
                // drawn with knobOffBitmap.
                if (Keyboard.isHasFocus) {
                    canvas.drawBitmap(knobHaloBitmap, scale(240).toFloat(), scale2(110).toFloat(), paint)
                }
                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyScalePressed)
                matrix.postTranslate(scale(270).toFloat(), scale2(140).toFloat())
                if (Keyboard.isHasFocus) {
                    canvas.drawBitmap(knobBitmap, matrix, null)
                } else {
                    canvas.drawBitmap(knobOffBitmap, matrix, null)
                }

                // This knob is lit while the backing track plays.
                if (BackingTrack.isPlaying) {
                    canvas.drawBitmap(knobHaloBitmap, scale(180).toFloat(), scale2(180).toFloat(), paint)
                }
                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyAlphaPressed)
                matrix.postTranslate(scale(210).toFloat(), scale2(210).toFloat())
                if (BackingTrack.isPlaying) {
                    canvas.drawBitmap(knobBitmap, matrix, null)
                } else {
                    canvas.drawBitmap(knobOffBitmap, matrix, null)
                }

                // This knob is lit while the backing track is enabled.
                if (BackingTrack.isEnabled) {
                    canvas.drawBitmap(knobHaloBitmap, scale(240).toFloat(), scale2(180).toFloat(), paint)
                }
                matrix.reset()
                matrix.postTranslate((-knobBitmap.width / 2).toFloat(), (-knobBitmap.height / 2).toFloat())
                matrix.postRotate(270f * Keyboard.keyScale)
                matrix.postTranslate(scale(270).toFloat(), scale2(210).toFloat())
                if (BackingTrack.isEnabled) {
                    canvas.drawBitmap(knobBitmap, matrix, null)
                } else {
                    canvas.drawBitmap(knobOffBitmap, matrix, null)
                }

                line = 4
                // Selection flags are set from current state right before each draw, so the
                // highlights never lag a frame behind.
                startButton.draw(canvas)
                syncButton.isSelected = recordingActive
                syncButton.draw(canvas)
                bassEnableButton.isSelected = BackingTrack.isEnabled
                bassEnableButton.draw(canvas)
                abButton.isSelected = BackingTrack.alternate
                abButton.draw(canvas)
                changeKeyboardButton.draw(canvas)
                demoButton.draw(canvas)
                dualButton.draw(canvas)
                splitButton.draw(canvas)
                resetButton.draw(canvas)
                // The key count and tempo are drawn as numbers, each with a small caption 7 scaled
                // units below it.
                canvas.drawText("" + Keyboard.textSize, scaleX(51).toFloat(), scaleY(93).toFloat(), keyboardFont)
                canvas.drawText("Keys.", scaleX(51).toFloat(), scaleY(100).toFloat(), keyboardSmallFont)

                canvas.drawText("" + Keyboard.bpm, scaleX(78).toFloat(), scaleY(93).toFloat(), keyboardFont)
                canvas.drawText("BPM", scaleX(78).toFloat(), scaleY(100).toFloat(), keyboardSmallFont)

                line = 5
                // Each effect label is centred under its button, 12 scaled units below the
                // button's bottom edge.
                val fadeInLabel = keyboardDisplay.fadeInLabel(Keyboard.fadeIn)
                canvas.drawText(fadeInLabel, (fadeInButton.x + fadeInButton.width / 2).toFloat(), (fadeInButton.y + fadeInButton.height + scaleSize(12)).toFloat(), keyboardFontGrey)
                val rotoLabel = keyboardDisplay.rotoLabel(Keyboard.roto)
                canvas.drawText(rotoLabel, (rotoButton.x + rotoButton.width / 2).toFloat(), (rotoButton.y + rotoButton.height + scaleSize(12)).toFloat(), keyboardFontGrey)
                val vibraLabel = keyboardDisplay.vibraLabel(Keyboard.vibra)
                canvas.drawText(vibraLabel, (vibraButton.x + vibraButton.width / 2).toFloat(), (vibraButton.y + vibraButton.height + scaleSize(12)).toFloat(), keyboardFontGrey)
                val echoLabel = keyboardDisplay.echoLabel(Keyboard.echo)
                canvas.drawText(echoLabel, (echoButton.x + echoButton.width / 2).toFloat(), (echoButton.y + echoButton.height + scaleSize(12)).toFloat(), keyboardFontGrey)

                // A button is shown as selected whenever its effect value is positive.
                rotoButton.isSelected = Keyboard.roto > 0
                rotoButton.draw(canvas)
                vibraButton.isSelected = Keyboard.vibra > 0
                vibraButton.draw(canvas)
                echoButton.isSelected = Keyboard.echo > 0
                echoButton.draw(canvas)
                fadeInButton.isSelected = Keyboard.fadeIn > 0
                fadeInButton.draw(canvas)

                pitchbendButton.isSelected = Keyboard.isSoundsLoaded
                // Below level 7 the pitch-bend button is drawn at alpha 100. Alpha is reset to 255
                // straight after, so later draws using paint stay opaque.
                if (Achievements.level < 7) {
                    paint.alpha = 100
                }
                pitchbendButton.draw(canvas, paint)
                paint.alpha = 255
                instrumentButton.draw(canvas)
                accButton.draw(canvas)
                drumsButton.draw(canvas)

                line = 6
                overlayButton!!.draw(canvas)
                playButton.draw(canvas)
                editButton.draw(canvas)
                // Each frame uses up one count and asks for another frame 10 ms later, so a value
                // of n produces n further redraws. This runs before section 7, so a failure there
                // does not cancel the next frame.
                if (redrawCount > 0) {
                    redrawCount--
                    postInvalidateDelayed(10L)
                }

                line = 7
                settingsButton.draw(canvas)
                exitButton.draw(canvas)
                helpButton.draw(canvas)
                // Drawn only for these two Keyboard.userId values.
                if (Keyboard.userId == 66904L || Keyboard.userId == 1L) {
                    metronomeFixButton.draw(canvas)
                }
                keyboardButton.draw(canvas)
                // The news button is drawn only while Chat has unread items; otherwise it is
                // deselected and left out of the frame.
                if (Chat.unreadCount > 0) {
                    newsButton.isSelected = true
                    newsButton.draw(canvas)
                } else {
                    newsButton.isSelected = false
                }
            } catch (e: Exception) {
                // The rest of the frame is skipped, and the event log records the section number
                // together with the full stack trace.
                AppUtils.log("Exception: " + e.message)
                Keyboard.logEvent("e", "Exception in onDraw in line " + line + ": " + AppUtils.stackTraceString(e))
            }
        }

        // Elapsed time is the difference between two AppUtils.uptime readings, and it is logged
        // even when a section threw.
        AppUtils.log("Drawing took " + (AppUtils.uptime() - log) + "ms")
    }

}
