/*
 * Runs the settings screen: it shows values held on Keyboard and Instruments when the screen is
 * created, and writes back each change made through the click handlers named in the layout. Plus
 * and minus handlers clamp or cycle a value and then refresh its label through the update helpers;
 * the transpose and finetune handlers also play a piano tone. Username and email renames send a
 * form request on a background thread and return to the UI thread to show a Popup and, on success,
 * store the new value. Every Popup gets backStack, whose last Runnable onBackPressed runs before
 * the activity itself is closed.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.InputFilter
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import org.obvibex.keyboardpro.R

class Settings : Activity() {
    /**
     * Holds 20 slots that all start empty, and onCreate fills only slots 0 to 11 with the twelve
     * note names. The transpose label indexes it with AppUtils.mod(Keyboard.sessionKey, 12).
     */
    private val noteNames = Array(20) { "" }

    /**
     * Shared with every Popup built here, directly or through getBackStack. onBackPressed runs its
     * last entry instead of leaving the screen while the list is non-empty.
     */
    private val backStack = ArrayList<Runnable>()

    /**
     * Each call starts a new thread that loads the samples of the current piano instrument.
     * onResume calls it, so every resume starts another load.
     */
    fun preloadSamples(con: Context) {
        val loadThread = Thread(SamplePreloadRunnable(con))
        loadThread.start()
    }

    /**
     * Sets the label from Keyboard.notationMode. Four of the five modes use string resources, and
     * SAREGA uses a literal.
     */
    private fun updateNoteNamesText() {
        val b = findViewById<View>(R.id.NoteNamesText) as TextView
        when (Keyboard.notationMode) {
            Keyboard.NotationMode.NONE -> b.setText(Keyboard.getStringResource(R.string.none))
            Keyboard.NotationMode.CONLY -> b.setText(Keyboard.getStringResource(R.string.COnly))
            Keyboard.NotationMode.ALL -> b.setText(Keyboard.getStringResource(R.string.AllNotes))
            Keyboard.NotationMode.DOREMI -> b.setText(Keyboard.getStringResource(R.string.DoReMi))
            Keyboard.NotationMode.SAREGA -> b.setText("Sa Re Ga")
        }
    }

    /**
     * The strength is kept between 1 and 3 by onPitchBendMinus and onPitchBendPlus. Any other
     * value leaves the label as it was.
     */
    private fun updatePitchBendText() {
        val b = findViewById<View>(R.id.PitchBendText) as TextView
        when (Keyboard.pitchBendStrength) {
            1 -> b.setText(Keyboard.getStringResource(R.string.Weak))
            2 -> b.setText(Keyboard.getStringResource(R.string.Medium))
            3 -> b.setText(Keyboard.getStringResource(R.string.Strong))
        }
    }

    /**
     * Keyboard.maxCount is kept between 0 and 6 by the metronome handlers, and each of those
     * values has its own string resource.
     */
    private fun updateMetronomText() {
        val b = findViewById<View>(R.id.MetronomText) as TextView
        when (Keyboard.maxCount) {
            0 -> b.setText(Keyboard.getStringResource(R.string.Metronom0))
            1 -> b.setText(Keyboard.getStringResource(R.string.Metronom1))
            2 -> b.setText(Keyboard.getStringResource(R.string.Metronom2))
            3 -> b.setText(Keyboard.getStringResource(R.string.Metronom3))
            4 -> b.setText(Keyboard.getStringResource(R.string.Metronom4))
            5 -> b.setText(Keyboard.getStringResource(R.string.Metronom5))
            6 -> b.setText(Keyboard.getStringResource(R.string.Metronom6))
        }
    }

    /**
     * Sends the new email to the rename endpoint from a new thread and handles the reply on the UI
     * thread. The reply is a list whose first element is a status code and whose second element
     * holds extra text. Only status 1 changes local state.
     */
    fun renameEmail(newname: String) {
        AppUtils.log("Settings: Renaming Email to $newname")
        val activity = this
        val thr = Thread {
            AppUtils.log("Thread: Renaming Email...")
            // Send the packet to the server
            try {
                val request = HttpRequest("https://music-app.example/keyboard/renameuser153326123.php", "UTF-8")
                request.addHeaderField("User-Agent", "Music Keyboard")
                request.addFormField("user", Keyboard.deviceSerial)
                request.addFormField("cid", "" + Keyboard.lastAdTime)
                // pw hashes the current Keyboard.lastSongTitle and pw2 hashes the new value, both
                // with Keyboard.accountEmail as the second argument.
                request.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
                request.addFormField("pw2", AccountManager2.hashPassword(newname, Keyboard.accountEmail))
                request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                request.addFormField("ver", "278")
                request.addFormField("lang", CountryLookup.getLanguage(activity))
                request.addFormField("ns", "" + Keyboard.subscriptionTime)
                request.addFormField("old", "" + Keyboard.lastSongTitle)
                request.addFormField("new", "" + newname)
                request.addFormField("mode", "email")
                request.addFormField("thelast", "x")

                // Send it!
                val result = request.finish()

                // Process the result
                activity.runOnUiThread {
                    // The UI thread is needed because Popups and the EmailText view may only be
                    // touched from the main thread.
                    AppUtils.log("Renaming: Response: $result")
                    // A reply with fewer than two elements shows the generic rename error, so
                    // every later branch can read result[1].
                    if (result.size < 2) {
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.ErrorRenaming1), Keyboard.getStringResource(R.string.OK))
                    } else if (result[0] == "-1") {
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.ErrorEmailExists), Keyboard.getStringResource(R.string.OK))
                    } else if (result[0] == "-100") {
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.ErrorNotLoggedIn), Keyboard.getStringResource(R.string.OK))
                    } else if (result[0] == "1") {
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.EmailRenameSuccessfull), Keyboard.getStringResource(R.string.OK))
                        // On success, the label, Keyboard.emailAddress and the saved settings all
                        // get the new address.
                        val emailBtn = findViewById<View>(R.id.EmailText) as TextView
                        emailBtn.text = newname
                        Keyboard.emailAddress = newname
                        Keyboard.saveSettings("")
                    } else if (result[0].toIntOrNull()?.let { it < 0 } ?: true) {
                        Popup(activity, backStack, "Error sending request email: " + result[1], Keyboard.getStringResource(R.string.OK))
                    }
                }

            } catch (e: Exception) {
                // Any exception while building or sending the request ends here and shows
                // ErrorRenaming2 on the UI thread.
                AppUtils.log("Thread: Renaming: Exception...")
                activity.runOnUiThread {
                    Popup(activity, backStack, Keyboard.getStringResource(R.string.ErrorRenaming2), Keyboard.getStringResource(R.string.OK))
                    AppUtils.log(e.message)

                }
            }
        }
        thr.start()

    }

    /**
     * Works like renameEmail without the mode field. It handles -1 (name taken), -2 (wait, with
     * result[1] shown between two strings and a clock image) and 1 (success). Any other code with
     * a reply of two or more elements shows no Popup.
     */
    fun renameUsername(newname: String) {
        // Create a new thread to handle the request
        val activity = this
        val thr = Thread {
            // Send the packet to the server
            try {
                AppUtils.log("Thread: Renaming...")
                val request = HttpRequest("https://music-app.example/keyboard/renameuser153326123.php", "UTF-8")
                request.addHeaderField("User-Agent", "Music Keyboard")
                request.addFormField("user", Keyboard.deviceSerial)
                request.addFormField("cid", "" + Keyboard.lastAdTime)
                request.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail))
                request.addFormField("pw2", AccountManager2.hashPassword(newname, Keyboard.accountEmail))
                request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
                request.addFormField("ver", "278")
                request.addFormField("lang", CountryLookup.getLanguage(activity))
                request.addFormField("ns", "" + Keyboard.subscriptionTime)
                request.addFormField("old", "" + Keyboard.lastSongTitle)
                request.addFormField("new", "" + newname)
                request.addFormField("thelast", "x")

                // Send it!

                val result = request.finish()
                // Process the result
                activity.runOnUiThread {
                    AppUtils.log("Response: $result")
                    if (result.size < 2) {
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.ErrorRenaming1), Keyboard.getStringResource(R.string.OK))
                    } else if (result[0] == "-1") {
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.ErrorUsernameExists), Keyboard.getStringResource(R.string.OK))
                        AppUtils.log("New user was:" + result[1])
                    } else if (result[0] == "-2") {
                        // For example, the reply ["-2", "3"] produces RenameWait1 + " 3 " +
                        // RenameWait2.
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.RenameWait1) + " " + result[1] + " " + Keyboard.getStringResource(R.string.RenameWait2), Keyboard.getStringResource(R.string.OK))
                                .addImage(activity, R.drawable.clock, Keyboard.dpToPx(20f), Keyboard.dpToPx(20f))
                    } else if (result[0] == "1") {
                        // On success, the UsernameText label and Keyboard.lastSongTitle get the
                        // new name, and the settings are saved.
                        Popup(activity, backStack, Keyboard.getStringResource(R.string.RenameSuccessful), Keyboard.getStringResource(R.string.OK))
                        val usernameBtn = findViewById<View>(R.id.UsernameText) as TextView
                        usernameBtn.text = newname
                        Keyboard.lastSongTitle = newname
                        Keyboard.saveSettings("")
                    }
                }

            } catch (e: Exception) {
                activity.runOnUiThread {
                    Popup(activity, backStack, Keyboard.getStringResource(R.string.ErrorRenaming2), Keyboard.getStringResource(R.string.OK))
                    AppUtils.log(e.message)
                }
            }
        }
        thr.start()
    }

    /**
     * Opens a mail chooser with a mailto intent. The subject carries a hex id when
     * Keyboard.lastAdTime is positive: 255 gives "Request #ff for Music Keyboard 10.71", with "
     * Pro" appended when Keyboard.isAdsEnabled is set. Any exception while building or starting
     * the intent shows ErrorSendFeedback with its message.
     */
    fun sendFeedbackEmail(message: String) {
        try {
            AppUtils.log("Message was :$message")
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "info@music-app.example", null))
            // the mail subject
            val prosuffix = if (Keyboard.isAdsEnabled) " Pro" else ""
            val msgid = if (Keyboard.lastAdTime > 0) "#" + java.lang.Long.toHexString(Keyboard.lastAdTime) + " " else ""
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Request " + msgid + "for Music Keyboard" + prosuffix + " 10.71")
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)
            startActivity(Intent.createChooser(emailIntent, Keyboard.getStringResource(R.string.SendFeedbackBy)))
        } catch (ex: Exception) {
            Popup(this, backStack, Keyboard.getStringResource(R.string.ErrorSendFeedback) + " \n \n (" + ex.localizedMessage + ")", Keyboard.getStringResource(R.string.OK))
        }

    }

    /**
     * Used by the Popups created inside lambdas to reach the same backStack list.
     */
    fun getBackStack(): ArrayList<Runnable> = backStack

    fun onAboutPro(v: View) {
        NoOpHelper.detachContext(this)
    }

    fun onAnimatedKeys(v: View) {
        // Stores the checkbox state in Keyboard.autoCapitalize, which onCreate reads back to set
        // the box.
        Keyboard.autoCapitalize = (v as CheckBox).isChecked()
    }

    /**
     * Runs the newest backStack entry without removing it here. Only an empty list falls through
     * to the normal back behavior.
     */
    override fun onBackPressed() {
        if (backStack.size > 0) {
            backStack[backStack.size - 1].run()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Stores 1 or 0, which onCreate reads back as checked when greater than zero. It also sets
     * Keyboard.autoRepeat to true whether the box is checked or not.
     */
    fun onBiggerBlackKeys(v: View) {
        if ((v as CheckBox).isChecked()) {
            Keyboard.biggerBlackKeys = 1
        } else {
            Keyboard.biggerBlackKeys = 0
        }
        Keyboard.autoRepeat = true
    }

    /**
     * Works the same way for white keys, including setting Keyboard.autoRepeat to true.
     */
    fun onBiggerWhiteKeys(v: View) {
        if ((v as CheckBox).isChecked()) {
            Keyboard.biggerWhiteKeys = 1
        } else {
            Keyboard.biggerWhiteKeys = 0
        }
        Keyboard.autoRepeat = true
    }

    /**
     * Does nothing when Keyboard.getValidEmail returns an empty string. Otherwise it asks for
     * confirmation, then requests a reset email for Keyboard.lastSongTitle sent to that address.
     */
    fun onChangePassword(v: View) {
        val con = this

        if (!Keyboard.getValidEmail(con).equals("")) {
            Popup(con, getBackStack(), "<b>Change your password</b>\n\n In order to change your password, we can can send a password recovery email to " + Keyboard.getValidEmail(con) + ".", "Send me recovery mail", Runnable {
                // We send the password recovery email
                AccountManager2.sendPasswordResetEmail(this@Settings, Keyboard.lastSongTitle, "", Keyboard.getValidEmail(this@Settings))
            }, Keyboard.getStringResource(R.string.Cancel), NoOpRunnable())
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val con = this
        // Keyboard is initialised before the layout is inflated and before any of its fields are
        // read below.
        Keyboard.initAll(con)



        // Set the UI
        setContentView(R.layout.activity_settings)

        // Mirror the background for right-to-left layouts
        if (CountryLookup.rightToLeft) {
            // A scaleX of -1 flips the background image horizontally.
            findViewById<View>(R.id.SettingsBackground)!!.scaleX = -1.0f
        }

        // Only the twelve pitch classes are written, starting at C.
        noteNames[0] = "C"
        noteNames[1] = "C#"
        noteNames[2] = "D"
        noteNames[3] = "D#"
        noteNames[4] = "E"
        noteNames[5] = "F"
        noteNames[6] = "F#"
        noteNames[7] = "G"
        noteNames[8] = "G#"
        noteNames[9] = "A"
        noteNames[10] = "A#"
        noteNames[11] = "B"

        val transposeBtn = findViewById<View>(R.id.TransposeText) as TextView
        // For example, a sessionKey of 2 shows the Cto string followed by "D", and 14 also maps to
        // "D".
        transposeBtn.text = Keyboard.getStringResource(R.string.Cto) + " " + noteNames[AppUtils.mod(Keyboard.sessionKey, 12)]
        val finetuneBtn = findViewById<View>(R.id.FinetuneText) as TextView
        // Formats Instruments.pitchCents and turns non-breaking spaces into plain spaces. The
        // finetune handlers use the same code.
        finetuneBtn.text = AppUtils.formatPercent(Instruments.pitchCents.toDouble()).replace("\u00A0", " ")
        // The rename controls appear only when the name, the password and the install key are all
        // non-empty. The password row also needs a valid email.
        if (Keyboard.lastSongTitle == "" || Keyboard.accountEmail == "" || Keyboard.deviceSerial == "") {
            findViewById<View>(R.id.ChangeUsername)!!.visibility = View.GONE
        } else {
            (findViewById<View>(R.id.ChangeEmail) as LinearLayout).visibility = View.VISIBLE
            var usernameBtn = findViewById<TextView>(R.id.UsernameText)!!
            usernameBtn.text = Keyboard.lastSongTitle
            (findViewById<View>(R.id.ChangeUsername) as LinearLayout).visibility = View.VISIBLE
            val email = Keyboard.getValidEmail(this)
            if (email != "") {
                (findViewById<View>(R.id.ChangePasswordLayout) as LinearLayout).visibility = View.VISIBLE
                // The variable is reused to fill the EmailText label with the valid email.
                usernameBtn = findViewById(R.id.EmailText)!!
                usernameBtn.text = email
            }
        }

        (findViewById<View>(R.id.animatedkeys) as CheckBox).isChecked = Keyboard.autoCapitalize
        (findViewById<View>(R.id.biggerwhitekeys) as CheckBox).isChecked = Keyboard.biggerWhiteKeys > 0
        (findViewById<View>(R.id.biggerblackkeys) as CheckBox).isChecked = Keyboard.biggerBlackKeys > 0
        (findViewById<View>(R.id.loopmode) as CheckBox).isChecked = Keyboard.loopMode
        (findViewById<View>(R.id.softkeyscheckbox) as CheckBox).isChecked = Keyboard.softKeys
        (findViewById<View>(R.id.SettingsDisableCountdown) as CheckBox).isChecked = Keyboard.countdownDisabled
        (findViewById<View>(R.id.SilentStart) as CheckBox).isChecked = Keyboard.silentStart > 0

        // Both the AboutPro entry and the ProVersionText are hidden when Keyboard.isAdsEnabled is
        // true.
        if (Keyboard.isAdsEnabled) {
            findViewById<View>(R.id.AboutPro)!!.visibility = View.GONE
        }

        if (Keyboard.isAdsEnabled) {
            findViewById<View>(R.id.ProVersionText)!!.visibility = View.GONE
        }

        // Applies the app typeface to the whole layout, then sets two headings in bold.
        Keyboard.applyTypeface(findViewById<View>(R.id.SettingsLayout) as ViewGroup)
        var tHeadline = findViewById<View>(R.id.settingsheadline) as TextView
        tHeadline.setTypeface(Keyboard.regularFont, Typeface.BOLD)
        tHeadline = findViewById<View>(R.id.GraphicSettings) as TextView
        tHeadline.setTypeface(Keyboard.regularFont, Typeface.BOLD)

        (findViewById<View>(R.id.SettingsVersion) as TextView).text = "10.71"

        // Fills the three stepper labels from the current Keyboard state.
        updateNoteNamesText()
        updatePitchBendText()
        updateMetronomText()

        // A swipe in either direction closes the screen, and each callback returns false.
        findViewById<View>(R.id.SettingsScrollView)!!.setOnTouchListener(object : AppUtils.SwipeListener(con) {
            override fun onSwipeRight(): Boolean {
                AppUtils.log("Swipe Right!")
                finish()
                return false
            }

            override fun onSwipeLeft(): Boolean {
                AppUtils.log("Swipe Left!")
                finish()
                return false
            }
        })

        // Adds a black diagnostic line at the end of SettingsContent with the SDK level and screen
        // sizes. The getRealMetrics call needs API 17, which is why the block is guarded.
        val callback = TextView(con)
        var s = ""
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            val metrics = DisplayMetrics()
            this@Settings.windowManager.defaultDisplay.getMetrics(metrics)
            val y_visible = metrics.heightPixels
            val x_visible = metrics.widthPixels
            this@Settings.windowManager.defaultDisplay.getRealMetrics(metrics)
            val y_total = metrics.heightPixels
            val x_total = metrics.widthPixels
            s += "W: " + x_visible + " H:" + y_visible
            s += " Fullscreen W: " + x_total + " H:" + y_total
            // When the real size equals the visible size, "Already fullscreen." is appended with
            // no space before it.
            if (y_total == y_visible && x_total == x_visible) {
                s += "Already fullscreen."
            }
            s += " NavBar: " + Keyboard.getNavigationBarHeight(con)
        }
        callback.text = "Android Version: " + Build.VERSION.SDK_INT + ", Screen: " + s
        callback.setTextColor(Color.rgb(0, 0, 0))
        (findViewById<View>(R.id.SettingsContent) as LinearLayout).addView(callback)
    }

    fun onDisableCountdown(v: View) {
        // Stores the checkbox state directly in Keyboard.countdownDisabled.
        Keyboard.countdownDisabled = (v as CheckBox).isChecked()
    }

    /**
     * Asks for a new email in a single-line field limited to 300 characters. On OK, the text is
     * trimmed and runs of whitespace become single spaces. An unchanged address does nothing.
     */
    fun onEmail(v: View) {
        //Show the user a popup box to do it
        val input = EditText(this)
        input.setSingleLine()
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(300))
        input.setText(Keyboard.getValidEmail(this))
        val popup = Popup(this, backStack, Keyboard.getStringResource(R.string.EnterNewEmailaddress), Keyboard.getStringResource(R.string.Cancel), NoOpEmailRunnable(), Keyboard.getStringResource(R.string.OK), Runnable {
            var newEmail = input.text.toString().trim { it <= ' ' }.replace("\\s+".toRegex(), " ")

            // Cuts the text to 300 characters after the whitespace clean-up.
            if (newEmail.length > 300) {
                newEmail = newEmail.substring(0, 300)
            }

            if (newEmail != Keyboard.getValidEmail(this@Settings)) {
                if (newEmail.length <= 3 || !newEmail.contains("@") || !newEmail.contains(".")) {
                    Popup(this@Settings, getBackStack(), Keyboard.getStringResource(R.string.InvalidEmail), Keyboard.getStringResource(R.string.OK))
                } else {
                    AppUtils.log("Renaming Email now!")
                    renameEmail(newEmail)
                }
            }
        })
        popup.messageLayout.addView(input)
    }

    fun onFeatureRequest(v: View) {
        // The button handler opens the dialog with empty text.
        onFeatureRequest("")
    }

    /**
     * The pretext argument refills the field when the dialog is reopened after a too-short
     * message, so typed text is kept.
     */
    fun onFeatureRequest(pretext: String) {

        val con = this

        val title = TextView(con)

        title.text = Keyboard.getStringResource(R.string.Message)
        title.textSize = 20f
        title.setTextColor(Color.rgb(0, 0, 0))

        val input = EditText(con)

        input.minLines = 2
        input.setText(pretext)

        val popup: Popup
        // The German or the English dialog is chosen from the language string resource.
        if (Keyboard.getStringResource(R.string.language) == "de") {
            popup = Popup(con, backStack, Html.fromHtml("<b>Feature Request senden</b><br><br>Du vermisst ein Feature oder hast einen Bug entdeckt? Schreib es uns!"), "Abbrechen",
                    GermanCancelRunnable(), "Email senden  \u2709", Runnable {
                val str = input.text.toString().trim { it <= ' ' }
                // Trimming first and dropping trailing empties makes an empty field count as 0
                // words. For example, "hello world" counts 2 words and is rejected.
                val words = str.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (words.size < 8) {
                    // The OK action of this warning reopens the feature request dialog with what
                    // was typed.
                    Popup(con, getBackStack(), "Diese Email ist zu kurz! Bitte beschreibe dein Anliegen in wenigstens 8 Worten ;-)", Keyboard.getStringResource(R.string.OK), Runnable { this@Settings.onFeatureRequest(input.text.toString()) })
                } else {
                    // The untrimmed text is what gets sent.
                    sendFeedbackEmail(input.text.toString())
                }
            })
        } else {
            popup = Popup(con, backStack, Html.fromHtml("<b>Send feature request or bug report</b><br><br>Your feedback is welcome! You can send a message to the developer now. Explain your idea exactly."), "Cancel",
                    EnglishCancelRunnable(), "Send email \u2709", Runnable {
                val str = input.text.toString().trim { it <= ' ' }
                val words = str.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (words.size < 8) {
                    Popup(con, getBackStack(), "This mail is too short, and I will maybe not understand it. Please explain your idea in at least 8 words!", Keyboard.getStringResource(R.string.OK), Runnable { this@Settings.onFeatureRequest(input.text.toString()) })
                } else {
                    sendFeedbackEmail(input.text.toString())
                }
            })
        }

        popup.messageLayout.addView(title)
        popup.messageLayout.addView(input)

    }

    /**
     * The check runs before the decrement, so the lowest value reached is -11. Each step updates
     * the label and plays the note at sessionKey + 13 with play.
     */
    fun onFinetuneMinus(v: View) {
        if (Instruments.pitchCents >= -10) {
            Instruments.pitchCents--
            val finetuneBtn = findViewById<View>(R.id.FinetuneText) as TextView
            finetuneBtn.text = AppUtils.formatPercent(Instruments.pitchCents.toDouble()).replace("\u00A0", " ")
            val session = Instruments.Tune(Keyboard.sessionKey + 13, 0, Instruments.instruments[Instruments.pianoIndex])
            session.play()
        }
    }

    fun onFinetunePlus(v: View) {
        // The upper bound works the same way, so the highest value reached is 11.
        if (Instruments.pitchCents <= 10) {
            Instruments.pitchCents++
            val finetuneBtn = findViewById<View>(R.id.FinetuneText) as TextView
            finetuneBtn.text = AppUtils.formatPercent(Instruments.pitchCents.toDouble()).replace("\u00A0", " ")
            val session = Instruments.Tune(Keyboard.sessionKey + 13, 0, Instruments.instruments[Instruments.pianoIndex])
            session.play()
        }
    }

    fun onLoopMode(v: View) {
        // Stores the checkbox state directly in Keyboard.loopMode.
        Keyboard.loopMode = (v as CheckBox).isChecked()
    }

    fun onMetronomMinus(v: View) {
        // Clamps at 0. The label is refreshed even when the value did not change.
        if (Keyboard.maxCount > 0) {
            Keyboard.maxCount = Keyboard.maxCount - 1
        }
        updateMetronomText()
    }

    fun onMetronomPlus(v: View) {
        // Clamps at 6, the last value updateMetronomText has a label for.
        if (Keyboard.maxCount < 6) {
            Keyboard.maxCount = Keyboard.maxCount + 1
        }
        updateMetronomText()
    }

    fun onNoteNameMinus(v: View) {
        // Steps through ALL, CONLY, NONE, DOREMI, SAREGA and back to ALL.
        when (Keyboard.notationMode) {
            Keyboard.NotationMode.ALL -> Keyboard.notationMode = Keyboard.NotationMode.CONLY
            Keyboard.NotationMode.CONLY -> Keyboard.notationMode = Keyboard.NotationMode.NONE
            Keyboard.NotationMode.NONE -> Keyboard.notationMode = Keyboard.NotationMode.DOREMI
            Keyboard.NotationMode.DOREMI -> Keyboard.notationMode = Keyboard.NotationMode.SAREGA
            Keyboard.NotationMode.SAREGA -> Keyboard.notationMode = Keyboard.NotationMode.ALL
        }
        updateNoteNamesText()
    }

    fun onNoteNamePlus(v: View) {
        // Steps through NONE, CONLY, ALL, DOREMI, SAREGA and back to NONE.
        when (Keyboard.notationMode) {
            Keyboard.NotationMode.NONE -> Keyboard.notationMode = Keyboard.NotationMode.CONLY
            Keyboard.NotationMode.CONLY -> Keyboard.notationMode = Keyboard.NotationMode.ALL
            Keyboard.NotationMode.ALL -> Keyboard.notationMode = Keyboard.NotationMode.DOREMI
            Keyboard.NotationMode.DOREMI -> Keyboard.notationMode = Keyboard.NotationMode.SAREGA
            Keyboard.NotationMode.SAREGA -> Keyboard.notationMode = Keyboard.NotationMode.NONE
        }
        updateNoteNamesText()
    }

    override fun onPause() {
        AppUtils.log("Main: Pause")
        super.onPause()
        // Marks the app as hidden and saves all settings, so changes made by the handlers are
        // stored whenever the screen is left.
        Keyboard.appVisible = false
        Keyboard.saveSettings("")
    }

    fun onPitchBendMinus(v: View) {
        // Keeps the pitch bend strength at 1 or above.
        if (Keyboard.pitchBendStrength > 1) {
            Keyboard.pitchBendStrength = Keyboard.pitchBendStrength - 1
        }
        updatePitchBendText()
    }

    fun onPitchBendPlus(v: View) {
        // Keeps the pitch bend strength at 3 or below.
        if (Keyboard.pitchBendStrength < 3) {
            Keyboard.pitchBendStrength = Keyboard.pitchBendStrength + 1
        }
        updatePitchBendText()
    }

    fun onPrivacy(v: View) {
        val con = this
        // Shows Keyboard.collectionNotice with the privacy image added at 15 by 15.
        val popup = Popup(con, backStack, Keyboard.collectionNotice, Keyboard.getStringResource(R.string.OK))
        popup.addImage(this, R.drawable.privacypolicy, 15, 15)
    }

    override fun onResume() {
        super.onResume()
        // Marks the app visible, starts the chat notification thread, reloads settings, preloads
        // samples and sends a screen event, in that order.
        Keyboard.appVisible = true
        Chat.startNotificationThread(this)
        Keyboard.loadSettings("", false)
        preloadSamples(this)
        Keyboard.sendEvent("Settings", "")
    }

    fun onSilentStart(v: View) {
        // Stores 1 or 0, which onCreate reads back as checked when greater than zero.
        if ((v as CheckBox).isChecked()) {
            Keyboard.silentStart = 1
        } else {
            Keyboard.silentStart = 0
        }
    }

    fun onSoftKeys(v: View) {
        // Stores the checkbox state directly in Keyboard.softKeys.
        Keyboard.softKeys = (v as CheckBox).isChecked()
    }

    fun onTransposeMinus(v: View) {
        // The check runs before the decrement, so the lowest key reached is -6. The new note is
        // played with playAsync.
        if (Keyboard.sessionKey >= -5) {
            Keyboard.sessionKey = Keyboard.sessionKey - 1
            val transposeBtn = findViewById<View>(R.id.TransposeText) as TextView
            transposeBtn.text = Keyboard.getStringResource(R.string.Cto) + " " + noteNames[AppUtils.mod(Keyboard.sessionKey, 12)]
            val session = Instruments.Tune(Keyboard.sessionKey + 13, 0, Instruments.instruments[Instruments.pianoIndex], 0, 0.5f)
            session.playAsync()

        }
    }

    fun onTransposePlus(v: View) {
        // The check runs before the increment, so the highest key reached is 7.
        if (Keyboard.sessionKey <= 6) {
            Keyboard.sessionKey = Keyboard.sessionKey + 1
            AppUtils.log("Transpose is now " + Keyboard.sessionKey)
            val transposeBtn = findViewById<View>(R.id.TransposeText) as TextView
            transposeBtn.text = Keyboard.getStringResource(R.string.Cto) + " " + noteNames[AppUtils.mod(Keyboard.sessionKey, 12)]
            val session = Instruments.Tune(Keyboard.sessionKey + 13, 0, Instruments.instruments[Instruments.pianoIndex], 0, 0.5f)
            session.playAsync()
        }
    }

    /**
     * Asks for a new username of at most 18 characters, cleaned the same way as the email. An
     * unchanged name does nothing. An empty name or one shorter than 3 characters gets an error,
     * and anything else needs a confirmation before renameUsername runs.
     */
    fun onUsername(v: View) {
        //Show the user a popup box to do it
        val input = EditText(this)
        input.setSingleLine()
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(18))
        input.setText(Keyboard.lastSongTitle)
        val popup = Popup(this, backStack, Keyboard.getStringResource(R.string.EnterNewUsername), Keyboard.getStringResource(R.string.Cancel), NoOpUsernameRunnable(), Keyboard.getStringResource(R.string.OK), Runnable {
            var newName = input.text.toString().trim { it <= ' ' }.replace("\\s+".toRegex(), " ")


            if (newName.length > 18) {
                newName = newName.substring(0, 18)
            }

            if (newName != Keyboard.lastSongTitle) {
                if (newName.isEmpty()) {
                    Popup(this@Settings, getBackStack(), Keyboard.getStringResource(R.string.RenameEnterName), Keyboard.getStringResource(R.string.OK))
                } else if (newName.length < 3) {
                    Popup(this@Settings, getBackStack(), "$newName ${Keyboard.getStringResource(R.string.LoginIsTooShort)}", Keyboard.getStringResource(R.string.OK))
                } else {
                    // Ask for confirmation before renaming
                    Popup(
                            this@Settings,
                            getBackStack(),
                            Keyboard.getStringResource(R.string.SettingsRenameSure1) + " " + newName + " " + Keyboard.getStringResource(R.string.SettingsRenameSure2),
                            Keyboard.getStringResource(R.string.Cancel),
                            null,
                            Keyboard.getStringResource(R.string.OK),
                            Runnable { this@Settings.renameUsername(newName) })

                }
            }
        })
        popup.messageLayout.addView(input)
    }

    /**
     * Loads the samples of the current piano instrument on whichever thread runs it, which is a
     * new one when started from preloadSamples.
     */
    private class SamplePreloadRunnable(private val context: Context) : Runnable {

        override fun run() {
            Instruments.instruments[Instruments.pianoIndex].loadSamples(context)
        }
    }

    /**
     * Serves as the cancel action of the change password dialog and does nothing.
     */
    private class NoOpRunnable : Runnable {
        override fun run() {

        }
    }

    /**
     * Serves as the cancel action of the email dialog and does nothing.
     */
    private class NoOpEmailRunnable : Runnable {
        override fun run() {

        }
    }

    /**
     * Serves as the cancel action of the German feature request dialog and only logs.
     */
    private class GermanCancelRunnable : Runnable {
        override fun run() {
            AppUtils.log("No clicked")
        }
    }

    /**
     * Serves as the cancel action of the English feature request dialog and only logs.
     */
    private class EnglishCancelRunnable : Runnable {
        override fun run() {
            AppUtils.log("No clicked")
        }
    }

    /**
     * Serves as the cancel action of the username dialog and does nothing.
     */
    private class NoOpUsernameRunnable : Runnable {
        override fun run() {

        }
    }
}
