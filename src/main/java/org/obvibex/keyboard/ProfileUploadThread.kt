/*
 * Uploads the profile as one form post on its own thread and, given an Activity, reports the
 * result on that Activity's UI thread. run first makes sure instrument and drum style data exist.
 * It then gathers credentials, playback statistics, level, lesson progress, unlock lists, language
 * and the optional about text and picture, and blocks on finish. The size of the reply list
 * decides the outcome: 0 fails, 2 carries a server message in entry 1, and any other size
 * succeeds. Any exception ends in a logged event and, with a context, an error popup.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.os.Build
import app.util.AppUtils
import app.util.CountryLookup
import app.util.Popup
import app.util.SlidePanel
import app.util.SoundPlayer
import org.obvibex.keyboardpro.R
import java.io.File

class ProfileUploadThread(private val uploadPicture: Boolean, private val favorite: Boolean, private val aboutMe: String?, private val context: Context?, private val list: java.util.ArrayList<*>) : Thread() {

    override fun run() {
        try {
            AppUtils.log("SERVER UPLOAD...")
            // A chat opened from a notification has not built the instruments and drum styles listed below.
            Instruments.initialize(Keyboard.appContext)
            BackingTrack.initialize(Keyboard.appContext)
            // Only read when uploadPicture is set, so the empty path is never sent.
            var file = File("")
            if (uploadPicture) file = File(Keyboard.appContext.filesDir.toString() + "/profilepicture.jpg")
            val request = HttpRequest("https://music-app.example/keyboard/profileupload1928443.php", "UTF-8")
            request.addHeaderField("User-Agent", "Music Keyboard")
            request.addFormField("user", Keyboard.deviceSerial)
            request.addFormField("username", Keyboard.lastSongTitle)
            request.addFormField("cid", Keyboard.lastAdTime.toString() + "")
            // pw is derived from lastSongTitle and the account email, npw from lastAdTime and the
            // same email, both by AccountManager2.
            request.addFormField("pw", AccountManager2.hashPassword(Keyboard.lastSongTitle, Keyboard.accountEmail).toString() + "")
            request.addFormField("npw", AccountManager2.hashPasswordForId(Keyboard.lastAdTime, Keyboard.accountEmail))
            request.addFormField("ver", "278")
            var d: Double = -1.0
            // Failure rate in percent, or -1.0 when nothing was played; for example, 3 failures
            // over 60 plays gives 3 / 60 * 100 = 5.0.
            if (SoundPlayer.playCount > 0) d = SoundPlayer.trackFailures.toDouble() / SoundPlayer.playCount.toDouble() * 100.0
            request.addFormField("debug", "SP: " + Build.VERSION.SDK_INT + ": " + d + " of " + SoundPlayer.playCount + " channels " + SoundPlayer.maxStreams)
            request.addFormField("dp", Keyboard.sessionEnd.toString() + "")
            request.addFormField("lvl", Achievements.currentLevel().toString() + "")
            request.addFormField("lm", Keyboard.lessonsFinished.toString() + "")
            request.addFormField("fav", favorite.toString() + "")
            request.addFormField("lic", NoOpHelper.counter.toString() + "")
            AppUtils.log("License: Uploading " + NoOpHelper.counter)
            request.addFormField("favlist", ChartsPanel.FavoriteStore.ids.toString() + "")
            var ilist: String = "0"
            // ilist starts as "0" and gains each instrument whose hasCode is false and whose code
            // is non-empty; ids 7 and 12 would give "0, 7, 12".
            for (i in 0 until Instruments.instruments.size) if (!Instruments.instruments[i].hasCode && Instruments.instruments[i].code != "") {
                AppUtils.log("Adding " + Instruments.instruments[i].name + " to the ilist because disabled is " + Instruments.instruments[i].hasCode + " and unlockcode is " + Instruments.instruments[i].code)
                ilist += ", " + Instruments.instruments[i].id
            }
            for (style in BackingTrack.drumStyles) {
                // Drum styles join the same list when noPattern is set and key is non-empty.
                if (style.noPattern && style.key != "") {
                    ilist += ", " + style.id
                }
            }
            // ilist is sent only while ads are disabled; otherwise the field is absent.
            if (!Keyboard.isAdsEnabled) {
                request.addFormField("ilist", ilist + "")
                AppUtils.log("ilist add")
            } else {
                AppUtils.log("ilist skip")
            }
            var llist: String = "0"
            // Each lesson with progress above zero adds its songId and progress as a pair, so
            // lesson 4 at progress 2 gives "0, 4, 2".
            for (i in 0 until Lessons.lessons.size) if (Lessons.lessons[i].progress > 0) llist += ", " + Lessons.lessons[i].songId + ", " + Lessons.lessons[i].progress
            AppUtils.log("Lesson List: $llist")
            request.addFormField("llist", llist + "")
            request.addFormField("lang", CountryLookup.getCountryCode(Keyboard.appContext))
            // Without a text (the quiet upload) the one the profile has is kept.
            if (aboutMe != null) request.addFormField("aboutme", aboutMe)
            AppUtils.log("ChatId is " + Keyboard.lastAdTime + " *******************************************")
            request.addFormField("ns", Keyboard.subscriptionTime.toString() + "")
            if (uploadPicture) {
                request.addFormField("withpicture", "1")
                request.addFilePart("userfile", file)
            }
            val response = request.finish()
            println("SERVER REPLIED:$response")
            // A one-entry reply bumps Keyboard.cacheSize, logged as the data version, before any
            // UI work.
            if (response.size == 1) {
                Keyboard.cacheSize = Keyboard.cacheSize + 1
                AppUtils.log("Increasing dataversion to " + Keyboard.cacheSize)
            }
            // A non-null context must be an Activity, since it is cast to reach the UI thread;
            // with null the upload ends without feedback.
            if (context != null) {
                (context as Activity).runOnUiThread(Runnable {
                    if (response.size == 0) {
                        Popup(context, list, Keyboard.getStringResource(R.string.ErrorUploadProfile) + ".", Keyboard.getStringResource(R.string.OK))
                    } else if (response.size == 2) {
                        Popup(context, list, response[1], Keyboard.getStringResource(R.string.OK))
                    } else {
                        // Sizes other than 0 and 2 mean success: the cached picture file named
                        // after lastAdTime is deleted and a top panel confirms.
                        AppUtils.FileHelper.deleteFile(AppUtils.getCacheDirPath(context) + "/profilepicture-" + Keyboard.lastAdTime)
                        SlidePanel(context as Activity,
                                Keyboard.createTextView(context, "Profile successfully updated!"),
                                10, 3000, SlidePanel.POSITION_TOP)
                        // The favorite flag reaches ChartsPanel.enabled only after a successful
                        // reply, and saveSettings stores it.
                        ChartsPanel.enabled = favorite
                        Keyboard.saveSettings("")
                    }
                })
            }
        } catch (e: Exception) {
            Keyboard.sendEvent("e", "Fehler beim Hochladen des Profils: $e")
            AppUtils.log("Fehler beim Hochladen des Profils: $e")
            if (context != null) {
                (context as Activity).runOnUiThread {
                    Popup(context, list, Keyboard.getStringResource(R.string.ErrorUploadProfile) + ": " + e.toString(), Keyboard.getStringResource(R.string.OK))
                }
                System.err.println(e)
            }
        }
    }
}
